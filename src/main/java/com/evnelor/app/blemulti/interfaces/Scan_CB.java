/*
 * Callback that gets each Bluetooth device a low-energy scan reports.
 */
package com.evnelor.app.blemulti.interfaces;

import android.bluetooth.BluetoothDevice;

public interface Scan_CB {
    void onLeScan(BluetoothDevice device);
}
