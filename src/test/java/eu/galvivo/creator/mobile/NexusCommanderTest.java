/*
 * Drives NexusNativeActivity's Commander screens against the remote-device endpoints of a Stubs
 * server: the device list and selection, job details, running a command or fetching a file, and a
 * remote desktop session inside a WebView. remote() starts the server with two devices, a finished
 * shell.command result and a frames folder. The Studio PC is online and allowed with six
 * operations, and the Old laptop is paused with only shell.command. commander() signs in, opens
 * the computers screen, waits for the list and optionally taps a device. Tests then check what the
 * server recorded through jobs().
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Stubs;

/** The Commander's jobs through NexusNativeActivity against the site stand-in's remote endpoints. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp")
public class NexusCommanderTest {
    /**
     * Device ids used both in the server arguments and in the remote desktop checks.
     */
    static final String PC = "11111111-2222-3333-4444-555555555555", LAPTOP = "66666666-7777-8888-9999-000000000000";
    /**
     * The contents of the only frame file; the frame request must return these bytes Base64
     * encoded.
     */
    static final byte[] FRAME = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};

    @After
    public void runPendingFrames() { new NexusNativeActivityTest().runPendingFrames(); }

    static Stubs remote() throws Exception {
        // The frames folder holds one file, 001.jpg, containing FRAME.
        File frames = Files.createTempDirectory("frames").toFile();
        Files.write(new File(frames, "001.jpg").toPath(), FRAME);
        // Device arguments are colon-separated: id, name, system, version, state flags and allowed
        // operations. The Studio PC's system and version appear together as "windows / 2.4.1". The
        // laptop has an empty version field and carries the paused flag.
        return Stubs.start("--account", "anna:cu-pass:customer:acc-cu",
            "--rc-device", PC + ":Studio PC:windows:2.4.1:online,allowed:shell.command,file.read,desktop.open,desktop.frame,desktop.input,desktop.close",
            "--rc-device", LAPTOP + ":Old laptop:linux::online,allowed,paused:shell.command",
            "--rc-job", "shell.command:completed:100:0:hello from the agent", "--rc-frames", frames.getPath());
    }

    /**
     * A null device leaves the list with nothing selected.
     */
    static NexusNativeActivity commander(String device) throws Exception {
        NexusNativeActivity activity = NexusNativeActivityTest.signedIn("anna", "cu-pass");
        assertTrue(NexusStudioTest.click(activity, "Manage your HIVE computers"));
        assertTrue(NexusNativeActivityTest.await(activity, "Studio PC").contains("Studio PC"));
        if (device != null) assertTrue(NexusStudioTest.click(activity, device));
        return activity;
    }

    /**
     * Reads the jobs the server recorded, through the API session that commander signed in.
     */
    static JSONArray jobs() throws Exception { return NexusNativeApi.get("/api/v1/remote/jobs").getJSONArray("jobs"); }

    @Test
    public void devicesShowTheirStateAndATapSelectsOne() throws Exception {
        try (Stubs stubs = remote()) {
            NexusNativeActivity activity = commander(null);
            List<String> texts = NexusNativeActivityTest.texts(activity);
            // The list shows each device's name, state and system. The paused laptop reads "Paused
            // on the computer", and with no version it shows just linux. The Jobs section is
            // absent until a device is selected.
            assertTrue(texts.toString(), texts.containsAll(List.of("Studio PC", "Ready", "windows / 2.4.1", "Old laptop", "Paused on the computer", "linux")));
            assertFalse(texts.contains("Jobs"));
            assertTrue(NexusStudioTest.click(activity, "Old laptop"));
            texts = NexusNativeActivityTest.texts(activity);
            // Selecting a device shows the Jobs section, a check mark and the device name in
            // capitals.
            assertTrue(texts.containsAll(List.of("Jobs", "✓", "OLD LAPTOP")));
        }
    }

    @Test
    public void aJobOpensWithItsOutputAndVerdict() throws Exception {
        try (Stubs stubs = remote()) {
            NexusNativeApi.login("anna", "cu-pass", true);
            // A job created through the API before the screen opens appears with its command,
            // status, progress and operation.
            NexusNativeApi.json("/api/v1/remote/devices/" + PC + "/jobs", "POST", new JSONObject().put("operation", "shell.command").put("command", "echo hi"));
            NexusNativeActivity activity = commander("Studio PC");
            assertTrue(NexusNativeActivityTest.texts(activity).containsAll(List.of("echo hi", "Completed", "100%", "shell.command")));
            assertTrue(NexusStudioTest.click(activity, "echo hi"));
            WebShellTest.settle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog puts the verdict and the job's output on either side of a blank line. The
            // output is the text given with --rc-job.
            assertEquals("Ended well.\n\nhello from the agent", shadowOf(dialog).getMessage().toString());
        }
    }

    @Test
    public void runSendsACommandOrPathToAReadyDeviceAndRefusesAPausedOne() throws Exception {
        try (Stubs stubs = remote()) {
            NexusNativeActivity activity = commander("Studio PC");
            // Run with an empty command is refused on screen with "Invalid input."
            assertTrue(NexusStudioTest.click(activity, "Run command"));
            assertTrue(NexusNativeActivityTest.texts(activity).contains("Invalid input."));
            assertTrue(ComposeTree.type(activity.getWindow().getDecorView(), "Command or path", "/var/log/hive.log"));
            assertTrue(NexusStudioTest.click(activity, "Fetch file"));
            assertTrue(NexusNativeActivityTest.await(activity, "/var/log/hive.log").contains("Queued"));
            // Fetch file queues a job whose request carries the typed path under path.
            assertEquals("/var/log/hive.log", jobs().getJSONObject(0).getJSONObject("request").getString("path"));
            assertTrue(NexusStudioTest.click(activity, "Old laptop"));
            assertTrue(ComposeTree.type(activity.getWindow().getDecorView(), "Command or path", "uptime"));
            assertTrue(NexusStudioTest.click(activity, "Run command"));
            // The paused laptop refuses both a command and the remote desktop with its state text,
            // so the server still holds a single job.
            assertTrue(NexusNativeActivityTest.texts(activity).contains("Not available: Paused on the computer"));
            assertTrue(NexusStudioTest.click(activity, "Remote desktop"));
            assertTrue(NexusNativeActivityTest.texts(activity).contains("Not available: Paused on the computer"));
            assertEquals(1, jobs().length());
        }
    }

    @Test
    public void remoteDesktopOpensShowsFramesTakesTapsAndClosesWithTheView() throws Exception {
        try (Stubs stubs = remote()) {
            NexusNativeActivity activity = commander("Studio PC");
            assertTrue(NexusStudioTest.click(activity, "Remote desktop"));
            WebView web = MainActivityTest.find(activity.getWindow().getDecorView(), WebView.class);
            // Remote desktop loads the bundled remote-desktop.html asset. The page must define the
            // startHiveRemote and hiveRemoteReply hooks and call the HiveRemoteTransport bridge.
            assertEquals("file:///android_asset/remote-desktop.html", shadowOf(web).getLastLoadedUrl());
            String page = new String(activity.getAssets().open("remote-desktop.html").readAllBytes());
            assertTrue(page.contains("window.startHiveRemote") && page.contains("window.hiveRemoteReply") && page.contains("HiveRemoteTransport.send"));
            // Finishing the page load makes the activity call startHiveRemote with the device's id
            // and name.
            shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/remote-desktop.html");
            assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("window.startHiveRemote({\"nodeId\":\"" + PC + "\",\"name\":\"Studio PC\""));
            Object bridge = shadowOf(web).getJavascriptInterface("HiveRemoteTransport");
            // The bridge's send is called by reflection, the way the page calls it, with a request
            // id and a JSON string. setAccessible lets the call go through even when the bridge
            // class itself is not public.
            Method send = bridge.getClass().getMethod("send", String.class, String.class);
            send.setAccessible(true);
            // open answers through hiveRemoteReply with r1 and an object holding ok true. The
            // object is cut out from after the first comma to before the closing parenthesis, and
            // its result carries the sessionId.
            send.invoke(bridge, "r1", "{\"action\":\"open\"}");
            WebShellTest.settle();
            String opened = shadowOf(web).getLastEvaluatedJavascript();
            assertTrue(opened, opened.startsWith("window.hiveRemoteReply(\"r1\",{\"ok\":true"));
            String session = new JSONObject(opened.substring(opened.indexOf(',') + 1, opened.length() - 1)).getJSONObject("result").getString("sessionId");
            // frame returns FRAME as Base64 under image, with each slash written as \/ by the JSON
            // encoding.
            send.invoke(bridge, "r2", new JSONObject().put("action", "frame").put("sessionId", session).toString());
            WebShellTest.settle();
            assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().contains("\"image\":\"" + Base64.encodeToString(FRAME, Base64.NO_WRAP).replace("/", "\\/") + "\""));
            // A tap at x 0.5 and y 0.25 becomes an input job that carries those fractions.
            send.invoke(bridge, "r3", new JSONObject().put("action", "input").put("sessionId", session).put("type", "tap").put("x", 0.5).put("y", 0.25).toString());
            WebShellTest.settle();
            // Back closes the remote view. The recorded jobs at index 2 and 3 are the tap input
            // and a desktop.close for the same session, and the device list returns.
            activity.getOnBackPressedDispatcher().onBackPressed();
            WebShellTest.settle();
            JSONArray jobs = jobs();
            assertEquals(0.25, jobs.getJSONObject(2).getJSONObject("request").getDouble("y"), 0);
            assertEquals("desktop.close", jobs.getJSONObject(3).getString("operation"));
            assertEquals(session, jobs.getJSONObject(3).getJSONObject("request").getString("sessionId"));
            assertTrue(NexusNativeActivityTest.await(activity, "Studio PC").contains("Studio PC"));
        }
    }
}
