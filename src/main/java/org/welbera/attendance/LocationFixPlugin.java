/*
 * Capacitor plugin whose freshFix always resolves, either with one newly taken location or with a
 * refusal object, and never rejects. It checks permission and location settings, registers one
 * listener on each enabled provider, and finishes either when a GPS reading meets the accuracy
 * wish or when a main-looper timer fires. Both paths run the same answer runnable, whose done flag
 * lets only the first one reply. better() ranks readings, while describe() and refused() build the
 * two reply shapes.
 */
package org.welbera.attendance;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Asks the phone where it is, RIGHT NOW, rather than reading a saved
 * location: only readings delivered after the request are used.
 */
@CapacitorPlugin(name = "LocationFix")
public class LocationFixPlugin extends Plugin {

    private LocationManager locations() {
        return (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From API 28 the phone's master location switch decides. Before that, either provider being
     * enabled counts as on.
     */
    private boolean locationOn() {
        LocationManager lm = locations();
        if (lm == null) return false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return lm.isLocationEnabled();
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing manager or an exception both count as off.
     */
    private boolean providerOn(String provider) {
        LocationManager lm = locations();
        if (lm == null) return false;
        try { return lm.isProviderEnabled(provider); }
        catch (Exception e) { return false; }
    }

    /**
     * A single FRESH fix, or an honest refusal. Resolves immediately for
     * the refusals (no permission, no location) and otherwise waits - up
     * to timeoutMs - for a reading at least as good as the caller asked
     * for, returning the best reading seen when the time runs out.
     *
     * Only the GPS provider may end the wait early on wantAccuracy.
     */
    @PluginMethod
    public void freshFix(PluginCall call) {
        // Having only coarse permission is reported apart from having none, as "approximate_only".
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            call.resolve(refused(granted(Manifest.permission.ACCESS_COARSE_LOCATION)
                ? "approximate_only" : "permission"));
            return;
        }
        LocationManager lm = locations();
        if (lm == null) { call.resolve(refused("unavailable")); return; }
        if (!locationOn()) { call.resolve(refused("location_off")); return; }

        // Clamped to 2000..60000 ms. Example: 500 becomes 2000, 90000 becomes 60000, and a missing
        // value gives 12000.
        final int timeoutMs = Math.max(2000, Math.min(60000, call.getInt("timeoutMs", 12000)));
        // Accuracy radius in metres; it defaults to 25.
        final float wantAccuracy = (float) call.getDouble("wantAccuracy", 25.0).doubleValue();
        // Wall-clock time, because it is compared with Location.getTime below.
        final long started = System.currentTimeMillis();

        // One-element arrays let the anonymous classes share mutable state through final captures.
        // The listener and the timer both run on the main looper, so they never overlap.
        final Location[] best = new Location[1];
        final boolean[] done = new boolean[1];
        // ears is filled in after answer is built; answer reads it only when it runs, and by then
        // the listener exists.
        final LocationListener[] ears = new LocationListener[1];
        final Runnable[] answer = { new Runnable() {
            @Override public void run() {
                // The first caller wins. When the timer fires after an early answer, it stops
                // here, so the call is never resolved twice.
                if (done[0]) return;
                done[0] = true;
                try { lm.removeUpdates(ears[0]); } catch (Exception e) { }
                // If no reading was accepted, best is null and describe() reports "no_fix".
                call.resolve(describe(best[0], System.currentTimeMillis() - started));
            }
        } };
        ears[0] = new LocationListener() {
            @Override public void onLocationChanged(Location l) {
                if (l == null || done[0]) return;
                // Trust only a reading taken after we asked (with a
                // little slack): a cached fix is what this call avoids.
                if (l.getTime() < started - 1500) return;
                if (better(l, best[0])) best[0] = l;
                Location b = best[0];
                // Only a GPS reading can satisfy the wish early.
                if (b != null && LocationManager.GPS_PROVIDER.equals(b.getProvider())
                    && b.hasAccuracy() && b.getAccuracy() <= wantAccuracy) {
                    answer[0].run();
                }
            }
            @Override public void onProviderEnabled(String p) { }
            @Override public void onProviderDisabled(String p) { }
            @Override public void onStatusChanged(String p, int s, Bundle e) { }
        };

        Looper main = Looper.getMainLooper();
        boolean wanted = false;
        try {
            // Listen on every enabled provider; network usually reports
            // first, GPS is preferred once it arrives.
            if (providerOn(LocationManager.GPS_PROVIDER)) {
                // Zero interval and zero distance ask for readings as fast as the provider gives
                // them.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, ears[0], main);
                wanted = true;
            }
            if (providerOn(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, ears[0], main);
                wanted = true;
            }
        } catch (SecurityException e) {
            call.resolve(refused("permission"));
            return;
        } catch (Exception e) {
            call.resolve(refused("unavailable"));
            return;
        }
        // Neither provider was enabled even though the master switch passed, so nothing would ever
        // report.
        if (!wanted) { call.resolve(refused("location_off")); return; }
        // The timer is always posted and never removed; after an early answer the done flag makes
        // it a no-op.
        new Handler(main).postDelayed(answer[0], timeoutMs);
    }

    private JSObject refused(String why) {
        JSObject out = new JSObject();
        out.put("ok", false);
        out.put("why", why);
        return out;
    }

    /**
     * A GPS fix always beats a non-GPS one. Among fixes of the same kind
     * the smaller radius wins; a candidate with no radius never replaces
     * the current one.
     */
    private static boolean better(Location candidate, Location current) {
        // Example: current is a network reading at 5 m and the candidate is GPS at 40 m, so the
        // candidate wins. For two GPS readings, 9 m beats 12 m.
        if (current == null) return true;
        boolean candGps = LocationManager.GPS_PROVIDER.equals(candidate.getProvider());
        boolean curGps = LocationManager.GPS_PROVIDER.equals(current.getProvider());
        if (candGps != curGps) return candGps;
        if (!candidate.hasAccuracy()) return false;
        if (!current.hasAccuracy()) return true;
        return candidate.getAccuracy() < current.getAccuracy();
    }

    /** True when a mock-location provider produced the reading. */
    private static boolean faked(Location l) {
        // An exception while reading the flag is reported as not mock.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return l.isMock();
            return l.isFromMockProvider();
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * waited is the elapsed wait in ms. ageMs is clamped at 0 in case the fix's clock runs ahead
     * of the phone's.
     */
    private JSObject describe(Location l, long waited) {
        JSObject out = new JSObject();
        out.put("waitedMs", waited);
        if (l == null) {
            out.put("ok", false);
            out.put("why", "no_fix");
        } else {
            out.put("ok", true);
            out.put("lat", l.getLatitude());
            out.put("lng", l.getLongitude());
            out.put("accuracy", l.hasAccuracy() ? l.getAccuracy() : 9999.0);
            out.put("src", l.getProvider() == null ? "" : l.getProvider());
            out.put("ageMs", Math.max(0, System.currentTimeMillis() - l.getTime()));
            out.put("mock", faked(l));
        }
        return out;
    }
}
