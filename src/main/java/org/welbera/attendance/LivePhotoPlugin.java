/*
 * Capacitor plugin that exposes a location watch and an on-device face counter to JavaScript.
 * watchStart registers one shared listener on GPS and, when enabled, the network provider. Every
 * reading passes through keep(), which holds a single best fix under the object's lock. latest()
 * reads that fix, and watchStop() unregisters the listener and clears it, so the expected order is
 * watchStart, any number of latest calls, then watchStop. countFaces is independent: it decodes a
 * base64 image, runs a fresh ML Kit detector and returns face boxes in bitmap pixels.
 */
package org.welbera.attendance;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

/**
 * Two native helpers for the attendance photo.
 *
 * 1) LOCATION WATCH - keeps one GPS (and, if on, network) listener
 *    running while the camera is open, and hands back the best fix
 *    already in hand on request.
 *
 * 2) FACE COUNT ON-DEVICE - runs Google ML Kit face detection on a
 *    base64 photo and returns the face boxes.
 */
@CapacitorPlugin(name = "LivePhoto")
public class LivePhotoPlugin extends Plugin {

    /**
     * Set by watchStart and reused by watchStop to unregister; it stays null until the first
     * start.
     */
    private LocationManager lm;
    /**
     * Guarded by this. It is written from the main looper via keep() and read by latest().
     */
    private Location best;

    /**
     * A single listener instance lets one removeUpdates call drop both the GPS and the network
     * registration.
     */
    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location l) { keep(l); }
        @Override public void onProviderEnabled(String p) { }
        @Override public void onProviderDisabled(String p) { }
        @Override public void onStatusChanged(String p, int s, Bundle b) { }
    };

    /** Keep the best single fix seen: a clearly newer one, or a more accurate one. */
    private synchronized void keep(Location l) {
        // getLastKnownLocation can return null, for example when no GPS fix has been cached.
        if (l == null) return;
        // Example: best taken at 10.0 s with 15 m. A 30 m reading at 11.5 s is ignored because it
        // is neither 2 s newer nor more accurate. The same reading at 12.5 s replaces best
        // whatever its accuracy. An 8 m reading at 11.0 s also replaces it.
        if (best == null
            || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos() + 2_000_000_000L
            || (l.hasAccuracy() && best.hasAccuracy() && l.getAccuracy() < best.getAccuracy())) {
            best = l;
        }
    }

    /**
     * Only the fine permission counts; coarse alone leads to the "location" rejection.
     */
    private boolean fineGranted() {
        return ContextCompat.checkSelfPermission(getContext(),
            android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // ── Location watch ────────────────────────────────────────────────

    @PluginMethod
    public void watchStart(PluginCall call) {
        // Refuse up front when precise location is not granted or GPS
        // is off, before anything is recorded.
        if (!fineGranted()) {
            call.reject("Precise location is needed to mark attendance.", "location");
            return;
        }
        lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            call.reject("Please turn on location (GPS) to continue.", "gps_off");
            return;
        }
        try {
            // Seeds best with the cached GPS fix, which may be old; its age shows in latest()'s
            // ageMs.
            keep(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            // Asks for a GPS reading every 1000 ms with no minimum distance, delivered on the main
            // looper.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper());
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Cell/Wifi readings bridge the time before GPS settles.
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 0f, listener, Looper.getMainLooper());
            }
            call.resolve();
        } catch (SecurityException e) {
            call.reject("Precise location is needed to mark attendance.", "location");
        }
    }

    @PluginMethod
    public void latest(PluginCall call) {
        Location l;
        // The reference is copied under the lock and the reply is built outside it.
        synchronized (this) { l = best; }
        JSObject out = new JSObject();
        if (l == null) {
            out.put("has", false);
            call.resolve(out);
            return;
        }
        // Both sides use the monotonic elapsed-realtime clock, so wall-clock changes do not skew
        // the age. Example: now 50,000,000,000 ns and fix 47,500,000,000 ns gives 2500 ms.
        long ageMs = (SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos()) / 1_000_000L;
        // isMock exists from API 31; older phones use the earlier mock flag.
        boolean mock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? l.isMock() : l.isFromMockProvider();
        out.put("has", true);
        out.put("lat", l.getLatitude());
        out.put("lng", l.getLongitude());
        // 9999.0 stands in when the fix carries no accuracy radius.
        out.put("accuracy", l.hasAccuracy() ? l.getAccuracy() : 9999.0);
        out.put("ageMs", ageMs);
        // time is the fix's wall-clock timestamp, unlike ageMs, which comes from elapsed realtime.
        out.put("time", l.getTime());
        out.put("mock", mock);
        out.put("provider", l.getProvider());
        call.resolve(out);
    }

    @PluginMethod
    public void watchStop(PluginCall call) {
        // Stop listening and forget the fix, so a later watch never
        // inherits it.
        try { if (lm != null) lm.removeUpdates(listener); } catch (Exception ignore) { }
        synchronized (this) { best = null; }
        call.resolve();
    }

    // ── On-device face count ──────────────────────────────────────────

    @PluginMethod
    public void countFaces(PluginCall call) {
        String b64 = call.getString("image", "");
        if (b64 == null || b64.isEmpty()) {
            call.reject("No photo to count.");
            return;
        }
        final Bitmap src;
        try {
            // A malformed base64 string makes decode throw, which is caught below.
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            src = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            call.reject("The photo could not be read for counting.");
            return;
        }
        // decodeByteArray returns null when the bytes are not an image it can read.
        if (src == null) {
            call.reject("The photo could not be read for counting.");
            return;
        }
        // Accurate mode; minFaceSize 0.02 so small faces far away still count.
        FaceDetectorOptions opts = new FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setMinFaceSize(0.02f)
            .build();
        // A new detector is built for each call and closed in both the success and failure
        // listeners.
        FaceDetector detector = FaceDetection.getClient(opts);
        // Rotation 0 means the bitmap is read as stored, so the boxes are in that orientation.
        InputImage img = InputImage.fromBitmap(src, 0);
        detector.process(img)
            .addOnSuccessListener(faces -> {
                JSObject out = new JSObject();
                // Echo the bitmap size the boxes are measured in.
                out.put("width", src.getWidth());
                out.put("height", src.getHeight());
                // The fixed label records the detector settings used above.
                out.put("model", "mlkit-face-accurate-0.02");
                JSArray arr = new JSArray();
                for (Face f : faces) {
                    Rect r = f.getBoundingBox();
                    JSObject fo = new JSObject();
                    fo.put("x", r.left);
                    fo.put("y", r.top);
                    fo.put("w", r.width());
                    fo.put("h", r.height());
                    arr.put(fo);
                }
                out.put("faces", arr);
                detector.close();
                call.resolve(out);
            })
            .addOnFailureListener(e -> {
                detector.close();
                call.reject("The students could not be counted in this photo.", "count_failed");
            });
    }
}
