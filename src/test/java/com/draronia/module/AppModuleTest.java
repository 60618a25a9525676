/*
 * Calls AppManager methods as JavaScript would and checks each answer as the "[args]" text its
 * callback received. It covers device and app info, dialogs, orientation, restart and APK install,
 * notification data and push start, location and NFC, and the two BLE paths, one reading the
 * sensor and one writing raw frames. Answers that come later as events are read from
 * bridge.jsCalls with awaitLast, and effects posted to the main looper need idle() before they can
 * be checked.
 */
package com.draronia.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.draronia.MainActivity;
import com.draronia.ReactTestSupport;
import com.draronia.custom.CustomLoading;
import com.draronia.testing.ShadowGeocoderService;
import com.draronia.testing.ShadowReactInstanceManager;
import com.evnelor.app.blemulti.data.productId.B1_ProductId;
import com.evnelor.app.blemulti.testing.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppModuleTest extends ReactTestSupport {
    /**
     * The address the advertised sensor is given, and then connected by.
     */
    private static final String ADDRESS = "4E:23:00:00:00:01";

    @Test
    public void deviceInfoAnswersAndImeiNeedsThePhoneStatePermission() throws Exception {
        // A success answer puts null first, for no error, then the value.
        assertEquals("[null, " + Build.VERSION.RELEASE + "]", call("getSystemVersion"));
        assertEquals("[null, 1.0]", call("getAppVersion"));
        assertEquals("[null, " + Build.FINGERPRINT + "]", call("getDeviceId"));
        assertEquals("[null, " + Build.MODEL + "]", call("getDeviceVersion"));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setImei(0, "861234567890123");
        shadowOf(telephony).setReadPhoneStatePermission(false);
        // Without the phone-state permission the answer is the single "[error]" argument, with no
        // value.
        assertEquals("[error]", call("getIMEI"));
        shadowOf(telephony).setReadPhoneStatePermission(true);
        assertEquals("[null, 861234567890123]", call("getIMEI"));
    }

    @Test
    public void uiCallsShowLoadingTurnTheScreenRestartAndInstall() throws Exception {
        bridge.call("AppManager", "showLoading");
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomLoading);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The orientation match is case-sensitive: "portrait" gives portrait, while "Portrait"
        // falls to landscape.
        bridge.call("AppManager", "changeOrientationWith", "portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        bridge.call("AppManager", "changeOrientationWith", "Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        int contexts = ShadowReactInstanceManager.contextsCreated;
        bridge.call("AppManager", "restartApp");
        // The restart runs from the main looper, so idle() is needed before the new React context
        // is counted.
        idle();
        assertEquals(contexts + 1, ShadowReactInstanceManager.contextsCreated);

        // A path to a file that does not exist starts no activity.
        bridge.call("AppManager", "installApk", new File(app.getFilesDir(), "missing.apk").getPath());
        assertNull(shadowOf(app).getNextStartedActivity());
        File apk = new File(app.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        bridge.call("AppManager", "installApk", apk.getPath());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI from the app's file provider, not as a plain
        // file path.
        assertEquals("com.draronia.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void notificationDataIsKeptUntilClearedAndThePushSdkStarts() throws Exception {
        assertEquals("[{\"id\":7}]", call("getNotificationData"));
        // clearNotificationData has no callback, so it is called directly, and the next get
        // answers [null].
        bridge.call("AppManager", "clearNotificationData");
        assertEquals("[null]", call("getNotificationData"));
        bridge.call("AppManager", "initNotificationSDK");
        idle();
        boolean pushStarted = false;
        // Every started service is drained, since the push service need not be the first one
        // started.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            pushStarted |= com.getui.reactnativegetui.PushService.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(pushStarted);
    }

    @Test
    public void locationAnswersFromTheLastFixAndNfcFromTheAdapter() throws Exception {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off getAddress answers [1]; with the network provider on and no fix
        // yet it answers [2]. gpsIsOpen counts the network provider as well as GPS.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("[1]", call("getAddress"));
        assertEquals("[false]", call("gpsIsOpen"));
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals("[2]", call("getAddress"));
        assertEquals("[true]", call("gpsIsOpen"));

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setAltitude(12);
        shadowOf(lm).simulateLocation(fix);
        // The fix carries an altitude, but getLocation answers only latitude and longitude.
        assertEquals("[{latitude=31.23, longitude=121.47}]", call("getLocation"));
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "上海市黄浦区");
        ShadowGeocoderService.addresses = Collections.singletonList(address);
        // getAddress runs twice here, once for the failure message, and each call clears the
        // callbacks first.
        assertTrue(call("getAddress"), call("getAddress").contains("上海市黄浦区"));

        ShadowNfcAdapter.setNfcHardwareExists(false);
        // hasRfidScan answers 1 with no NFC hardware, 2 with NFC off and 0 with it on.
        assertEquals("[null, 1]", call("hasRfidScan"));
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // A fresh activity makes MainActivity.mInstance the one created after the NFC feature was
        // set, and the adapter is then fetched for it.
        Robolectric.buildActivity(MainActivity.class).setup(); // a screen opened on a phone with NFC
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(MainActivity.mInstance);
        shadowOf(nfc).setEnabled(false);
        assertEquals("[null, 2]", call("hasRfidScan"));
        shadowOf(nfc).setEnabled(true);
        assertEquals("[null, 0]", call("hasRfidScan"));
    }

    @Test
    public void sensorBleCallsScanConnectAndReadTheSensor() throws Exception {
        SensorStandIn sensor = SensorStandIn.advertise(app, ADDRESS, "XMG-01", "SU100A");
        assertEquals("[1]", call("isSupportBle"));
        assertEquals("[true]", call("bleIsOpen"));
        assertEquals("[0]", call("hasConnectedBleDevice"));
        assertEquals("[null]", call("getConnectedBleDevice"));
        bridge.call("AppManager", "startBleScan");
        // Discovery arrives as an emitted event, so awaitLast waits for it instead of for a
        // callback.
        assertTrue(awaitLast(bridge.jsCalls), awaitLast(bridge.jsCalls).matches("emit discoverBleDevice \\{.*address=" + ADDRESS + ".*"));
        bridge.call("AppManager", "stopBleScan");

        assertEquals("[0]", call("connectBleDevice", ADDRESS));
        assertEquals("[1]", call("hasConnectedBleDevice"));
        assertTrue(call("getConnectedBleDevice").contains("name=XMG-01"));
        assertEquals("[0, 36.5]", call("getBleData", "TEMPERATURE"));
        // a is the amplitude over √2, the RMS of a sine, and the acceleration answer is a * 1000:
        // amplitude 1 gives 707.1.
        double a = sensor.amplitude / Math.sqrt(2);
        // Each reading is parsed from "[0, value]" by dropping the brackets and taking the second
        // field.
        assertEquals(a * 1000, Double.parseDouble(call("getBleData", "ACCELERATION").replaceAll("[\\[\\]]", "").split(", ")[1]), 0.1);
        // Speed follows v = a / (2π f) with f = 100 Hz, times 1000: amplitude 1 gives 0.7071 /
        // 628.3 * 1000 ≈ 1.125.
        assertEquals(a / (2 * Math.PI * 100) * 1000, Double.parseDouble(call("getBleData", "SPEED").replaceAll("[\\[\\]]", "").split(", ")[1]), 1e-3);
        // SHAKE is only checked to answer with success code 0.
        assertTrue(call("getBleData", "SHAKE").startsWith("[0, "));
    }

    @Test
    public void newBleCallsScanConnectWriteAndReceive() throws Exception {
        SensorStandIn.advertise(app, ADDRESS, "XMG-01", "SU100A");
        assertEquals("[true]", call("isSupportNewBle"));
        assertEquals("[true]", call("newBleIsOpen"));
        bridge.call("AppManager", "startNewBleScan");
        assertTrue(awaitLast(bridge.jsCalls).startsWith("emit discoverNewBleDevice"));
        bridge.call("AppManager", "stopNewBleScan");

        // Clearing jsCalls first makes awaitLast wait for a new event rather than return the
        // scan's.
        bridge.jsCalls.clear();
        bridge.call("AppManager", "connectNewBleDevice", ADDRESS);
        // The connection result comes as an emitted event whose status 0 marks success, not as a
        // callback answer.
        assertTrue(awaitLast(bridge.jsCalls).matches("emit connectNewBleDevice \\{.*status=0.*"));
        assertEquals("[true]", call("hasConnectedNewBleDevice"));

        StringBuilder frame = new StringBuilder();
        // The B1_ProductId bytes are sent as unsigned decimals joined by semicolons: the bytes
        // 0xBB and 0x0A would read "187;10".
        for (byte b : new B1_ProductId().toBytes()) frame.append(frame.length() == 0 ? "" : ";").append(b & 0xFF);
        bridge.jsCalls.clear();
        bridge.call("AppManager", "writeNewBleScan", frame.toString());
        // The device's reply is emitted as receiveNewBleData, with its bytes written as hex.
        assertTrue(awaitLast(bridge.jsCalls).matches("emit receiveNewBleData \\{.*data=bbc9.*5355313030.*"));
    }
}
