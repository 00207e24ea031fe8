/*
 * Drives the receivers that bring the tracker back by sending real broadcasts, by firing the
 * alarms recorded in Robolectric's AlarmManager shadow and by calling onTaskRemoved on a live
 * service. It then checks the tracker's preference store and Page's list of started services. Each
 * test begins from open, which starts the activity, grants location and stores a token and a
 * server address. The helper running marks a session as on, in trip mode, for the next hour. Every
 * broadcast or firing is followed by page.idle, because a requested service only becomes a live
 * instance in Page once Page drains its queues.
 */
package org.welbera.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** What brings the tracker back: boot, the WATCH and WAKE alarms, a swiped-away task. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private Page page;
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(TrackerService.PREFS, Context.MODE_PRIVATE);

    @Before
    public void open() {
        page = Page.open();
        page.allowLocation();
        // The stored token is the key that the quickboot test relies on to start a day when no
        // session is running.
        prefs.edit().putString("token", "k1").putString("server", "http://127.0.0.1:9").apply();
    }

    private void running() {
        // An on flag, a mode and an end one hour from now together make up the running session
        // that the restart tests expect.
        prefs.edit().putBoolean("on", true).putString("mode", "trip")
            .putLong("until", System.currentTimeMillis() + 3600_000L).apply();
    }

    private void broadcast(String action) {
        // setPackage keeps the broadcast inside this app. The idle that follows runs the receiver
        // and turns any startService call it makes into a live service in Page.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        page.idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Matches the action saved in each alarm's PendingIntent and returns the first
            // scheduled alarm with that action; null means no such alarm is armed.
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    @Test
    public void bootRestartsARunningSessionAndArmsTheMorning() {
        running();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNotNull(page.service(TrackerService.class));
        // Boot keeps the trip mode instead of replacing it with a day, and it also arms the daily
        // WAKE alarm.
        assertEquals("trip", prefs.getString("mode", ""));
        assertNotNull(alarm(TrackerService.WAKE));
    }

    @Test
    public void bootWithoutASessionButAKeyStartsTheDayUntil2300() {
        // The quickboot action gets the same handling as BOOT_COMPLETED. With no running session
        // but a stored key, it starts a day.
        broadcast("android.intent.action.QUICKBOOT_POWERON");
        assertNotNull(page.service(TrackerService.class));
        assertEquals("day", prefs.getString("mode", ""));
        // The end of the day is read back in local calendar time: 23:00 on whatever date the
        // receiver chose.
        Calendar until = Calendar.getInstance();
        until.setTimeInMillis(prefs.getLong("until", 0));
        assertEquals(23, until.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, until.get(Calendar.MINUTE));
        assertTrue(prefs.getBoolean("on", false));
    }

    @Test
    public void theWatchAlarmRestartsOnlyARunningSession() {
        TrackerService.scheduleWatch(app);
        alarms().fireAlarm(alarm(TrackerService.WATCH));
        page.idle();
        assertNull("nothing runs", page.service(TrackerService.class));
        running();
        // scheduleWatch is called again after running(), so that a WATCH alarm is sure to be found
        // for the second firing.
        TrackerService.scheduleWatch(app);
        alarms().fireAlarm(alarm(TrackerService.WATCH));
        page.idle();
        assertNotNull(page.service(TrackerService.class));
    }

    @Test
    public void theWakeAlarmReArmsAndStartsToday() {
        TrackerService.scheduleDailyWake(app);
        ShadowAlarmManager.ScheduledAlarm wake = alarm(TrackerService.WAKE);
        alarms().fireAlarm(wake);
        page.idle();
        // After the firing, a WAKE alarm must be armed again, a service must run and the mode must
        // be day.
        assertNotNull(alarm(TrackerService.WAKE));
        assertNotNull(page.service(TrackerService.class));
        assertEquals("day", prefs.getString("mode", ""));
    }

    @Test
    public void anUnknownActionDoesNothing() {
        running();
        // The intent is addressed to BootReceiver explicitly, so only the action decides the
        // outcome. Even with a session running, an unknown action starts nothing and arms no WAKE
        // alarm.
        app.sendBroadcast(new Intent(app, BootReceiver.class).setAction("org.welbera.attendance.OTHER"));
        page.idle();
        assertNull(page.service(TrackerService.class));
        assertNull(alarm(TrackerService.WAKE));
    }

    @Test
    public void aSwipedAwayTaskRestartsARunningSession() {
        running();
        // Replacing the package is used here only to get the service started for a running
        // session, so that onTaskRemoved can be called on a live instance.
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        TrackerService service = page.service(TrackerService.class);
        // Called directly with a null intent. While on is true it asks for TrackerService again,
        // and that request is read from the application's started-service queue before Page can
        // take it.
        service.onTaskRemoved(null);
        assertEquals(TrackerService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        prefs.edit().putBoolean("on", false).apply();
        service.onTaskRemoved(null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
