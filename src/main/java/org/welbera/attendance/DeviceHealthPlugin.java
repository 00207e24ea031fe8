/*
 * Capacitor plugin through which the page asks whether the phone exempts this app from battery
 * optimisation, the same fact that the tracker's pings report as battery_exempt. check only reads
 * TrackerService.batteryExempt and starts nothing.
 */
package org.welbera.attendance;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Tells the page whether the phone may put the tracker to sleep.
 */
@CapacitorPlugin(name = "DeviceHealth")
public class DeviceHealthPlugin extends Plugin {

    @PluginMethod
    public void check(PluginCall call) {
        JSObject out = new JSObject();
        out.put("batteryExempt", TrackerService.batteryExempt(getContext()));
        call.resolve(out);
    }
}
