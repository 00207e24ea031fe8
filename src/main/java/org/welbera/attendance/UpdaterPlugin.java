/*
 * Capacitor plugin that installs a new version of the app and reports what the phone said. install
 * downloads the file at the page's address straight into a PackageInstaller session and commits it
 * with a broadcast to InstallResultReceiver, which sorts the result into its two stores. lastResult
 * reads the latest result back from those stores, with InstallResultReceiver.explain's advice.
 */
package org.welbera.attendance;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The page hands over the new version's address; the phone's installer does the rest and its
 * answer waits in InstallResultReceiver's stores for lastResult.
 */
@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {

    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url", "");
        if (url == null || url.isEmpty()) {
            call.reject("The update needs the new version's address.");
            return;
        }
        // A silent update asks the phone not to wait for a tap; its result goes to "auto-update".
        boolean auto = call.getBoolean("auto", false);
        PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
        int id = -1;
        HttpURLConnection c = null;
        try {
            PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            if (auto && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            id = installer.createSession(params);
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = c.getInputStream();
                     OutputStream out = session.openWrite("update.apk", 0, -1)) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    session.fsync(out);
                }
                // Mutable, because the installer adds its status extras to this broadcast.
                Intent result = new Intent(getContext(), InstallResultReceiver.class)
                    .setAction(InstallResultReceiver.ACTION)
                    .putExtra(InstallResultReceiver.AUTO, auto);
                PendingIntent pi = PendingIntent.getBroadcast(getContext(), id, result,
                    PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                session.commit(pi.getIntentSender());
            }
        } catch (Exception e) {
            if (id >= 0) try { installer.abandonSession(id); } catch (Exception ignore) { }
            call.reject("The new version could not be downloaded. Check the signal and tap Update again.");
            return;
        } finally {
            if (c != null) c.disconnect();
        }
        JSObject out = new JSObject();
        out.put("session", id);
        call.resolve(out);
    }

    @PluginMethod
    public void lastResult(PluginCall call) {
        boolean auto = call.getBoolean("auto", false);
        SharedPreferences p = getContext().getSharedPreferences(
            auto ? "auto-update" : InstallResultReceiver.STORE, Context.MODE_PRIVATE);
        JSObject out = new JSObject();
        out.put("has", p.contains("status"));
        if (p.contains("status")) {
            int status = p.getInt("status", 0);
            out.put("status", status);
            out.put("message", p.getString("message", ""));
            // Only the user's results carry the time they arrived.
            if (!auto) out.put("at", p.getLong("at", 0));
            out.put("advice", InstallResultReceiver.explain(status));
        }
        call.resolve(out);
    }
}
