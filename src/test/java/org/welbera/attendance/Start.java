package org.welbera.attendance;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, where Robolectric is the phone: launches MainActivity and plays the host for
 * each line on standard input (README: bash build/start.sh):
 *   {"pluginId":..,"methodName":..,"options":{..}}  posted through androidBridge as the page posts it
 *   fix gps|network LAT LNG ACCURACY                the phone's location provider reports a reading
 *   wait SECONDS                                    that much time passes and background work runs
 * and prints each reply of the bridge to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Page page = Page.open();
        page.allowLocation();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (line.trim().startsWith("{")) {
                JSONObject m = new JSONObject(line);
                JSONObject options = m.optJSONObject("options");
                JSONObject reply = page.call(m.getString("pluginId"), m.getString("methodName"),
                    options == null ? "{}" : options.toString());
                if (reply != null) System.out.println(reply);
            } else if ("fix".equals(w[0]) && w.length == 5) {
                page.fix(Page.reading(w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), Float.parseFloat(w[4])));
            } else if ("wait".equals(w[0]) && w.length == 2) {
                for (int s = 0; s < Integer.parseInt(w[1]); s++) {
                    page.pass(Duration.ofSeconds(1));
                    Thread.sleep(100);
                    print(page);
                }
            } else if (!line.isBlank()) {
                System.out.println("? a JSON call, fix gps|network LAT LNG ACCURACY, or wait SECONDS");
            }
            print(page);
        }
    }

    private static void print(Page page) throws Exception {
        JSONObject reply = page.reply();
        if (reply != null) System.out.println(reply);
    }
}
