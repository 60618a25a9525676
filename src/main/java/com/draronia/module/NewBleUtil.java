/*
 * Keeps one Android GATT connection at a time for the app's newer BLE devices, with all state in a
 * single lazily created instance bound to the application context. A scan turns each advertisement
 * it gets into an event. connectNewBleDevice opens a GATT connection whose callback discovers
 * services, picks the first writable characteristic and subscribes to every notifying one before
 * reporting the outcome. Writes go out only after that report said connected, and each
 * notification is forwarded as lowercase hex.
 */
package com.draronia.module;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import com.draronia.MainApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.UUID;

/**
 * The "new" BLE devices, on Android's own BLE API: scan, connect, write and receive. What it finds,
 * connects and receives reaches JavaScript as AppModule events: "discoverNewBleDevice" (name,
 * address), "connectNewBleDevice" (address, status 0 connected, 1 failed or disconnected) and
 * "receiveNewBleData" (address, data as hex).
 */
public class NewBleUtil {
    /**
     * The standard Client Characteristic Configuration descriptor; writing its enable value makes
     * the peripheral send notifications, which setCharacteristicNotification alone does not do.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static NewBleUtil instance;

    private final Context context;
    private final BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * True only after a successful discovery found a write characteristic; it is cleared on every
     * new connect and on disconnect, and it gates writeNewBleScan.
     */
    private boolean connected;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            WritableMap device = Arguments.createMap();
            device.putString("name", result.getDevice().getName());
            device.putString("address", result.getDevice().getAddress());
            AppModule.sendEvent("discoverNewBleDevice", device);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Connected at link level only; success is reported after discovery, not here.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                // A drop is reported with status 1, the same as a failed connect.
                sendConnect(g, 1);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Reset so that a characteristic from an earlier connection is never reused.
            writeCharacteristic = null;
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int properties = c.getProperties();
                    // Keeps the first characteristic, in service order, that allows writes with or
                    // without a response.
                    if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = c;
                    }
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        g.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor cccd = c.getDescriptor(CCCD_UUID);
                        if (cccd != null) {
                            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            g.writeDescriptor(cccd);
                        }
                    }
                }
            }
            // A discovery that succeeds but finds nothing writable still counts as a failure,
            // status 1.
            connected = status == BluetoothGatt.GATT_SUCCESS && writeCharacteristic != null;
            sendConnect(g, connected ? 0 : 1);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so bytes 0x0A and 0xFF give 0aff.
            for (byte b : c.getValue()) {
                hex.append(String.format("%02x", b));
            }
            WritableMap data = Arguments.createMap();
            data.putString("address", g.getDevice().getAddress());
            data.putString("data", hex.toString());
            AppModule.sendEvent("receiveNewBleData", data);
        }
    };

    private NewBleUtil(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device has no Bluetooth service; isSupportNewBle and newBleIsOpen then
        // return false.
        adapter = manager == null ? null : manager.getAdapter();
    }

    /**
     * Built on first use from MainApplication.mInstance, so the application's onCreate has to have
     * run.
     */
    public static synchronized NewBleUtil getInstance() {
        if (instance == null) {
            instance = new NewBleUtil(MainApplication.mInstance);
        }
        return instance;
    }

    private void sendConnect(BluetoothGatt g, int status) {
        WritableMap map = Arguments.createMap();
        map.putString("address", g.getDevice().getAddress());
        map.putInt("status", status);
        AppModule.sendEvent("connectNewBleDevice", map);
    }

    public boolean isSupportNewBle() {
        return adapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean newBleIsOpen() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean hasConnectedNewBleDevice() {
        return connected;
    }

    public void startScan() {
        // The scanner is null when Bluetooth is off, and then the scan does not start, silently.
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    public void stopNewBleScan() {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            // Stops the scan by the same callback object that startScan registered.
            scanner.stopScan(scanCallback);
        }
    }

    public void connectNewBleDevice(String address) {
        // Only one connection is kept: the previous GATT is closed before the next one opens, and
        // connected stays false until the new discovery reports.
        if (gatt != null) {
            gatt.close();
        }
        connected = false;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Direct connect (autoConnect false); the outcome arrives through gattCallback.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public void writeNewBleScan(byte[] data) {
        // Ignored until connected, and being connected also means writeCharacteristic is set.
        if (!connected) {
            return;
        }
        writeCharacteristic.setValue(data);
        gatt.writeCharacteristic(writeCharacteristic);
    }
}
