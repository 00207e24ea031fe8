/*
 * Exercises LivePhoto through Page in three areas: the refusals of watchStart, the way a running
 * watch keeps its best fix as readings arrive and main-looper time passes, and countFaces on a
 * drawn PNG. Rejections are read from the bridge's error object, taking its code when there is one
 * and its message otherwise. The face test draws two skin-coloured rectangles on a blue ground and
 * expects each one to come back as an exact box, in drawing order.
 */
package org.welbera.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** LivePhoto's location watch and its on-device face count. */
@RunWith(RobolectricTestRunner.class)
public class LivePhotoPluginTest {

    private Page page;

    @Before
    public void open() {
        page = Page.open();
        page.allowLocation();
    }

    private String rejection(JSONObject reply) throws Exception {
        // The code is preferred because watchStart rejects with short codes, while countFaces
        // rejects with a sentence that arrives only as the message.
        assertFalse(reply.getBoolean("success"));
        JSONObject error = reply.getJSONObject("error");
        return error.has("code") ? error.getString("code") : error.getString("message");
    }

    @Test
    public void watchStartRefusesWithoutPreciseLocationOrGps() throws Exception {
        // GPS stays off for the second call too, so the answers show that a denied precise
        // permission is reported ahead of gps_off.
        shadowOf(Page.locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("gps_off", rejection(page.call("LivePhoto", "watchStart", "{}")));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("location", rejection(page.call("LivePhoto", "watchStart", "{}")));
    }

    @Test
    public void theWatchKeepsTheBestFixUntilItStops() throws Exception {
        assertTrue(page.call("LivePhoto", "watchStart", "{}").getBoolean("success"));
        // The first reading, at 15 m, is held. After 1.5 s of looper time a 30 m reading loses to
        // it, and ageMs counts from the held reading, giving 1500.
        page.fix(Page.reading(LocationManager.GPS_PROVIDER, 28.1, 77.1, 15));
        page.pass(Duration.ofMillis(1500));
        page.fix(Page.reading(LocationManager.GPS_PROVIDER, 28.2, 77.2, 30));
        JSONObject latest = page.call("LivePhoto", "latest", "{}").getJSONObject("data");
        assertEquals("neither 2 s newer nor more accurate", 28.1, latest.getDouble("lat"), 1e-9);
        assertEquals(1500, latest.getLong("ageMs"));
        assertFalse(latest.getBoolean("mock"));

        // Another 2.5 s later the held reading is 4 s old. A 50 m reading that is 4 s newer
        // therefore replaces it despite its worse accuracy, and its mock flag is carried into
        // latest.
        page.pass(Duration.ofMillis(2500));
        Location mock = Page.reading(LocationManager.GPS_PROVIDER, 28.3, 77.3, 50);
        mock.setMock(true);
        page.fix(mock);
        latest = page.call("LivePhoto", "latest", "{}").getJSONObject("data");
        assertEquals("a clearly newer fix wins", 28.3, latest.getDouble("lat"), 1e-9);
        assertTrue(latest.getBoolean("mock"));

        // A network reading at 8 m beats the held 50 m one straight away, so the watch takes
        // readings from either provider.
        page.fix(Page.reading(LocationManager.NETWORK_PROVIDER, 28.4, 77.4, 8));
        assertEquals("a more accurate fix wins", 28.4,
            page.call("LivePhoto", "latest", "{}").getJSONObject("data").getDouble("lat"), 1e-9);

        // Stopping the watch discards the held reading, so has turns false.
        page.call("LivePhoto", "watchStop", "{}");
        assertFalse(page.call("LivePhoto", "latest", "{}").getJSONObject("data").getBoolean("has"));
    }

    @Test
    public void countFacesBoxesEachFaceInThePhoto() throws Exception {
        // A 200 by 100 image with rectangles at (20,10) sized 40 by 50 and at (120,30) sized 30 by
        // 40, which countFaces must return as its two boxes.
        BufferedImage photo = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = photo.createGraphics();
        g.setColor(new Color(40, 60, 200));
        g.fillRect(0, 0, 200, 100);
        g.setColor(new Color(224, 172, 140));
        g.fillRect(20, 10, 40, 50);
        g.fillRect(120, 30, 30, 40);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(photo, "png", png);

        // The PNG is sent as Base64 in the image option. The width and height returned must be
        // those of the decoded photo, and the model string must match exactly.
        JSONObject counted = page.call("LivePhoto", "countFaces",
            "{\"image\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}").getJSONObject("data");
        assertEquals(200, counted.getInt("width"));
        assertEquals(100, counted.getInt("height"));
        assertEquals("mlkit-face-accurate-0.02", counted.getString("model"));
        JSONArray faces = counted.getJSONArray("faces");
        assertEquals(2, faces.length());
        assertEquals("{\"x\":20,\"y\":10,\"w\":40,\"h\":50}", faces.getJSONObject(0).toString());
        assertEquals("{\"x\":120,\"y\":30,\"w\":30,\"h\":40}", faces.getJSONObject(1).toString());
    }

    @Test
    public void countFacesRejectsAMissingOrUnreadablePhoto() throws Exception {
        // As a phone's BitmapFactory does, bytes that are no image decode to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // An empty image string fails before any decoding, with a message of its own.
        assertEquals("No photo to count.", rejection(page.call("LivePhoto", "countFaces", "{\"image\":\"\"}")));
        // This is valid Base64, but its bytes decode to no bitmap, which the plugin reports as
        // unreadable.
        assertEquals("The photo could not be read for counting.", rejection(page.call("LivePhoto", "countFaces",
            "{\"image\":\"" + Base64.getEncoder().encodeToString("not a photo".getBytes()) + "\"}")));
    }
}
