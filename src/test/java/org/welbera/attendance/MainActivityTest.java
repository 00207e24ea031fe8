/*
 * Opens MainActivity through Page and checks what its setup leaves behind: the plugins registered
 * on the bridge, the first address loaded in the WebView, how main-frame load errors move between
 * addresses, and how the download listener hands files to DownloadManager. The error and download
 * tests call the WebViewClient and DownloadListener recorded by the WebView shadow directly, using
 * hand-made request and error objects.
 */
package org.welbera.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithTheFivePluginsAndLoadsTheOffice() {
        Page page = Page.open();
        // Each plugin is looked up on the bridge by the name given in its CapacitorPlugin
        // annotation.
        for (String plugin : new String[] {"DeviceHealth", "LocationFix", "Tracker", "Updater", "LivePhoto"}) {
            assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin));
        }
        assertEquals("https://tracker.acme.example/app", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void aDeadAddressStepsToTheNextWrapsRoundAndStopsAtTheCap() {
        Page page = Page.open();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        client.onReceivedError(page.webView, load(false), failure());
        assertEquals("a subresource never switches", "https://tracker.acme.example/app",
            shadowOf(page.webView).getLastLoadedUrl());
        // Each main-frame failure moves to the other address, so the first four loads alternate.
        // The fifth failure leaves the first address as the last one loaded, which shows the
        // switching stops after four steps.
        String[] expected = {"https://tracker-b.acme.example/app", "https://tracker.acme.example/app",
            "https://tracker-b.acme.example/app", "https://tracker.acme.example/app",
            "https://tracker.acme.example/app"};
        for (String url : expected) {
            client.onReceivedError(page.webView, load(true), failure());
            assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
        }
    }

    @Test
    public void downloadsAreQueuedIntoDownloadsUnderTheirNameOrTheFallback() {
        Page page = Page.open();
        DownloadManager dm = (DownloadManager) page.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A URL ending in a file name gives that name both as the title and as the last segment of
        // the destination.
        shadowOf(page.webView).getDownloadListener().onDownloadStart(
            "https://tracker.acme.example/files/report.pdf", "ua", "", "application/pdf", 10);
        // A URL ending in a slash has no file name, so the fallback name is used as the title.
        shadowOf(page.webView).getDownloadListener().onDownloadStart(
            "https://tracker.acme.example/files/", "ua", "", "application/pdf", 10);
        ShadowDownloadManager downloads = shadowOf(dm);
        assertEquals(2, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest first = shadowOf(downloads.getRequest(0));
        assertEquals("report.pdf", first.getTitle());
        assertEquals("report.pdf", first.getDestination().getLastPathSegment());
        // The second-to-last path segment is the destination's folder, which must be the Download
        // directory.
        assertEquals("Download", first.getDestination().getPathSegments().get(first.getDestination().getPathSegments().size() - 2));
        assertEquals("mahendra-attendance.apk", shadowOf(downloads.getRequest(1)).getTitle());
    }

    /**
     * A minimal request in which only the main-frame flag varies; that flag decides whether an
     * error switches the address.
     */
    private static WebResourceRequest load(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://tracker.acme.example/app"); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError failure() {
        return new WebResourceError() {
            // Reports a host-lookup failure, the kind of error an address that does not resolve
            // gives.
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
