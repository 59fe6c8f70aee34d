/*
 * Robolectric tests that drive NexusWorldActivity through its tabs, toggles, globe and pairing
 * states, and check the text each step leaves on screen. feeds writes a fresh temporary directory
 * of JSON feed files and a small PNG, and tests hand its path to Stubs.start with "--feeds",
 * closing the Stubs through try-with-resources when the block ends. open builds the activity in
 * English and settles pending work. tab and shows then find views by their exact visible text, so
 * every assertion depends on the label strings the activity renders.
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AndroidKeyStoreStub;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class NexusWorldActivityTest {
    /** Feeds for the stand-ins: two quakes (one at 0°N 20°E, in front of the globe), four posts of which one shows, a water level. */
    static File feeds(boolean water) throws Exception {
        // Each call makes its own directory, so a test can delete a file from it (as
        // refreshTogglesAndClose does with water.json) without touching other tests.
        File dir = Files.createTempDirectory("feeds").toFile();
        Files.writeString(new File(dir, "quakes.geojson").toPath(), "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"properties\":{\"place\":\"Test Ridge\",\"mag\":5.1,\"url\":\"https://earthquake.usgs.gov/earthquakes/eventpage/t1\"},\"geometry\":{\"coordinates\":[20,0,10]}},"
            + "{\"properties\":{\"place\":\"Far Basin\",\"mag\":3.0,\"url\":\"https://earthquake.usgs.gov/earthquakes/eventpage/t2\"},\"geometry\":{\"coordinates\":[100,40,5]}}]}");
        // The same image attachment is reused. Posts 2, 3 and 4 each differ from post 1 in one
        // field (sensitive true, spoiler text "cw", a video attachment), and the Social tab test
        // expects exactly one preview.
        String image = "{\"type\":\"image\",\"preview_url\":\"https://files.mastodon.social/p1.png\",\"description\":\"Canal\"}";
        Files.writeString(new File(dir, "tag-Amsterdam.json").toPath(), "["
            + "{\"url\":\"https://mastodon.social/@a/1\",\"created_at\":\"2026-12-16T10:00:00Z\",\"sensitive\":false,\"spoiler_text\":\"\",\"media_attachments\":[" + image + "]},"
            + "{\"url\":\"https://mastodon.social/@a/2\",\"sensitive\":true,\"spoiler_text\":\"\",\"media_attachments\":[" + image + "]},"
            + "{\"url\":\"https://mastodon.social/@a/3\",\"sensitive\":false,\"spoiler_text\":\"cw\",\"media_attachments\":[" + image + "]},"
            + "{\"url\":\"https://mastodon.social/@a/4\",\"sensitive\":false,\"spoiler_text\":\"\",\"media_attachments\":[{\"type\":\"video\",\"preview_url\":\"https://files.mastodon.social/p1.png\"}]}]");
        // Leaving out water.json makes the first block of
        // loadsTheThreeFeedsAndAFailingOneShowsItsOwnStatus expect "NOAA unavailable" while the
        // other feeds still load.
        if (water) Files.writeString(new File(dir, "water.json").toPath(), "{\"data\":[{\"t\":\"2026-12-16 10:00\",\"v\":\"1.234\"}]}");
        new File(dir, "images").mkdirs();
        // A 4×4 PNG is stored under images/p1.png, the file name used in every preview_url, so the
        // social tab has real image bytes to show; the test then checks the ImageView got a
        // drawable.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "images/p1.png"));
        return dir;
    }

    static NexusWorldActivity open() throws Exception {
        // The assertions match English labels, so the intent carries language "en".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NexusWorldActivity.class).putExtra("language", "en");
        NexusWorldActivity activity = Robolectric.buildActivity(NexusWorldActivity.class, intent).setup().get();
        WebShellTest.settle();
        return activity;
    }

    /**
     * Clicks the view whose text is label; a missing label makes text return null and the click
     * throws, failing the test at that step.
     */
    static void tab(NexusWorldActivity activity, String label) { WebShellTest.text(activity, label).performClick(); }

    /**
     * True when a view with exactly this text exists anywhere in the activity.
     */
    static boolean shows(NexusWorldActivity activity, String text) { return WebShellTest.text(activity, text) != null; }

    @Test
    public void loadsTheThreeFeedsAndAFailingOneShowsItsOwnStatus() throws Exception {
        // First run without water.json: the quake and social feeds load while the water feed fails
        // on its own.
        try (Stubs stubs = Stubs.start("--feeds", feeds(false).getPath())) {
            NexusWorldActivity activity = open();
            tab(activity, "◈ Sensors");
            assertTrue(shows(activity, "2 recorded events"));
            assertTrue(shows(activity, "NOAA unavailable"));
            tab(activity, "● Social");
            assertTrue(shows(activity, "1 public photo previews"));
            WebShellTest.settle();
            // Takes the first ImageView under the decor view, which here is the single social
            // preview.
            ImageView preview = MainActivityTest.find(activity.getWindow().getDecorView(), ImageView.class);
            assertNotNull("the preview image arrived", preview.getDrawable());
        }
        // Second run with water.json and a fresh activity, so the reading replaces the unavailable
        // status.
        try (Stubs stubs = Stubs.start("--feeds", feeds(true).getPath())) {
            NexusWorldActivity activity = open();
            tab(activity, "◈ Sensors");
            assertTrue(shows(activity, "NOAA San Francisco: 1.234 m · 2026-12-16 10:00"));
        }
    }

    @Test
    public void everyTabRendersAndNewsAndReportsArePublicOnlyWithoutHive() throws Exception {
        NexusWorldActivity activity = open();
        // Each pair is a tab label and a heading that must appear after clicking it; the assertion
        // message is the heading, so a failure names the missing one.
        String[][] tabs = {{"◎ World", "HIVE World Intelligence"}, {"◉ News", "◉ HIVE DATA-FIRST NEWSROOM"}, {"◈ Sensors", "World sensors"},
            {"◉ Alert checks", "SENSOR → PUBLIC SOURCE CORRELATION"}, {"● Social", "Social photo signals"}, {"◇ Knowledge", "HIVE WORLD KNOWLEDGE ATLAS"},
            {"⌘ HIVE", "HIVE NEXUS / AUTHENTICATED READ-ONLY"}, {"⚙ Manage", "TOTAL MANAGEMENT CENTER"}};
        for (String[] pair : tabs) {
            tab(activity, pair[0]);
            assertTrue(pair[1], shows(activity, pair[1]));
            // This test never pairs, so the News and Alert checks tabs must also show the pairing
            // prompt.
            if (pair[0].equals("◉ News") || pair[0].equals("◉ Alert checks")) assertTrue(shows(activity, "○ Pair this device using HIVE Creator"));
        }
    }

    @Test
    public void globeRotatesOnDragAndATappedPinOpensItsSource() throws Exception {
        try (Stubs stubs = Stubs.start("--feeds", feeds(true).getPath())) {
            NexusWorldActivity activity = open();
            // The globe is found by its class simple name "Globe", so the test needs no access to
            // that type.
            View globe = globe(activity.getWindow().getDecorView());
            float cx = globe.getWidth() / 2f, cy = globe.getHeight() / 2f;
            // A tap at the centre, with no move between down and up, is expected to hit the front
            // quake and open its dialog titled "Test Ridge".
            touch(globe, MotionEvent.ACTION_DOWN, cx, cy);
            touch(globe, MotionEvent.ACTION_UP, cx, cy);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Test Ridge", shadowOf(dialog).getTitle().toString());
            // The positive button is expected to start an ACTION_VIEW intent carrying the quake's
            // url from the feed.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            WebShellTest.idle();
            Intent source = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, source.getAction());
            assertEquals("https://earthquake.usgs.gov/earthquakes/eventpage/t1", source.getDataString());
            // Reset so that the final getLatestAlertDialog returns null unless the second tap
            // opens a new dialog.
            ShadowAlertDialog.reset();
            touch(globe, MotionEvent.ACTION_DOWN, cx, cy);
            // A 200 px drag to the right between down and up rotates the globe, so the second tap
            // at the same centre point is expected to find no pin there.
            touch(globe, MotionEvent.ACTION_MOVE, cx + 200, cy);
            touch(globe, MotionEvent.ACTION_UP, cx + 200, cy);
            touch(globe, MotionEvent.ACTION_DOWN, cx, cy);
            touch(globe, MotionEvent.ACTION_UP, cx, cy);
            assertNull("turned away", ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void refreshTogglesAndClose() throws Exception {
        // The directory is kept so water.json can be deleted from it before the refresh.
        File dir = feeds(true);
        try (Stubs stubs = Stubs.start("--feeds", dir.getPath())) {
            NexusWorldActivity activity = open();
            // Toggle buttons change their own text on click: "◈ Sensors on" becomes "◈ Sensors
            // off" and "● Social ON" becomes "○ Social OFF".
            assertTrue(shows(activity, "◈ Sensors on"));
            tab(activity, "◈ Sensors on");
            assertTrue(shows(activity, "◈ Sensors off"));
            tab(activity, "● Social ON");
            assertTrue(shows(activity, "○ Social OFF"));
            // Deleting water.json before Refresh makes the reload fail for water, so the Sensors
            // tab must fall back to "NOAA unavailable".
            Files.delete(new File(dir, "water.json").toPath());
            tab(activity, "↻ Refresh");
            WebShellTest.settle();
            tab(activity, "◈ Sensors");
            assertTrue(shows(activity, "NOAA unavailable"));
            // The "✕" button finishes the activity.
            WebShellTest.text(activity, "✕").performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void hiveSummaryNeedsAPairingAndStopsAtTheGatewaysCaPin() throws Exception {
        // Opened before any secret is saved, so it shows the pairing prompt.
        NexusWorldActivity unpaired = open();
        assertTrue(shows(unpaired, "○ Pair this device using HIVE Creator"));
        // The keystore stub is installed before SecretStore is used; the save below depends on it.
        AndroidKeyStoreStub.install();
        Context context = RuntimeEnvironment.getApplication();
        new SecretStore(context).save("a".repeat(43));
        // Points the pairing at a local https endpoint. This test starts no Stubs; the paired
        // activity is expected to show the gateway as unavailable and drop the pairing prompt.
        context.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE).edit().putString("endpoint", "https://127.0.0.1:8943").apply();
        NexusWorldActivity paired = open();
        assertTrue(shows(paired, "○ Gateway unavailable; public sources still work"));
        assertFalse(shows(paired, "○ Pair this device using HIVE Creator"));
    }

    @Test
    @Config(shadows = GatewayPin.class)
    public void thePairedGatewaysReadingsClustersAndPhotosShowAndItsRefusalsAreNamed() throws Exception {
        // The summary holds one reading, one cluster and one social photo tied to that cluster's
        // city and topic.
        File summary = File.createTempFile("nexus", ".json");
        Files.writeString(summary.toPath(), "{\"schema\":\"hive.nexus.mobile/v1\",\"collectedAt\":\"2026-12-16T10:00:00Z\","
            + "\"readings\":[{\"title\":\"IJmuiden\",\"value\":1.2,\"unit\":\"m\",\"category\":\"water_level\",\"lat\":52.46,\"lon\":4.6,\"source\":\"rws\",\"measuredAt\":\"10:00\",\"status\":\"ok\"}],"
            + "\"clusters\":[{\"city\":\"Utrecht\",\"topic\":\"storm\",\"lat\":52.09,\"lon\":5.12,\"authors\":4}],"
            + "\"socialPhotos\":[{\"preview\":\"https://files.mastodon.social/p1.png\",\"url\":\"https://mastodon.social/@b/9\",\"alt\":\"Flooded street\",\"at\":\"10:05\",\"city\":\"Utrecht\",\"topic\":\"storm\"}]}");
        // The --fail rule answers the summary path with 403 scope_missing, with 1 as its last
        // field; the first open shows the missing-permission status and the later recheck
        // succeeds, as the assertions expect.
        try (Stubs stubs = HiveCreatorActivityTest.gateway("--feeds", feeds(true).getPath(), "--nexus", summary.getPath(), "--fail", "/v1/mobile/nexus/summary:403:scope_missing:1")) {
            HiveCreatorActivityTest.paired();
            NexusWorldActivity activity = open();
            assertTrue(shows(activity, "○ Missing desktop:read permission"));
            tab(activity, "⚙ Manage");
            tab(activity, "Recheck secure connection");
            WebShellTest.settle();
            assertTrue(shows(activity, "● HIVE-MIND beveiligd verbonden · 2026-12-16T10:00:00Z"));
            tab(activity, "◈ Sensors");
            assertTrue(shows(activity, "IJmuiden · 1.2 m"));
            tab(activity, "● Social");
            // Clicking the Utrecht cluster row (4 authors, shown as "4 accounts") is expected to
            // reveal its photo by its alt text.
            tab(activity, "● Utrecht #storm · 4 accounts");
            assertTrue(shows(activity, "Flooded street"));
            // Revokes the pairing through the gateway's revoke endpoint using the stored secret,
            // so the next recheck must report the pairing as expired.
            new HiveHttp(activity, HiveCreatorActivityTest.GATEWAY, new SecretStore(activity).read()).request("POST", "/v1/mobile/revoke", new org.json.JSONObject(), null);
            tab(activity, "⚙ Manage");
            tab(activity, "Recheck secure connection");
            WebShellTest.settle();
            assertTrue(shows(activity, "○ Pairing expired, pair again"));
        }
    }

    /**
     * Builds a single-pointer event whose down and event time are the current uptime, with
     * metaState 0, and sends it straight to the view instead of through the window.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static View globe(View view) { return MainActivityTest.find(view, candidate -> candidate.getClass().getSimpleName().equals("Globe")); }
}
