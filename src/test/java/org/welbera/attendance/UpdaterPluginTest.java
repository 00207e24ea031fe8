/*
 * Checks the Updater bridge calls: install downloads the file the local office serves and answers
 * with a package-installer session id, and lastResult reports what the installer's status receiver
 * last heard. Robolectric's installer does not finish a committed session on its own, so finish
 * does it by sending the status intent to the receiver the app registered, then idles the page so
 * the app handles it before lastResult is asked.
 */
package org.welbera.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Updater.install and lastResult, with the phone's installer finishing the session. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterPluginTest {

    private Page page;
    private Office office;

    @Before
    public void open() throws Exception {
        office = new Office();
        // The office's answer becomes the downloaded file's bytes; their content is never checked.
        office.reply = "new version's bytes";
        page = Page.open();
    }

    @After
    public void close() {
        office.close();
    }

    /** The phone's installer finishes the committed session and answers on its status receiver. */
    private void finish(int session, int status) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Reads the private statusReceiver field of Robolectric's session object, which holds the
        // receiver the app gave when committing.
        IntentSender receiver = ReflectionHelpers.getField(
            Shadow.extract(app.getPackageManager().getPackageInstaller().openSession(session)), "statusReceiver");
        receiver.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        // Idling lets the delivered intent reach the app's receiver before the caller reads
        // lastResult.
        page.idle();
    }

    private int install() throws Exception {
        JSONObject reply = page.call("Updater", "install", "{\"url\":\"" + office.url() + "/app.apk\"}");
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // The session id from the reply is what finish needs to find the committed session.
        return reply.getJSONObject("data").getInt("session");
    }

    @Test
    public void anInstalledUpdateIsReportedAndAFailureExplained() throws Exception {
        assertFalse(page.call("Updater", "lastResult", "{}").getJSONObject("data").getBoolean("has"));
        finish(install(), PackageInstaller.STATUS_SUCCESS);
        JSONObject result = page.call("Updater", "lastResult", "{}").getJSONObject("data");
        assertTrue(result.getBoolean("has"));
        assertEquals(PackageInstaller.STATUS_SUCCESS, result.getInt("status"));
        // A success carries empty advice; the failure below must carry exactly
        // InstallResultReceiver.explain's text for its status, plus a recorded time.
        assertEquals("", result.getString("advice"));

        finish(install(), PackageInstaller.STATUS_FAILURE);
        result = page.call("Updater", "lastResult", "{}").getJSONObject("data");
        assertEquals(PackageInstaller.STATUS_FAILURE, result.getInt("status"));
        assertEquals(InstallResultReceiver.explain(PackageInstaller.STATUS_FAILURE), result.getString("advice"));
        assertTrue(result.getLong("at") > 0);
    }

    @Test
    public void installRejectsWithoutAnAddressOrWhenTheDownloadFails() throws Exception {
        JSONObject reply = page.call("Updater", "install", "{}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("The update needs the new version's address.", reply.getJSONObject("error").getString("message"));

        // A 404 download must fail the call before any installer session is created, which the
        // empty session list confirms.
        office.status = 404;
        reply = page.call("Updater", "install", "{\"url\":\"" + office.url() + "/app.apk\"}");
        assertFalse(reply.getBoolean("success"));
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
