package com.draronia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.draronia.testing.ReactBridgeStandIn;
import com.evnelor.app.blemulti.testing.BleHost;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * The app started as a notification opens it, with JavaScript's part played by the bridge stand-in.
 */
public abstract class ReactTestSupport {
    protected MainApplication app;
    protected MainActivity activity;
    protected ReactBridgeStandIn bridge;

    @Before
    public void startApp() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        BleHost.install(app);
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("payload", "{\"id\":7}")).setup().get();
        bridge = new ReactBridgeStandIn(app, app.getReactNativeHost(), activity);
    }

    /** Calls AppManager as JS would and returns what its callback got, as "[args]". */
    protected String call(String method, String... args) throws Exception {
        bridge.callbacks.clear();
        bridge.call("AppManager", method, args);
        return awaitLast(bridge.callbacks).substring(method.length() + 1);
    }

    /** Runs the main looper for a while, as the UI thread would. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Runs the main looper, its clock going on, until the list has an entry; returns the last. */
    protected static String awaitLast(List<String> list) {
        long end = System.currentTimeMillis() + 20000;
        while (list.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return list.isEmpty() ? "" : list.get(list.size() - 1);
    }
}
