/*
 * Stands in for the phone's installer by sending InstallResultReceiver the broadcast it would get
 * after a commit, with the AUTO flag and EXTRA_STATUS added to whatever extras the test passes. It
 * then checks the two stores, the installer's session list and the queue of started activities. A
 * silent update that still wants a tap must be abandoned and recorded only in the auto-update
 * store. For the user, a pending result must open the confirm screen, and a failure must be stored
 * with its message and its arrival time.
 */
package org.welbera.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The installer's results, as the phone broadcasts them to InstallResultReceiver. */
@RunWith(RobolectricTestRunner.class)
public class InstallResultReceiverTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Page page;

    @Before
    public void open() {
        page = Page.open();
    }

    private void result(boolean auto, int status, Intent extras) {
        // new Intent(extras) carries the given extras over, and setClass makes the broadcast
        // explicit, as UpdaterPlugin's PendingIntent is; page.idle then lets the receiver run.
        app.sendBroadcast(new Intent(extras).setClass(app, InstallResultReceiver.class)
            .setAction(InstallResultReceiver.ACTION).putExtra(InstallResultReceiver.AUTO, auto)
            .putExtra(PackageInstaller.EXTRA_STATUS, status));
        page.idle();
    }

    @Test
    public void aSilentUpdateThatWantsATapIsAbandonedAndRemembered() throws Exception {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // A real session id is needed so the receiver has something to abandon; getSessionInfo
        // returning null afterwards shows that it did.
        int session = installer.createSession(
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        result(true, PackageInstaller.STATUS_PENDING_USER_ACTION,
            new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        assertNull(installer.getSessionInfo(session));
        SharedPreferences silent = app.getSharedPreferences("auto-update", Context.MODE_PRIVATE);
        assertEquals(PackageInstaller.STATUS_PENDING_USER_ACTION, silent.getInt("status", 0));
        assertEquals("this phone still asks for a tap", silent.getString("message", ""));
        // A silent update opens no confirm screen and leaves the user's store empty, so lastResult
        // for the user would report has as false.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(app.getSharedPreferences(InstallResultReceiver.STORE, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void theUsersResultOpensTheConfirmScreenOrIsRemembered() {
        result(false, PackageInstaller.STATUS_PENDING_USER_ACTION,
            new Intent().putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.getAction());
        // The receiver starts the screen from outside any activity, which is why the NEW_TASK flag
        // has to be present.
        assertTrue((confirm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Taken before the broadcast, so the stored at stamp can be checked as no earlier than
        // this moment.
        long before = System.currentTimeMillis();
        result(false, PackageInstaller.STATUS_FAILURE_STORAGE,
            new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        SharedPreferences user = app.getSharedPreferences(InstallResultReceiver.STORE, Context.MODE_PRIVATE);
        assertEquals(PackageInstaller.STATUS_FAILURE_STORAGE, user.getInt("status", 0));
        assertEquals("no space", user.getString("message", ""));
        assertTrue(user.getLong("at", 0) >= before);
    }
}
