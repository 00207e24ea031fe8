/*
 * Bridge activity that registers five native plugins and then adds two hooks to the web view. A
 * download listener queues files with the system DownloadManager into the public Downloads folder.
 * A failover web view client reacts to a main-frame load error by finding the failed host in the
 * allowNavigation list and loading the next host's /app page, wrapping round the list. The
 * switches counter caps this at TRIES_PER_HOST times the list length for the life of the activity.
 */
package org.welbera.attendance;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/**
 * This class exists for three things:
 *
 * 1. Register the native plugins.
 *
 * 2. Survive one dead address. On a failed main-frame load we step to
 *    the next address in allowNavigation, wrapping round the list,
 *    bounded so an offline phone does not spin forever.
 *
 * 3. Hand downloads to the phone's download manager.
 */
public class MainActivity extends BridgeActivity {

    /** How many times each address may fail before the app stops switching. */
    private static final int TRIES_PER_HOST = 2;

    /**
     * It is never reset, so once the cap is reached later errors stop switching until the activity
     * is recreated. Example: with 3 hosts the cap is 6 switches.
     */
    private int switches = 0; // bounded: TRIES_PER_HOST x each address

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because that is where the bridge is
        // created.
        registerPlugin(DeviceHealthPlugin.class);
        registerPlugin(LocationFixPlugin.class);
        registerPlugin(TrackerPlugin.class);
        registerPlugin(UpdaterPlugin.class);
        registerPlugin(LivePhotoPlugin.class);
        super.onCreate(savedInstanceState);
        // Both hooks run after super.onCreate, since the bridge and its web view exist only from
        // then on.
        catchDownloads();
        surviveADeadAddress();
    }

    /** Wrap the bridge's client so a failed address steps to the next one. */
    private void surviveADeadAddress() {
        final String[] hosts = hostsFromConfig();
        // With fewer than two hosts there is nowhere else to go, so the bridge's own client is
        // left in place.
        if (bridge == null || hosts.length < 2) return;
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Calling super first keeps the bridge's own error handling.
                super.onReceivedError(view, request, error);
                // Errors on images, scripts and other subresources never trigger a switch.
                if (request == null || !request.isForMainFrame()) return;
                if (switches >= TRIES_PER_HOST * hosts.length) return;
                String next = nextHost(hosts, currentHost(view.getUrl()));
                if (next == null) return;
                switches++;
                // Always loads https and the /app path, whatever scheme or path failed.
                view.loadUrl("https://" + next + "/app");
            }
        });
    }

    /** The allowNavigation list from the Capacitor config is the host list. */
    private String[] hostsFromConfig() {
        try {
            String[] hosts = bridge.getConfig().getAllowNavigation();
            return hosts == null ? new String[0] : hosts;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * A null or unparsable URL, or one without a host, gives an empty string.
     */
    static String currentHost(String url) {
        if (url == null) url = "";
        try {
            String h = Uri.parse(url).getHost();
            return h == null ? "" : h;
        } catch (Exception e) {
            return "";
        }
    }

    /** Wraps round the list; an address not on the list starts again at the first. */
    static String nextHost(String[] hosts, String failed) {
        if (hosts == null || hosts.length == 0) return null;
        int at = -1;
        for (int i = 0; i < hosts.length; i++) {
            if (hosts[i] != null && hosts[i].equalsIgnoreCase(failed)) { at = i; break; }
        }
        return hosts[(at + 1) % hosts.length];
    }

    private void catchDownloads() {
        try {
            if (bridge == null || bridge.getWebView() == null) return;
            bridge.getWebView().setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    try {
                        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                        // The name is the text after the last slash, including any query string. A
                        // URL ending in a slash gives an empty name, which triggers the fallback.
                        String name = url.substring(url.lastIndexOf('/') + 1);
                        if (name.isEmpty()) name = "mahendra-attendance.apk";
                        req.setTitle(name);
                        req.setDescription("Mahendra Attendance");
                        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        if (dm != null) dm.enqueue(req);
                    } catch (Exception ignore) {
                        // a failed handoff must never crash the app
                    }
                }
            });
        } catch (Exception ignore) {
            // never let download wiring take the app down
        }
    }
}
