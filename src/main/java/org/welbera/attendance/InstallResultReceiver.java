/*
 * Receives PackageInstaller status broadcasts and sorts them by the "auto" boolean extra. Silent
 * results go only to the "auto-update" preferences, and a pending-user-action answer there is
 * turned into an abandoned session with a fixed message. User-driven results either launch the
 * installer's confirm activity or pass through remember() into the "install-result" store with a
 * timestamp. explain() is a pure lookup from a status number to guidance text and reads no stored
 * state.
 */
package org.welbera.attendance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Hears what the phone's package installer said.
 *
 * Two kinds of result arrive here:
 *   - the USER's update (auto=false): open the confirm screen the phone
 *     is holding back (STATUS_PENDING_USER_ACTION), or remember the
 *     result so the app can show it;
 *   - a SILENT update (auto=true): remember it quietly under
 *     "auto-update".
 */
public class InstallResultReceiver extends BroadcastReceiver {

    public static final String ACTION = "org.welbera.attendance.INSTALL_RESULT";

    /** true on the result line of a silent background update. */
    public static final String AUTO = "auto";

    /** Where the latest result waits for the app to read. */
    static final String STORE = "install-result";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // If the status extra is missing, -999 is stored. It is not a PackageInstaller status, so
        // explain() gives it the default sentence.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        boolean auto = intent.getBooleanExtra(AUTO, false);

        if (auto) {
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // Android would not install silently: drop the session
                // and record that this phone needs a tap.
                try {
                    // The session id defaults to -1 when absent. Abandoning a session that does
                    // not exist throws, and the throw is swallowed below.
                    ctx.getPackageManager().getPackageInstaller()
                            .abandonSession(intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
                } catch (Exception ignore) { /* already dead is fine */ }
                // This overwrites whatever the installer sent, so the stored record says why the
                // silent update stopped.
                message = "this phone still asks for a tap";
            }
            // Remember the phone's one-line answer.
            ctx.getSharedPreferences("auto-update", Context.MODE_PRIVATE)
                    .edit().putInt("status", status)
                    .putString("message", message == null ? "" : message)
                    .apply();
            // Returning here keeps silent results from ever opening a screen or touching the
            // user's install-result store.
            return;
        }

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The phone is waiting for a tap. Open its confirm screen
            // straight away.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // If the installer sent no confirm intent, nothing is opened and nothing is stored for
            // this result.
            if (confirm != null) {
                // NEW_TASK is needed because a receiver's context is not an activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { ctx.startActivity(confirm); }
                catch (Exception e) {
                    // -998 marks a failed launch of the confirm screen. explain() maps it to the
                    // default sentence, and the exception text is kept in the message.
                    remember(ctx, -998, "This phone would not open the confirm screen: " + e);
                }
            }
            return;
        }

        remember(ctx, status, message);
    }

    /**
     * Each call overwrites the previous status, message and "at", so only the latest result is
     * kept. A null message is stored as an empty string, and "at" is wall-clock milliseconds.
     */
    static void remember(Context ctx, int status, String message) {
        ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .edit()
                .putInt("status", status)
                .putString("message", message == null ? "" : message)
                .putLong("at", System.currentTimeMillis())
                .apply();
    }

    /** Turns the installer's number into words an agent can act on. */
    static String explain(int status) {
        // Success maps to empty text. Any status not listed, including -998 and -999, gets the
        // generic refusal.
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                return "";
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return "The update was cancelled. Tap Update again and choose Install.";
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                return "The phone blocked the update. This is usually Play Protect or the phone's own security app - switch \"Scan apps\" off for a minute, update, then switch it back on.";
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                return "A different copy of this app is already on the phone. Uninstall Mahendra Attendance first, then install this one - your attendance is on the server, nothing is lost.";
            case PackageInstaller.STATUS_FAILURE_INVALID:
                return "The downloaded file was damaged. Tap Update again on a better signal.";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                return "This build does not suit this phone. Tell head office which phone you have.";
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return "The phone has no room. Free about 200 MB and try again.";
            default:
                return "The phone refused the update.";
        }
    }
}
