/*
 * Exercises Rat, the entry point of the BLE layer, against the simulated sensor set up by
 * BleTestSupport. It covers scanning, connecting and disconnecting, resetting Bluetooth, releasing
 * receivers and the service, and the thermometer connection. Each test calls Rat directly and
 * waits through await() on the callbacks or on adapter and scanner state.
 */
package com.evnelor.app.blemulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.evnelor.app.blemulti.exception.ScanException;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.ob.OB_Ble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RatTest extends BleTestSupport {

    /**
     * Looks the adapter up through the system service on every call, so changes made through its
     * shadow are seen.
     */
    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Test
    public void scanReportsTheSensorAndBluetoothOffThrows() throws Exception {
        List<BluetoothDevice> found = new ArrayList<>();
        assertTrue(Rat.getInstance().startScan(found::add));
        await(() -> !found.isEmpty());
        assertEquals(ADDRESS, found.get(0).getAddress());
        assertEquals("XMG-01", found.get(0).getName());
        // Starting again while a scan is running still reports success.
        assertTrue(Rat.getInstance().startScan(found::add)); // a second scan before stopScan
        Rat.getInstance().stopScan();
        // After stopScan, no scan callback is left registered with the LE scanner.
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // With the adapter off, startScan throws rather than returning false, and the exception
        // carries the OFF state.
        shadowOf(adapter()).setEnabled(false);
        try {
            Rat.getInstance().startScan(found::add);
            fail();
        } catch (ScanException e) {
            assertSame(OB_Ble.OFF, e.getOb_ble());
        }
    }

    @Test
    public void connectReadsTheProductAndDisconnectForgetsTheDevice() {
        BleDevice device = connect();
        assertEquals(Product.SU100A, device.getProduct());
        assertEquals("XMG-01", device.getDeviceName());
        assertTrue(Rat.getInstance().haveAnyConneect());
        assertEquals(1, Rat.getInstance().getConnectedDevice().size());

        // Disconnecting by address both closes the device and removes it from Rat's list of
        // connected devices.
        Rat.getInstance().disConnectDevice(ADDRESS);
        assertFalse(device.isConnected());
        assertFalse(Rat.getInstance().haveAnyConneect());
        assertTrue(Rat.getInstance().getConnectedDevice().isEmpty());
    }

    @Test
    public void bluetoothTurnedOffDropsDevicesAndResetTurnsItBackOn() {
        BleDevice device = connect();
        AtomicReference<String> reset = new AtomicReference<>();
        // resetBle first turns Bluetooth off. The first wait below sees the devices dropped at
        // that point, before the callback fires.
        Rat.getInstance().resetBle(new SucFail() {
            @Override
            public void onSucceed_UI(String msg) {
                reset.set(msg);
            }

            @Override
            public void onFailed_UI(String errOrfail) {
                reset.set(errOrfail);
            }
        });
        await(() -> !adapter().isEnabled());
        assertFalse(device.isConnected());
        assertTrue(Rat.getInstance().getConnectedDevice().isEmpty());
        await(() -> reset.get() != null); // re-enabled 500 ms after OFF
        assertTrue(adapter().isEnabled());
        assertEquals("ok", reset.get());
    }

    @Test
    public void unInitilizeWithoutAnAdapterReleasesTheGattReceiverAndService() {
        // With Bluetooth reported as unsupported, this second initilize finds no adapter. The test
        // checks that unInitilize still unregisters a receiver and unbinds the service.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Rat.initilize(app);
        // Counted after initilize, so the difference measures only what unInitilize removes.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        Rat.getInstance().unInitilize();
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
    }

    @Test
    public void thermometerConnectionReportsSuccess() {
        AtomicReference<String> result = new AtomicReference<>();
        // The condition is already true, so the loop is skipped and only the final idle() runs.
        // That pass delivers the pending service connection before connTmp is called.
        await(() -> true); // the service is bound
        Rat.getInstance().connTmp(false, ADDRESS, new SucFail() {
            @Override
            public void onSucceed_UI(String msg) {
                result.set(msg);
            }

            @Override
            public void onFailed_UI(String errOrfail) {
                result.set(errOrfail);
            }
        });
        await(() -> result.get() != null);
        assertEquals("连接成功！", result.get());
    }
}
