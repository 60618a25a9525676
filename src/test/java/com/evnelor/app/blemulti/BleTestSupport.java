package com.evnelor.app.blemulti;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.testing.BleHost;
import com.evnelor.app.blemulti.testing.SensorStandIn;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Rat started as the app starts it, with a powered-on sensor stand-in.
 */
public abstract class BleTestSupport {
    public static final String ADDRESS = "4E:23:00:00:00:01";
    protected Application app;
    protected SensorStandIn sensor;

    /**
     * Runs before every test, so each test begins with a freshly initialised Rat and a sensor that
     * is already advertising.
     */
    @Before
    public void startRat() {
        app = RuntimeEnvironment.getApplication();
        BleHost.install(app);
        Rat.initilize(app);
        sensor = SensorStandIn.advertise(app, ADDRESS, "XMG-01", "SU100A");
    }

    /** Runs the main looper, its clock going on, until the condition holds, as the UI thread would. */
    public static void await(BooleanSupplier condition) {
        // Wall-clock deadline of 20 s. Each pass moves the looper clock on by 10 ms, so a task
        // posted 500 ms ahead runs after about 50 passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The short real sleep lets work on other threads move on between looper passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last pass runs tasks that were already due when the condition turned true, such as
        // UI callbacks queued right behind it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects as the scan screen does and returns the connected device. */
    protected BleDevice connect() {
        AtomicReference<String> result = new AtomicReference<>();
        // Either callback fills result, so the wait also ends on failure. The assertion below then
        // shows the failure text as its message.
        Rat.getInstance().connectDevice_Normal(false, ADDRESS, new SucFail() {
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
        assertTrue(result.get(), "连接成功！".equals(result.get()));
        return Rat.getInstance().getFirstBleDevice();
    }
}
