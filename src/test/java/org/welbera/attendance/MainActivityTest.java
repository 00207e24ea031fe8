package org.welbera.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithTheFivePluginsAndLoadsTheOffice() {
        Page page = Page.open();
        for (String plugin : new String[] {"DeviceHealth", "LocationFix", "Tracker", "Updater", "LivePhoto"}) {
            assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin));
        }
        assertEquals("https://tracker.acme.example/app", shadowOf(page.webView).getLastLoadedUrl());
    }
}
