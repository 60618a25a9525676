/*
 * Checks that starting the app through ReactTestSupport sets the static application and activity
 * instances, brings up the BLE library, keeps the launch payload as notification data, and
 * registers the AppManager module and the CustomWheelPicker view manager.
 */
package com.draronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evnelor.app.blemulti.Rat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ReactTestSupport {

    @Test
    public void theAppStartsWithItsPackagesAndTheBleLibrary() {
        assertSame(app, MainApplication.mInstance);
        assertNotNull(Rat.getInstance());
        assertSame(activity, MainActivity.mInstance);
        assertEquals("{\"id\":7}", MainActivity.mNotificationData);
        assertTrue(bridge.modules.containsKey("AppManager"));
        assertTrue(bridge.viewManagers.containsKey("CustomWheelPicker"));
    }
}
