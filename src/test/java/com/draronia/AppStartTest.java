package com.draronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.draronia.testing.ReactBridgeStandIn;
import com.evnelor.app.blemulti.Rat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theAppStartsWithItsPackagesAndTheBleLibrary() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.mInstance);
        assertNotNull(Rat.getInstance());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("payload", "{\"id\":7}")).setup().get();
        assertSame(activity, MainActivity.mInstance);
        assertEquals("{\"id\":7}", MainActivity.mNotificationData);

        ReactBridgeStandIn bridge = new ReactBridgeStandIn(app, app.getReactNativeHost(), activity);
        assertTrue(bridge.modules.containsKey("AppManager"));
        assertTrue(bridge.viewManagers.containsKey("CustomWheelPicker"));
    }
}
