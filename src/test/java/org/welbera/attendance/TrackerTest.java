/*
 * Drives the tracker through the page's bridge calls against a local office that records each
 * ping, then checks what the service leaves behind: saved preferences, the queue of unsent pings,
 * scheduled alarms, notifications and location listeners. Each test opens a fresh office and a
 * fresh page with location allowed, and closes the office afterwards. Readings go through the fix
 * helpers, which move phone time a minute ahead and then wait until the office has heard a new
 * ping. Sending happens off the test thread, so checks that follow a send wait with Page.until or
 * a short sleep.
 */
package org.welbera.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Tracker.start, stop, saved and status, and TrackerService's pings and the office's replies. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private Page page;
    private Office office;
    /**
     * Opens the same preferences file the service writes (TrackerService.PREFS), so tests can read
     * the saved settings and the queue directly, and can seed the queue before a reading.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences(TrackerService.PREFS, Context.MODE_PRIVATE);

    @Before
    public void open() throws Exception {
        office = new Office();
        page = Page.open();
        page.allowLocation();
    }

    @After
    public void close() {
        office.close();
    }

    private JSONObject start(String options) throws Exception {
        return page.call("Tracker", "start", options);
    }

    /**
     * A GPS reading with the helper's fixed longitude 77.2 and accuracy 8, which
     * eachFixIsPostedToTheOfficeInOrder checks again in the first ping.
     */
    private void fix(double lat) throws Exception {
        fix(LocationManager.GPS_PROVIDER, lat);
    }

    /** A reading a minute after the last one, and the ping that it makes reaching the office. */
    private void fix(String provider, double lat) throws Exception {
        // Counted first so that the wait below passes only on a ping heard after this reading, not
        // on one the office already had.
        int before = office.pings.size();
        // Puts a minute of phone time between this reading and the previous one before the
        // provider reports it.
        page.pass(Duration.ofSeconds(60));
        page.fix(Page.reading(provider, lat, 77.2, 8));
        assertTrue("the office hears the ping", Page.until(() -> office.pings.size() > before));
    }

    /**
     * Counts the pings still queued by parsing the stored "queue" JSON array; a missing entry
     * counts as zero, and JSON that cannot be parsed fails the test as an IllegalStateException.
     */
    private int waiting() {
        try {
            return new JSONArray(prefs.getString("queue", "[]")).length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Maps each scheduled alarm to the action of its PendingIntent's saved intent, so tests can
     * ask whether WATCH or WAKE is scheduled without regard to times or order.
     */
    private static List<String> actions(List<ShadowAlarmManager.ScheduledAlarm> alarms) {
        List<String> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms) out.add(shadowOf(a.operation).getSavedIntent().getAction());
        return out;
    }

    @Test
    public void startRunsTheServiceInTheForegroundWithTheSettingsSaved() throws Exception {
        long now = System.currentTimeMillis();
        // The server is given with a trailing "//" and must be saved trimmed to office.url();
        // hours 2 must become an end time of now + 7,200,000 ms, and every 45 is saved as given.
        JSONObject reply = start("{\"token\":\"k1\",\"server\":\"" + office.url() + "//\",\"mode\":\"trip\",\"hours\":2,\"every\":45}");
        assertTrue(reply.getJSONObject("data").getBoolean("started"));
        TrackerService service = page.service(TrackerService.class);
        assertNotNull(service);
        assertEquals("k1", prefs.getString("token", ""));
        assertEquals(office.url(), prefs.getString("server", ""));
        assertEquals("trip", prefs.getString("mode", ""));
        assertEquals(45, prefs.getInt("every", 0));
        assertTrue(prefs.getBoolean("on", false));
        // The 5000 ms of slack covers the time between reading now above and the service saving
        // its end time.
        assertEquals(now + 2 * 3600_000L, prefs.getLong("until", 0), 5000);
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Official work is being recorded", ongoing.extras.getString(Notification.EXTRA_TITLE));
        List<String> alarms = actions(shadowOf(alarms()).getScheduledAlarms());
        assertTrue(alarms.contains(TrackerService.WATCH));
        assertTrue(alarms.contains(TrackerService.WAKE));
    }

    @Test
    public void startWithoutKeyOrAddressRejectsAndStartsNothing() throws Exception {
        // A missing token and an empty server must each be refused with the same message, and
        // neither attempt may create the service.
        for (String options : new String[] {"{\"server\":\"" + office.url() + "\"}", "{\"token\":\"k1\",\"server\":\"\"}"}) {
            JSONObject reply = start(options);
            assertFalse(reply.getBoolean("success"));
            assertEquals("The tracker needs this phone's key and the office address.",
                reply.getJSONObject("error").getString("message"));
        }
        assertNull(page.service(TrackerService.class));
    }

    @Test
    public void eachFixIsPostedToTheOfficeInOrder() throws Exception {
        start("{\"token\":\"k1\",\"server\":\"" + office.url() + "\"}");
        fix(28.1);
        // Waiting for the queue to empty makes sure the first ping has been fully handled before
        // the second reading, so the order checked below is the order of the readings.
        assertTrue(Page.until(() -> prefs.getString("queue", "").equals("[]")));
        // Reported directly rather than through the helper, from the network provider with
        // accuracy 30, so the second ping's fix_src must read "network".
        page.fix(Page.reading(LocationManager.NETWORK_PROVIDER, 28.2, 77.3, 30));
        assertTrue(Page.until(() -> office.pings.size() == 2));
        JSONObject first = office.pings.get(0), second = office.pings.get(1);
        assertEquals(List.of("k1", "k1"), office.devices);
        assertEquals(28.1, first.getDouble("lat"), 1e-9);
        assertEquals(77.2, first.getDouble("lng"), 1e-9);
        assertEquals(8, first.getDouble("accuracy"), 1e-9);
        assertEquals("gps", first.getString("fix_src"));
        // Only the shape of the time is checked: seconds precision and no zone.
        assertTrue(first.getString("at").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(28.2, second.getDouble("lat"), 1e-9);
        assertEquals("network", second.getString("fix_src"));
    }

    @Test
    public void aFailingOfficeKeepsPingsForLaterAndARefusalDropsThem() throws Exception {
        start("{\"token\":\"k1\",\"server\":\"" + office.url() + "\"}");
        office.status = 503;
        fix(28.1);
        assertTrue(Page.until(() -> office.pings.size() == 1));
        // The office has already heard the ping; the sleep gives the service time to store it in
        // the queue after the 503.
        Thread.sleep(200);
        assertEquals(1, waiting());
        office.status = 200;
        fix(28.2);
        // Three pings in all: the refused first try, the resend of 28.1 taken from the queue, then
        // 28.2, which is why indexes 1 and 2 are checked.
        assertTrue(Page.until(() -> office.pings.size() == 3));
        assertEquals(28.1, office.pings.get(1).getDouble("lat"), 1e-9);
        assertEquals(28.2, office.pings.get(2).getDouble("lat"), 1e-9);
        assertTrue(Page.until(() -> prefs.getString("queue", "").equals("[]")));

        // A 404 counts as a refusal: the ping is dropped instead of queued, so the queue ends
        // empty.
        office.status = 404;
        fix(28.3);
        assertTrue(Page.until(() -> prefs.getString("queue", "").equals("[]")));

        // With the office closed no ping can be heard, so the helper's wait would fail; the minute
        // is passed and the reading reported by hand, and a fixed sleep replaces the wait.
        office.close();
        page.pass(Duration.ofSeconds(60));
        page.fix(Page.reading(LocationManager.GPS_PROVIDER, 28.4, 77.2, 8));
        Thread.sleep(500);
        assertEquals("an office that is not there keeps the ping", 1, waiting());
    }

    @Test
    public void aFixQueuedWhileAnEarlierSendIsUnderWayIsPostedOnceAfterIt() throws Exception {
        start("{\"token\":\"k1\",\"server\":\"" + office.url() + "\"}");
        // Each answer now takes 500 ms, so the second reading can arrive while the first send is
        // still under way; exactly two pings must reach the office, the second being 28.2.
        office.delay = 500;
        fix(28.1);
        fix(28.2);
        assertTrue(Page.until(() -> prefs.getString("queue", "").equals("[]")));
        assertEquals(2, office.pings.size());
        assertEquals(28.2, office.pings.get(1).getDouble("lat"), 1e-9);
    }

    @Test
    public void theQueueKeepsTheNewest500() throws Exception {
        start("{\"token\":\"k1\",\"server\":\"" + office.url() + "\"}");
        office.status = 503;
        JSONArray full = new JSONArray();
        // Fills the queue to its 500 limit with markers n = 0 to 499; queuing the failed 28.1 ping
        // must drop n = 0, leaving n = 1 first and the new ping at index 499.
        for (int i = 0; i < 500; i++) full.put(new JSONObject().put("n", i));
        prefs.edit().putString("queue", full.toString()).apply();
        fix(28.1);
        assertTrue(Page.until(() -> office.pings.size() == 1));
        Thread.sleep(200);
        JSONArray q = new JSONArray(prefs.getString("queue", "[]"));
        assertEquals(500, q.length());
        assertEquals(1, q.getJSONObject(0).getInt("n"));
        assertEquals(28.1, q.getJSONObject(499).getDouble("lat"), 1e-9);
    }

    @Test
    public void theOfficesAlertRaisesTheAlarm() throws Exception {
        start("{\"token\":\"k1\",\"server\":\"" + office.url() + "\"}");
        office.reply = "{\"ping\":{\"alert\":{\"title\":\"Reason needed\",\"message\":\"Choose a reason.\"}}}";
        fix(28.1);
        // The alert arrives in the office's reply to the ping, so the notification with id 4712
        // appears only after that answer is handled.
        assertTrue(Page.until(() -> notes().getNotification(4712) != null));
        Notification alarm = notes().getNotification(4712);
        assertEquals("Reason needed", alarm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Choose a reason.", alarm.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(alarm.fullScreenIntent);
    }

    @Test
    public void anUpdateIsOfferedAtMostOnceIn12Hours() throws Exception {
        start("{\"token\":\"k1\",\"server\":\"" + office.url() + "\"}");
        office.reply = "{\"update\":{\"version\":\"2.1\"}}";
        fix(28.1);
        assertTrue(Page.until(() -> notes().getNotification(4713) != null));
        assertTrue(notes().getNotification(4713).extras.getString(Notification.EXTRA_TEXT).startsWith("Version 2.1 is ready."));
        ((NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4713);
        fix(28.2);
        // The emptied queue shows the second ping was answered; only one more minute of phone time
        // has passed, well inside 12 hours, so the offer must not be posted again.
        assertTrue(Page.until(() -> prefs.getString("queue", "").equals("[]")));
        assertNull(notes().getNotification(4713));
    }

    @Test
    public void theOfficesTrackPlanSetsIntervalAndGpsOrEndsTheSession() throws Exception {
        start("{\"token\":\"k1\",\"server\":\"" + office.url() + "\",\"mode\":\"day\"}");
        TrackerService service = page.service(TrackerService.class);
        LocationManager lm = Page.locations();
        // In day mode the service starts without a GPS listener; only the office's plan may turn
        // GPS on.
        assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service));
        office.reply = "{\"track\":{\"every\":5,\"gps\":true}}";
        fix(LocationManager.NETWORK_PROVIDER, 28.1);
        // The office asked for every 5, yet 30 must be saved, so the service raises an interval
        // this low to 30.
        assertTrue(Page.until(() -> prefs.getInt("every", 0) == 30 && prefs.getBoolean("gps", false)));
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service));

        // A plan with keep false ends the session: the on flag clears, the service stops itself
        // and the WATCH alarm is no longer scheduled.
        office.reply = "{\"track\":{\"keep\":false}}";
        fix(28.2);
        assertTrue(Page.until(() -> !prefs.getBoolean("on", true)));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(actions(shadowOf(alarms()).getScheduledAlarms()).contains(TrackerService.WATCH));
    }

    @Test
    public void startingWithLocationOffSendsALocOffPingAtOnce() throws Exception {
        // Location is switched off before start, so the ping must come from start itself, with no
        // reading fed.
        shadowOf(Page.locations()).setLocationEnabled(false);
        start("{\"token\":\"k1\",\"server\":\"" + office.url() + "\"}");
        assertTrue(Page.until(() -> office.pings.size() == 1));
        assertTrue(office.pings.get(0).getBoolean("loc_off"));
    }

    @Test
    public void statusCountsWhatWaitsAndStopEndsTheSessionSendingIt() throws Exception {
        start("{\"token\":\"k1\",\"server\":\"" + office.url() + "\"}");
        office.status = 500;
        fix(28.1);
        // The 500 answer leaves the ping queued; the sleep lets it be stored before status counts
        // it as waiting.
        Thread.sleep(200);
        JSONObject status = page.call("Tracker", "status", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("running"));
        assertEquals(prefs.getLong("until", 0), status.getLong("until"));
        assertEquals(1, status.getInt("waiting"));

        office.status = 200;
        TrackerService service = page.service(TrackerService.class);
        assertTrue(page.call("Tracker", "stop", "{}").getJSONObject("data").getBoolean("stopped"));
        assertFalse(prefs.getBoolean("on", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After the office answers 200 again, stopping must still reach it with a second ping.
        assertTrue(Page.until(() -> office.pings.size() == 2));
        assertFalse(page.call("Tracker", "status", "{}").getJSONObject("data").getBoolean("running"));
    }

    @Test
    public void savedAnswersTheKeyAndTheOfficeUnderItsCurrentHost() throws Exception {
        // Seeds an address on another host; saved must answer the same key but the office address
        // under the host the app now uses.
        prefs.edit().putString("token", "k9").putString("server", "https://tracker.old-host.example").apply();
        JSONObject saved = page.call("Tracker", "saved", "{}").getJSONObject("data");
        assertEquals("k9", saved.getString("token"));
        assertEquals("https://tracker.acme.example", saved.getString("server"));
    }

    /**
     * Robolectric's view of the notification manager, used to read posted notifications by id.
     */
    private org.robolectric.shadows.ShadowNotificationManager notes() {
        return shadowOf((NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private AlarmManager alarms() {
        return (AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE);
    }
}
