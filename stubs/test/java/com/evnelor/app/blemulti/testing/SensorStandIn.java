/*
 * Powers on a Bluetooth device through Robolectric's shadows and answers the app's GATT writes.
 * advertise registers the device, its scan result and this object as connection interceptor, and
 * onNewGattConnection publishes the service and wraps the app's callback. Each written frame goes
 * to answer on the single radio thread, and the reply is delivered as 20-byte notifications. State
 * such as sensitivity, channelMask and the IAP fields persists across frames.
 */
package com.evnelor.app.blemulti.testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.Product;
import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.B1_SampleData;
import com.evnelor.app.blemulti.util.ByteUtil;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the 小蘑菇 BLE sensor, a device that is not rebuilt. It advertises through
 * Robolectric's Bluetooth shadows, accepts GATT connections and answers each frame the library
 * writes from its own state and the request: acks, SN, product name, versions and IAP flags,
 * battery, speed, sensitivity, sleep times, sampled values, AD blocks of a sine it synthesises
 * from the frequency and amplitude it is given, and IAP packet acks. Replies go out on its own
 * thread as 20-byte notifications, as over the air.
 */
public class SensorStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final String RUN_CODE_FLAG = "06035853";
    public static final String IAP_FLAG = "19894513";

    public final String address;
    public final BluetoothDevice device;
    public String productName;
    public byte[] sn = "SN000000001".getBytes(StandardCharsets.US_ASCII);
    public float battery = 0.875f;
    public float speed = 1480f;
    /** AD counts per m/s²; the modulus it reports is its inverse. */
    public float sensitivity = 1000f;
    public int sleepSeconds = 300;
    public int shutdownSeconds = 1800;
    public float temperature = 36.5f;
    public byte[] hardwareVer = {1, 2, 0, 0};
    public byte[] codever = {1, 0, 3, 0};
    public String iapFlag = RUN_CODE_FLAG;
    /** The vibration it measures: a sine of this frequency and peak acceleration on z. */
    public float signalHz = 100f;
    public float amplitude = 5f;
    /** While true it answers nothing, like a sensor out of range. */
    public volatile boolean silent;
    public int channelMask = 4;
    public boolean envelopeCalibrated;
    public int bulkReads;

    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sensor-radio");
        t.setDaemon(true);
        return t;
    });
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private int nextPkgIndex;

    private SensorStandIn(Context context, String address, String name, String productName) {
        this.address = address;
        this.productName = productName;
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    /** Powers a sensor on: it advertises its address and name and takes connections. */
    public static SensorStandIn advertise(Context context, String address, String name, String productName) {
        return new SensorStandIn(context, address, name, productName);
    }

    public Product product() {
        return productName.contains("100A") ? Product.SU100A : productName.contains("100C") ? Product.SU100C : Product.SU100T;
    }

    /** The firmware taken by the last completed IAP transfer. */
    public byte[] firmware() {
        return firmware.toByteArray();
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(BleDevice.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleDevice.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleDevice.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BleDevice.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        // Every callback is forwarded to the app's own. Writes also trigger a reply, built from a
        // copy of the value, because the characteristic can be rewritten before the radio thread
        // runs.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                byte[] frame = c.getValue().clone();
                radio.execute(() -> {
                    byte[] reply = silent ? null : answer(frame);
                    // A 45-byte reply goes out as chunks of 20, 20 and 5 bytes; a null reply, or
                    // silent, sends nothing.
                    for (int i = 0; reply != null && i < reply.length; i += 20) {
                        notify.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
                        app.onCharacteristicChanged(g, notify);
                    }
                });
            }
        });
        radio.execute(() -> shadowGatt.notifyConnection(address));
    }

    private static byte[] frame(int ext, byte[] payload) {
        byte[] f = new byte[4 + payload.length];
        f[0] = (byte) 0xBB;
        f[1] = (byte) ext;
        // f[3] first holds the length, so the CRC covers the same bytes answer checks; it is then
        // overwritten by the CRC. A 2-byte ack payload gives length 6.
        f[2] = f[3] = (byte) f.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        f[3] = Crc8.calcCrc8(f);
        return f;
    }

    private static byte[] ack(byte ext, int state) {
        return frame(0xAA, new byte[]{ext, (byte) state});
    }

    private static byte[] floats(float... values) {
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(ByteUtil.float2bytes(values[i]), 0, b, 4 * i, 4);
        }
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** The reply to one written frame, or null for a frame it doesn't take. */
    synchronized byte[] answer(byte[] f) {
        byte[] check = f.clone();
        check[3] = check[2];
        if (f.length < 4 || f[0] != (byte) 0xB1 || Crc8.calcCrc8(check) != f[3]) {
            return null;
        }
        byte ext = f[1];
        switch (ext & 0xFF) {
            case 0xC0:
                return sample(f[4], f[5], f[6]);
            case 0xC4: // temperature, scaled by the emissivity the request carries
                return frame(0xC4, floats(0, 0, temperature * ByteUtil.bytes2float(Arrays.copyOfRange(f, 4, 8))));
            case 0xC2:
                channelMask = f[4] & 7;
                return ack(ext, channelMask == 0 ? 1 : 0);
            case 0xC5:
                return frame(0xC5, floats(speed));
            case 0xC6: {
                float value = ByteUtil.bytes2float(Arrays.copyOfRange(f, 4, 8));
                if (!(value > 0)) {
                    return ack(ext, 1); // a sensitivity must be positive
                }
                sensitivity = value;
                return ack(ext, 0);
            }
            case 0xC7:
                return frame(0xC7, floats(sensitivity));
            case 0xC8:
                return frame(0xC8, floats(battery));
            case 0xC9:
                return frame(0xC9, productName.getBytes(StandardCharsets.US_ASCII));
            case 0xCA:
                for (int i = 4; i < 15; i++) {
                    if (f[i] < 0x21 || f[i] > 0x7E) {
                        return ack(ext, 1); // an SN is printable ASCII
                    }
                }
                sn = Arrays.copyOfRange(f, 4, 15);
                return ack(ext, 0);
            case 0xCB:
                return frame(0xCB, sn);
            case 0xCC: {
                boolean passwordOk = "000000".equals(new String(f, 4, 6, StandardCharsets.US_ASCII));
                byte[] name = Arrays.copyOfRange(f, 10, f.length);
                if (!passwordOk || name.length == 0 || name.length > 20) {
                    return ack(ext, 1);
                }
                shadowOf(device).setName(new String(name, StandardCharsets.UTF_8));
                return ack(ext, 0);
            }
            case 0xCD: {
                int sleep = ByteUtil.bytes2int(Arrays.copyOfRange(f, 4, 8));
                int down = ByteUtil.bytes2int(Arrays.copyOfRange(f, 8, 12));
                if (sleep < 0 || down < 0) {
                    return ack(ext, 1);
                }
                sleepSeconds = sleep;
                shutdownSeconds = down;
                return ack(ext, 0);
            }
            case 0xCE:
                return frame(0xCE, concat(ByteUtil.int2bytes(sleepSeconds), ByteUtil.int2bytes(shutdownSeconds)));
            case 0xD0:
                return frame(0xD0, hardwareVer);
            case 0xDA:
                envelopeCalibrated = true;
                return ack(ext, 0);
            default:
                return iap(f);
        }
    }

    private byte[] iap(byte[] f) {
        byte ext = f[1];
        boolean inIap = IAP_FLAG.equals(iapFlag);
        switch (ext & 0xFF) {
            case 0xE0:
                return frame(0xE0, concat(codever, ByteUtil.hexString2Bytes(iapFlag)));
            case 0xE1:
                iapFlag = IAP_FLAG;
                return ack(ext, 0);
            case 0xE2:
                firmware.reset();
                nextPkgIndex = 0;
                return ack(ext, inIap ? 0 : 1);
            case 0xE3: {
                int index = ByteUtil.bytes2int(Arrays.copyOfRange(f, 4, 6));
                int state = !inIap || index != nextPkgIndex ? 2 : battery < 0.1f ? 1 : 0;
                if (state == 0) {
                    firmware.write(f, 6, f.length - 6);
                    nextPkgIndex++;
                }
                return frame(0xE3, new byte[]{(byte) state, 0, f[4], f[5]});
            }
            case 0xE4: {
                int length = ByteUtil.bytes2int(Arrays.copyOfRange(f, 4, 8));
                // The final length must equal the bytes collected since the last 0xE2 reset.
                if (!inIap || length != firmware.size()) {
                    return ack(ext, 1);
                }
                codever = Arrays.copyOfRange(f, 8, 12);
                iapFlag = RUN_CODE_FLAG;
                return ack(ext, 0);
            }
            default:
                return null;
        }
    }

    /** Peak acceleration of each axis: z takes the amplitude, x and y less of it. */
    private float axisAmplitude(int axis) {
        return amplitude * (axis == 2 ? 1f : axis == 1 ? 0.6f : 0.3f);
    }

    private byte[] sample(byte signalType, byte dataType, byte lenCode) {
        float[] values = new float[3];
        for (int axis = 0; axis < 3; axis++) {
            if ((channelMask & (1 << axis)) == 0) {
                continue;
            }
            double a = axisAmplitude(axis), w = 2 * Math.PI * signalHz;
            switch (signalType) {
                case B1_SampleData.SignalType.ACCELERATION: // m/s², RMS
                    values[axis] = (float) (a / Math.sqrt(2));
                    break;
                case B1_SampleData.SignalType.VELOCITY: // mm/s, RMS
                    // Velocity is acceleration over angular frequency: amplitude 5 at 100 Hz gives
                    // 5/628.3×1000/√2 ≈ 5.63 mm/s RMS on z.
                    values[axis] = (float) (a / w * 1000 / Math.sqrt(2));
                    break;
                case B1_SampleData.SignalType.DISPLACEMENT: // um, peak to peak
                    values[axis] = (float) (2 * a / (w * w) * 1e6);
                    break;
                default: // envelope, m/s²
                    values[axis] = (float) (a / Math.sqrt(2) / 4);
                    break;
            }
        }
        if (dataType == B1_SampleData.DataType.AD) {
            return frame(0xC0, floats(1 / sensitivity, 1 / sensitivity, 1 / sensitivity));
        }
        if (dataType == B1_SampleData.DataType.RAW) {
            return adBlocks(signalType, lenCode);
        }
        return frame(0xC0, floats(values[0], values[1], values[2]));
    }

    /** One block an enabled axis: the sine in AD counts around an offset of 200 counts. */
    private byte[] adBlocks(byte signalType, byte lenCode) {
        bulkReads++;
        int points = B1_SampleData.SampleLen.num2PointCount(lenCode);
        double sampleRate = 2.56 * product().getFrequence(signalType);
        int blocks = Integer.bitCount(channelMask);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int axis = 0; axis < 3; axis++) {
            if ((channelMask & (1 << axis)) == 0) {
                continue;
            }
            byte[] samples = new byte[points * 2];
            for (int i = 0; i < points; i++) {
                // With amplitude 5 and sensitivity 1000 the z samples swing 200 ± 5000 counts.
                // Clamping keeps larger products inside a short, written low byte first.
                double v = 200 + axisAmplitude(axis) * sensitivity * Math.sin(2 * Math.PI * signalHz * i / sampleRate);
                short s = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
                samples[2 * i] = (byte) s;
                samples[2 * i + 1] = (byte) (s >> 8);
            }
            byte[] count = ByteUtil.int2bytes(points);
            byte[] header = {(byte) 0xBB, (byte) 0xA0, (byte) axis, (byte) blocks, count[0], count[1], count[2], count[3],
                    signalType, lenCode, 0, Crc8.calcCrc8(samples), (byte) 0xBB, (byte) 0xA5};
            out.write(header, 0, header.length);
            out.write(samples, 0, samples.length);
        }
        return out.toByteArray();
    }
}
