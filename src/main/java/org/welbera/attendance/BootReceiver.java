/*
 * Routes three kinds of broadcast to TrackerService's static helpers and keeps no state of its
 * own. The WATCH alarm restarts the service when TrackerService.shouldBeRunning is true. The WAKE
 * alarm re-aims the daily wake-up and starts for today. Boot, quick-boot and package-replaced
 * first re-arm the daily wake-up, then either restart the service or, if knowsWhoItIs is true,
 * start for today. Any other action is ignored.
 */
package org.welbera.attendance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Brings the tracker back after the things that stop it: a reboot, an
 * app update, or the periodic watch alarm finding the service gone.
 *
 * On boot (and after an update):
 *   - re-arm the daily wake-up;
 *   - if the tracker should still be running, start it again;
 *   - otherwise, if someone is still signed in, start for today.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // String.valueOf turns a null action into the text "null", which matches no case below. So
        // a null intent or action falls through to the relevant check and returns quietly.
        String action = intent == null ? "" : String.valueOf(intent.getAction());

        if ("org.welbera.attendance.WATCH".equals(action)) {
            // The watch alarm fired: the tracker's process may be gone,
            // so start the service again. If the start is refused,
            // schedule the next watch instead.
            if (TrackerService.shouldBeRunning(ctx)) {
                Intent i = new Intent(ctx, TrackerService.class);
                try {
                    // From API 26 a start from the background has to go through
                    // startForegroundService; older phones use a plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
                    else ctx.startService(i);
                } catch (Exception e) {
                    // Putting the next watch alarm in place means another restart attempt follows
                    // later instead of the tracker staying down.
                    TrackerService.scheduleWatch(ctx);
                }
            }
            return;
        }

        if ("org.welbera.attendance.WAKE".equals(action)) {
            // A new day: aim the next wake-up and start for today.
            TrackerService.scheduleDailyWake(ctx);
            TrackerService.startForToday(ctx);
            return;
        }

        // Only these three actions reach the re-arm and restart steps below.
        boolean relevant = Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        if (!relevant) return;

        // Re-arm first, before anything that might fail.
        TrackerService.scheduleDailyWake(ctx);

        if (TrackerService.shouldBeRunning(ctx)) {
            Intent i = new Intent(ctx, TrackerService.class);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
                else ctx.startService(i);
            } catch (Exception e) {
                // Background start blocked on this phone: the daily
                // wake-up is already armed above.
            }
        } else if (TrackerService.knowsWhoItIs(ctx)) {
            // Not running, but still signed in: start for today.
            TrackerService.startForToday(ctx);
        }
    }
}
