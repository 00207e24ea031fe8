/*
 * Calls DeviceHealth.check through the page's bridge twice, before and after the PowerManager
 * shadow marks this package as ignoring battery optimisations, and expects batteryExempt to follow
 * that flag.
 */
package org.welbera.attendance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceHealthPluginTest {

    @Test
    public void checkTellsWhetherThePhoneExemptsTheAppFromBatteryOptimisation() throws Exception {
        Page page = Page.open();
        assertFalse(page.call("DeviceHealth", "check", "{}").getJSONObject("data").getBoolean("batteryExempt"));
        // Only this app's own package name is marked, so the second answer turning true shows the
        // check looks at this package.
        shadowOf((PowerManager) page.activity.getSystemService(Context.POWER_SERVICE))
            .setIgnoringBatteryOptimizations(page.activity.getPackageName(), true);
        assertTrue(page.call("DeviceHealth", "check", "{}").getJSONObject("data").getBoolean("batteryExempt"));
    }
}
