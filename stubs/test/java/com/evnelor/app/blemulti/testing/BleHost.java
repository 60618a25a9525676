package com.evnelor.app.blemulti.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;

import com.evnelor.app.blemulti.BluetoothLeService;

import org.robolectric.Robolectric;

/**
 * Stand-in for what Android itself does for the BLE library on a phone, which Robolectric leaves
 * to the test: the user's grants of the Bluetooth and location permissions, and the binding of
 * BluetoothLeService that Rat asks for, on a phone whose Bluetooth is on.
 */
public class BleHost {
    public static void install(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }
}
