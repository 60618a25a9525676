/*
 * Drives one sensor's GATT link and runs its commands strictly one after another. connect_Normal
 * and connect_Update differ only in whether the product is read through Recipe before the one-shot
 * connect callback, posted to the main thread, reports success. Jobs wait in a FIFO queue. addJob
 * starts a job when none is running, each job runs on RatExecutor, and its onJobDone call starts
 * the next one. Notifications go only to the running job, and write refuses to send until services
 * have been discovered.
 */
package com.evnelor.app.blemulti;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.interfaces.Product_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.util.RatLog;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * One sensor over GATT. Commands are written to its write characteristic and replies come as
 * notifications; jobs run one at a time, in the order they are added.
 */
public class BleDevice {
    /**
     * The sensor's service and its two characteristics: commands go to fff2 and replies arrive on
     * fff1.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, also used by
     * BluetoothLeService.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothAdapter adapter;
    /**
     * Posts connect results and release notices to the main thread, so the _UI callbacks run
     * there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending jobs, guarded by this object's lock together with current, which holds the running
     * job or null when idle.
     */
    private final Queue<BleJob> jobs = new LinkedList<>();
    private BleJob current;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private String macAddress;
    private String deviceName;
    private Product product;
    /**
     * Volatile because GATT callback threads set it while callers and job threads read it.
     */
    private volatile boolean connected;
    private boolean autoReconnect;
    /**
     * One-shot: reportConnect clears it, so each connect reports once.
     */
    private SucFail connectCallback;

    public BleDevice(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    /**
     * Connects and reads the product before reporting success.
     */
    public void connect_Normal(boolean autoReconnect, String address, SucFail callback) {
        connect(autoReconnect, address, callback, true);
    }

    /**
     * Connects without reading the product: a sensor in IAP does not answer it.
     */
    public void connect_Update(boolean autoReconnect, String address, SucFail callback) {
        connect(autoReconnect, address, callback, false);
    }

    private void connect(boolean autoReconnect, String address, SucFail callback, boolean readProduct) {
        this.autoReconnect = autoReconnect;
        this.macAddress = address;
        this.connectCallback = callback;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        deviceName = device.getName();
        if (gatt != null) {
            gatt.close();
        }
        // Each connect gets a fresh callback that carries whether this attempt reads the product.
        gatt = device.connectGatt(context, false, new GattCallback(readProduct));
    }

    private class GattCallback extends BluetoothGattCallback {
        private final boolean readProduct;

        GattCallback(boolean readProduct) {
            this.readProduct = readProduct;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop before a successful connect reports failure. After a successful connect,
                // the link is reopened only when autoReconnect is still set, and nothing is
                // reported either way.
                boolean wasConnected = connected;
                connected = false;
                if (!wasConnected) {
                    reportConnect(false);
                } else if (autoReconnect) {
                    g.connect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // A failed discovery, or a device without the fff0 service, fails the connect.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                reportConnect(false);
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(cccd);
            }
            // Set before the product query, because write refuses to send while this is false.
            connected = true;
            if (!readProduct) {
                reportConnect(true);
                return;
            }
            // The connect succeeds only once the product is known and stored; a failed query fails
            // the connect and drops the link.
            Recipe.newInstance(BleDevice.this).getProductId(new Product_CB() {
                @Override
                public void onProduct_UI(Product p) {
                    product = p;
                    reportConnect(true);
                }

                @Override
                public void onFail_UI(BleException e) {
                    reportConnect(false);
                    disConnect();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            BleJob job;
            // The running job is read under the device lock but notified outside it; a
            // notification that comes while no job runs is dropped.
            synchronized (BleDevice.this) {
                job = current;
            }
            if (job != null) {
                job.onNotify(characteristic.getValue());
            }
        }
    }

    private void reportConnect(boolean succeeded) {
        // Taking and clearing the callback makes a second report for the same connect a no-op.
        SucFail callback = connectCallback;
        connectCallback = null;
        if (callback != null) {
            mainHandler.post(() -> {
                if (succeeded) {
                    callback.onSucceed_UI("连接成功！");
                } else {
                    callback.onFailed_UI("连接失败！");
                }
            });
        }
    }

    public void disConnect() {
        // autoReconnect is cleared first so that the disconnect callback this triggers does not
        // reopen the link; queued jobs are dropped, but the running one is left as it is.
        autoReconnect = false;
        connected = false;
        synchronized (this) {
            jobs.clear();
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Disconnects and forgets the device; Rat drops it from its devices.
     */
    public void release() {
        disConnect();
        // Rat is told on the main thread, after the link has been closed.
        mainHandler.post(() -> Rat.getInstance().onDeviceRelease(this));
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized void addJob(BleJob job) {
        jobs.add(job);
        // Starts at once only when idle; otherwise the job waits for the onJobDone of the job
        // ahead of it.
        if (current == null) {
            next();
        }
    }

    private void next() {
        current = jobs.poll();
        if (current != null) {
            BleJob job = current;
            // The job starts on RatExecutor, outside this lock, so its write and its wait for a
            // reply do not block addJob.
            RatExecutor.execute(() -> job.start(this));
        }
    }

    synchronized void onJobDone(BleJob job) {
        // Only the running job advances the queue; a call from any other job is ignored.
        if (current == job) {
            next();
        }
    }

    boolean write(byte[] frame) {
        // A false result makes BleJob fail the job at once instead of waiting for its timeout.
        if (!connected || writeCharacteristic == null) {
            return false;
        }
        writeCharacteristic.setValue(frame);
        return gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * After a rename: drops the cached services and reads the name again.
     */
    public void refreshBle() {
        try {
            // BluetoothGatt.refresh is not public API, so it is called by reflection; a failure is
            // only logged, and the name is read again either way.
            gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            RatLog.e("refresh: " + e);
        }
        deviceName = gatt.getDevice().getName();
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String get_macAddress() {
        return macAddress;
    }
}
