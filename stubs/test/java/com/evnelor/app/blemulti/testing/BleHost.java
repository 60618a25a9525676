package com.evnelor.app.blemulti.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for what a phone gives the BLE library and Robolectric leaves to the test: Bluetooth (LE)
 * on, and the user's grants of the Bluetooth and location permissions. (Robolectric binds the real
 * BluetoothLeService that Rat asks for: the build sets robolectric.bindRealServices.)
 */
public class BleHost {
    public static void install(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }
}
