package org.welbera.attendance;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.mlkit.common.internal.MlKitInitProvider;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, shared by the tests and the start: launches MainActivity as a phone would, posts
 * the page's messages to the bridge's androidBridge interface and reads back the replies, and runs
 * the services that the app asks the phone to start.
 */
public class Page {

    public final MainActivity activity;
    public final WebView webView;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static boolean mlKitStarted;
    private String lastReply;
    private int callbackId;

    private Page(MainActivity activity) {
        this.activity = activity;
        this.webView = activity.getBridge().getWebView();
    }

    /** What Android does before the app starts: a WebView to use, ML Kit's init provider run. */
    public static Page open() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // ML Kit keeps its context for the life of the sandbox.
        if (!mlKitStarted) Robolectric.setupContentProvider(MlKitInitProvider.class, "org.welbera.attendance.mlkitinitprovider");
        mlKitStarted = true;
        return new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Calls a plugin method as the page does and answers its reply, or null when none came yet. */
    public JSONObject call(String pluginId, String method, String options) throws Exception {
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + (++callbackId) + "\",\"pluginId\":\""
            + pluginId + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return reply();
    }

    /** The bridge's newest reply to the page that was not handed out before, or null. */
    public JSONObject reply() throws Exception {
        idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js == null || js == lastReply || !js.startsWith("window.Capacitor.fromNative(")) return null;
        lastReply = js;
        return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
    }

    /** Lets the plugins' thread and the main thread run what waits, and starts the services asked for. */
    public void idle() {
        for (int round = 0; round < 10; round++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof HandlerThread && t.isAlive() && "CapacitorPlugins".equals(t.getName())) {
                    Looper looper = ((HandlerThread) t).getLooper();
                    if (looper != null) shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!startServices()) return;
        }
    }

    /** The user allowed location, precise and in the background, and it is switched on. */
    public void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowLocationManager lm = shadowOf(locations());
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    public static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A reading of that provider, taken now. */
    public static Location reading(String provider, double lat, double lng, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The phone's location provider reports a reading. */
    public void fix(Location reading) {
        shadowOf(locations()).simulateLocation(reading);
        idle();
    }

    /** Lets time pass on the phone's clock, and what falls due run. */
    public void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        idle();
    }

    /** Waits, up to five seconds, for background work (the tracker's sends) to make a condition true. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The phone starts each service that the app asked for and delivers its intent. */
    private boolean startServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean started = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; started = true) {
            startService(i);
        }
        services.entrySet().removeIf(e -> {
            if (!shadowOf(e.getValue().get()).isStoppedBySelf()) return false;
            e.getValue().destroy();
            return true;
        });
        return started;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent i) {
        ServiceController<? extends Service> sc = services.get(i.getComponent().getClassName());
        try {
            if (sc == null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                sc = Robolectric.buildService(type, i).create();
                services.put(i.getComponent().getClassName(), sc);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        sc.withIntent(i).startCommand(0, services.size());
    }

    /** The running service of that class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> sc = services.get(type.getName());
        return sc == null ? null : (T) sc.get();
    }
}
