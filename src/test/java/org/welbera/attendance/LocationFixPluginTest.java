/*
 * Calls LocationFix.freshFix through Page, then feeds it readings and looper time to see when it
 * answers and with what. A null from freshFix means the call is still waiting; page.reply returns
 * the answer later, once one has been sent, so most tests read the outcome in two steps. Refusals
 * come back at once as data with ok false and a why, not as a rejection.
 */
package org.welbera.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LocationFix.freshFix: its refusals, an early answer, and the answer at the time-out. */
@RunWith(RobolectricTestRunner.class)
public class LocationFixPluginTest {

    private Page page;

    @Before
    public void open() {
        page = Page.open();
        page.allowLocation();
    }

    private JSONObject freshFix(String options) throws Exception {
        JSONObject reply = page.call("LocationFix", "freshFix", options);
        // A null reply means the bridge has not answered yet; it is not an error.
        return reply == null ? null : reply.getJSONObject("data");
    }

    @Test
    public void refusalsAnswerAtOnce() throws Exception {
        // Location stays switched off for all three calls, so the answers show that permission is
        // checked first. With fine and coarse granted the answer is location_off, with coarse only
        // it is approximate_only, and with neither it is permission.
        shadowOf(Page.locations()).setLocationEnabled(false);
        assertEquals("location_off", freshFix("{}").getString("why"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("approximate_only", freshFix("{}").getString("why"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        JSONObject refused = freshFix("{}");
        assertFalse(refused.getBoolean("ok"));
        assertEquals("permission", refused.getString("why"));
    }

    @Test
    public void aGoodGpsFixAnswersEarly() throws Exception {
        // With wantAccuracy at 20, a 5 m network reading does not end the wait, but a 12 m GPS
        // reading within the 20 m does.
        assertNull(freshFix("{\"wantAccuracy\":20}"));
        page.fix(Page.reading(LocationManager.NETWORK_PROVIDER, 28.0, 77.0, 5));
        assertNull("only GPS ends the wait", page.reply());
        page.fix(Page.reading(LocationManager.GPS_PROVIDER, 28.1, 77.1, 12));
        JSONObject fix = page.reply().getJSONObject("data");
        assertTrue(fix.getBoolean("ok"));
        assertEquals("gps", fix.getString("src"));
        assertEquals(28.1, fix.getDouble("lat"), 1e-9);
        assertEquals(12, fix.getDouble("accuracy"), 1e-6);
    }

    @Test
    public void theTimeOutAnswersTheBestFixPreferringGps() throws Exception {
        // No GPS reading meets wantAccuracy 5, so the call waits the full 3000 ms. Nothing has
        // come at 2900 ms, and by 3100 ms the best fix is sent: the 40 m GPS reading wins over
        // network readings of 5 m and 3 m.
        assertNull(freshFix("{\"timeoutMs\":3000,\"wantAccuracy\":5}"));
        page.fix(Page.reading(LocationManager.NETWORK_PROVIDER, 28.0, 77.0, 5));
        page.fix(Page.reading(LocationManager.GPS_PROVIDER, 28.1, 77.1, 40));
        page.fix(Page.reading(LocationManager.NETWORK_PROVIDER, 28.2, 77.2, 3));
        page.pass(Duration.ofMillis(2900));
        assertNull(page.reply());
        page.pass(Duration.ofMillis(200));
        JSONObject fix = page.reply().getJSONObject("data");
        assertEquals("gps", fix.getString("src"));
        assertEquals(40, fix.getDouble("accuracy"), 1e-6);
    }

    @Test
    public void aCachedFixIsNotUsedAndNoFixAnswersNoFix() throws Exception {
        assertNull(freshFix("{\"timeoutMs\":100}"));
        Location cached = Page.reading(LocationManager.GPS_PROVIDER, 28.1, 77.1, 3);
        // The reading's wall-clock time is set a minute back while its elapsed-realtime stamp
        // stays current. It is still ignored, so after the 100 ms limit the answer is no_fix.
        cached.setTime(System.currentTimeMillis() - 60_000);
        page.fix(cached);
        page.pass(Duration.ofSeconds(2));
        JSONObject fix = page.reply().getJSONObject("data");
        assertFalse(fix.getBoolean("ok"));
        assertEquals("no_fix", fix.getString("why"));
    }
}
