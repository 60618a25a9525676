/*
 * A bound service that keeps one GATT connection for Rat's thermometer and turns its callbacks
 * into broadcasts limited to this app's package. A caller binds, gets the service from
 * LocalBinder, calls initialize and then connect. When the link connects it broadcasts connected
 * and starts discovery. After a successful discovery it subscribes to every notifying
 * characteristic and broadcasts services discovered. Each notification is then broadcast with its
 * value as hex in EXTRA_DATA.
 */
package com.evnelor.app.blemulti;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.evnelor.app.blemulti.util.ByteUtil;

/**
 * The thermometer connection (Rat.connTmp): connects over GATT, subscribes to every notifying
 * characteristic and broadcasts the connection state and each value, as hex, to Rat's receiver.
 */
public class BluetoothLeService extends Service {
    /**
     * Action names of the broadcasts, which the receiver has to filter on; EXTRA_DATA carries the
     * hex value sent with ACTION_DATA_AVAILABLE.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * A same-process binder: clients call the service's methods directly.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Connected is announced before discovery, and data can only follow
                // ACTION_GATT_SERVICES_DISCOVERED, since the subscriptions are made there.
                broadcast(ACTION_GATT_CONNECTED, null);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery broadcasts nothing and subscribes to nothing.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        g.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor cccd = c.getDescriptor(BleDevice.CCCD_UUID);
                        // Without this descriptor only local notification is enabled, and the
                        // peripheral may not send anything.
                        if (cccd != null) {
                            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            g.writeDescriptor(cccd);
                        }
                    }
                }
            }
            broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            broadcast(ACTION_DATA_AVAILABLE, ByteUtil.bytesToHexString(c.getValue()));
        }
    };

    private void broadcast(String action, String data) {
        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(action).setPackage(getPackageName());
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // This has to succeed before connect, which uses the adapter.
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    public void connect(boolean autoReconnect, String address) {
        if (gatt != null) {
            gatt.close();
        }
        // Any earlier connection is closed first. autoReconnect becomes connectGatt's autoConnect
        // argument, which waits for the device to become available instead of connecting at once.
        gatt = adapter.getRemoteDevice(address).connectGatt(this, autoReconnect, callback);
    }
}
