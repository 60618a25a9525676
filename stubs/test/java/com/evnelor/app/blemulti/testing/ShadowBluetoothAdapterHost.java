package com.evnelor.app.blemulti.testing;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for what the phone does when an app turns Bluetooth off or on, which Robolectric
 * leaves out: the state changes and ACTION_STATE_CHANGED is broadcast.
 */
@Implements(BluetoothAdapter.class)
public class ShadowBluetoothAdapterHost extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean enable() {
        boolean result = super.enable();
        broadcast(BluetoothAdapter.STATE_ON);
        return result;
    }

    @Implementation
    @Override
    protected boolean disable() {
        boolean result = super.disable();
        broadcast(BluetoothAdapter.STATE_OFF);
        return result;
    }

    private static void broadcast(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
}
