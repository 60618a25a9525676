package com.draronia.example;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.draronia.MainActivity;
import com.draronia.MainApplication;
import com.draronia.testing.ReactBridgeStandIn;
import com.draronia.testing.ShadowGeocoderService;
import com.evnelor.app.blemulti.testing.BleHost;
import com.evnelor.app.blemulti.testing.SensorStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * The React Native app's example: starts MainApplication and MainActivity (opened by a
 * notification), with a BLE sensor in range, builds the modules and view managers from the app's
 * packages, then calls AppManager as JavaScript would, one call an argument:
 * {@code method} or {@code method=arg1,arg2}. Prints each callback's arguments and each event.
 * With -Dlocation=latitude,longitude the phone has that location fix.
 */
public class AppManagerExample {
    public static void main(String[] args) throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        BleHost.install(app);
        SensorStandIn.advertise(app, "4E:23:00:00:00:01", "XMG-01", "SU100A");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("payload", "{\"msg\":\"hello\"}")).setup().get();
        String location = System.getProperty("location"); // "latitude,longitude", a fix the phone has
        if (location != null) {
            // the phone's GPS (on by default; AppModule picks it) has the fix, on the screen's LocationManager
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(location.split(",")[0]));
            fix.setLongitude(Double.parseDouble(location.split(",")[1]));
            Shadows.shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "纬度 " + fix.getLatitude() + " 经度 " + fix.getLongitude());
            ShadowGeocoderService.addresses = Collections.singletonList(address);
        }
        ReactBridgeStandIn bridge = new ReactBridgeStandIn(app, app.getReactNativeHost(), activity);
        System.out.println("modules: " + bridge.modules.keySet() + ", view managers: " + bridge.viewManagers.keySet());
        for (String arg : args) {
            String[] parts = arg.split("=", 2);
            String[] callArgs = parts.length > 1 ? parts[1].split(",") : new String[0];
            System.out.println("> AppManager." + parts[0] + Arrays.toString(callArgs));
            int callbacks = bridge.callbacks.size(), events = bridge.jsCalls.size();
            bridge.call("AppManager", parts[0], callArgs);
            for (int i = 0; i < 150; i++) { // up to 3 s for the answer, as the UI thread runs
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(5);
                if (bridge.callbacks.size() > callbacks && i > 20) break;
            }
            for (String c : bridge.callbacks.subList(callbacks, bridge.callbacks.size())) System.out.println("  callback " + c);
            for (String e : bridge.jsCalls.subList(events, bridge.jsCalls.size())) System.out.println("  js " + e);
        }
        System.out.println("requested orientation: " + activity.getRequestedOrientation());
    }
}
