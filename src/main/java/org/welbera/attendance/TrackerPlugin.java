/*
 * Capacitor plugin that drives TrackerService from JavaScript through intents and reads the
 * service's "mahendra_tracker" preferences. start passes token, server, mode, hours and every as
 * intent extras. stop sends a "do"="stop" intent and clears the "on" flag itself. saved and status
 * only read the preferences and TrackerService's static helpers and start nothing.
 */
package org.welbera.attendance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

/**
 * The JavaScript side of the headless tracker: starts and stops
 * TrackerService and reports its saved settings and state.
 */
@CapacitorPlugin(name = "Tracker")
public class TrackerPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        String token = call.getString("token", "");
        String server = call.getString("server", "");
        // Both values are required; an empty or missing one rejects before any intent is sent.
        if (token == null || token.isEmpty() || server == null || server.isEmpty()) {
            call.reject("The tracker needs this phone's key and the office address.");
            return;
        }
        Intent i = new Intent(getContext(), TrackerService.class);
        i.putExtra("token", token);
        // Trailing slashes are stripped, so "host//" becomes "host".
        i.putExtra("server", server.replaceAll("/+$", ""));
        i.putExtra("mode", call.getString("mode", "trip"));
        // hours travels as a long extra and every as an int; their defaults are 8 and 60.
        i.putExtra("hours", call.getInt("hours", 8).longValue());
        i.putExtra("every", call.getInt("every", 60).intValue());
        // From API 26 the service has to be started through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(i);
        else getContext().startService(i);
        JSObject out = new JSObject();
        out.put("started", true);
        call.resolve(out);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent i = new Intent(getContext(), TrackerService.class);
        i.putExtra("do", "stop");
        try { getContext().startService(i); } catch (Exception ignore) {
            // the flag below is still cleared
        }
        // Clear the saved "on" flag here too, whether or not the stop
        // intent reached the service.
        getContext().getSharedPreferences("mahendra_tracker", Context.MODE_PRIVATE)
                .edit().putBoolean("on", false).apply();
        JSObject out = new JSObject();
        out.put("stopped", true);
        call.resolve(out);
    }

    /**
     * The last credentials handed to the tracker: the saved token and
     * the server address as resolved by TrackerService.home().
     */
    @PluginMethod
    public void saved(PluginCall call) {
        SharedPreferences prefs = getContext()
                .getSharedPreferences("mahendra_tracker", Context.MODE_PRIVATE);
        JSObject out = new JSObject();
        out.put("token", prefs.getString("token", ""));
        // The stored server is passed through TrackerService.home() rather than returned raw.
        out.put("server", TrackerService.home(prefs.getString("server", "")));
        call.resolve(out);
    }

    @PluginMethod
    public void status(PluginCall call) {
        SharedPreferences prefs = getContext()
                .getSharedPreferences("mahendra_tracker", Context.MODE_PRIVATE);
        JSObject out = new JSObject();
        // running is whatever TrackerService.shouldBeRunning reports.
        out.put("running", TrackerService.shouldBeRunning(getContext()));
        // until is 0 when it was never saved.
        out.put("until", prefs.getLong("until", 0));
        // number of readings still waiting in the queue
        int waiting = 0;
        // The queue is stored as a JSON array string. A missing queue reads as "[]", and malformed
        // text leaves waiting at 0.
        try { waiting = new JSONArray(prefs.getString("queue", "[]")).length(); }
        catch (Exception ignore) { }
        out.put("waiting", waiting);
        call.resolve(out);
    }
}
