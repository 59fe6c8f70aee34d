/*
 * Runs the media studio screens of NexusNativeActivity end to end under Robolectric against a
 * Stubs instance started with an operator account and files for studio audio and video. Several
 * tests seed a job through NexusNativeApi.studio, open the studio overview as the signed-in
 * operator and click through screens by label. They then check both the screen texts and the
 * studio state read back through the same call. Playback and saving are observed through
 * ShadowMediaPlayer, the started document intents and a registered output stream, while sign-in,
 * polling and text reading come from NexusNativeActivityTest.
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.Stubs;

/** The media studio's jobs through NexusNativeActivity against the site stand-in's studio. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp")
public class NexusStudioTest {
    /**
     * Delegates to the other class's After hook, so frames left by a test here also run before the
     * next test.
     */
    @After
    public void runPendingFrames() { new NexusNativeActivityTest().runPendingFrames(); }

    /** One second of 8 kHz, 8-bit mono silence. */
    static File wav() throws Exception {
        // The save test later expects 8044 bytes written, 44 more than the 8000 passed here.
        File file = File.createTempFile("track", ".wav");
        Files.write(file.toPath(), Stubs.silence(8000));
        return file;
    }

    /**
     * Every studio test runs as the operator commander, since aCustomerIsRefusedTheStudio shows a
     * customer is turned away; extra arguments are appended after the account and both media
     * files.
     */
    static Stubs studio(String... more) throws Exception {
        File video = File.createTempFile("video", ".mp4");
        Files.writeString(video.toPath(), "mp4 video");
        List<String> args = new ArrayList<>(List.of("--account", "commander:op-pass:operator:acc-op", "--studio-audio", wav().getPath(), "--studio-video", video.getPath()));
        args.addAll(List.of(more));
        return Stubs.start(args.toArray(new String[0]));
    }

    /** A ready audio job of LINES, made through the app's own studio call. */
    static JSONObject job(String... lines) throws Exception {
        // Posts to the jobs path for acc-op with a null voice id; it needs a session, so callers
        // either log in first or call it after overview has signed in.
        return NexusNativeApi.studio("acc-op", "/hive-media-api/jobs", "POST", new JSONObject().put("lines", new JSONArray(List.of(lines)))
            .put("lang", "en").put("format", "wav").put("speed", 1.0).put("voiceId", JSONObject.NULL));
    }

    static NexusNativeActivity overview() throws Exception {
        // Signs in, opens Media Studio and polls for Studio loaded, so every test starting here
        // begins from a loaded overview.
        NexusNativeActivity activity = NexusNativeActivityTest.signedIn("commander", "op-pass");
        assertTrue(click(activity, "Media Studio"));
        assertTrue(NexusNativeActivityTest.await(activity, "Studio loaded").contains("Studio loaded"));
        return activity;
    }

    /** Clicks LABEL and runs the frames that compose what it opened. */
    static boolean click(NexusNativeActivity activity, String label) {
        boolean clicked = ComposeTree.click(activity.getWindow().getDecorView(), label);
        // Only 100 ms of looper time is idled, so screens that load data still need settle or
        // await afterwards, as the tests use them.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return clicked;
    }

    /**
     * Reads the studio state straight from Stubs, which tests use to check what a screen action
     * actually sent.
     */
    static JSONObject state() throws Exception { return NexusNativeApi.studio("acc-op", "/hive-media-api/state", "GET", null); }

    @Test
    public void aCustomerIsRefusedTheStudio() throws Exception {
        try (Stubs stubs = Stubs.start("--account", "anna:cu-pass:customer:acc-cu")) {
            NexusNativeActivity activity = NexusNativeActivityTest.signedIn("anna", "cu-pass");
            assertTrue(click(activity, "Media Studio"));
            WebShellTest.settle();
            // The refusal appears only as a toast, and the overview never loads.
            assertEquals("Media Studio is available to operators only.", ShadowToast.getTextOfLatestToast());
            assertFalse(NexusNativeActivityTest.texts(activity).contains("Studio loaded"));
        }
    }

    @Test
    public void projectsPlayAndSaveAReadyTrack() throws Exception {
        try (Stubs stubs = studio()) {
            NexusNativeApi.login("commander", "op-pass", true);
            JSONObject job = job("Hello from the studio");
            NexusNativeActivity activity = overview();
            assertTrue(click(activity, "Studio projects"));
            // The track entry joins file name and duration, and one second of audio shows as 0:01.
            assertTrue(NexusNativeActivityTest.texts(activity).containsAll(List.of("Audio", "Hello from the studio", "001.wav / 0:01")));
            List<ShadowMediaPlayer> players = new ArrayList<>();
            // The listener captures each MediaPlayer's shadow as it is created, and the media info
            // registered for the cached studio-play.wav path lets the shadow player accept that
            // source and reach STARTED.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(activity.getCacheDir(), "studio-play.wav").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(100_000, 0));
            assertTrue(click(activity, "Play"));
            WebShellTest.settle();
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
            assertTrue(click(activity, "Save"));
            // Save requests a new document with ACTION_CREATE_DOCUMENT; its suggested title joins
            // the first 8 characters of the job id with the track's file name.
            Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
            assertEquals("audio/wav", save.getType());
            assertEquals("HIVE-Audio-" + job.getString("id").substring(0, 8) + "-001.wav", save.getStringExtra(Intent.EXTRA_TITLE));
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            Uri target = Uri.parse("content://documents/track.wav");
            // The content URI is given an output stream and then returned as the activity result,
            // so the track bytes the app writes land in saved.
            shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
            shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(target));
            WebShellTest.settle();
            assertEquals(8044, saved.size());
        }
    }

    @Test
    public void aTrackBecomesAVideoThatTheLibraryPlaysAndSaves() throws Exception {
        try (Stubs stubs = studio()) {
            NexusNativeApi.login("commander", "op-pass", true);
            job("A line for the video");
            NexusNativeActivity activity = overview();
            assertTrue(click(activity, "Video Studio"));
            // Each option is changed by clicking its current value and then the new one, turning
            // Portrait into Square and Text into Nexus presenter.
            assertTrue(click(activity, "Format: Portrait"));
            assertTrue(click(activity, "Square"));
            assertTrue(click(activity, "Style: Text"));
            assertTrue(click(activity, "Nexus presenter"));
            assertTrue(click(activity, "Make video"));
            List<String> texts = NexusNativeActivityTest.await(activity, "Video / Square");
            assertTrue(texts.toString(), texts.containsAll(List.of("Video / Square", "A line for the video")));
            // The state confirms the style went out as nexus and captions as true, though they
            // were never touched on screen.
            JSONObject made = state().getJSONArray("videos").getJSONObject(0);
            assertEquals("nexus", made.getString("style"));
            assertTrue(made.getBoolean("captions"));
            assertTrue(click(activity, "Watch"));
            WebShellTest.settle();
            // Watch opens a dialog whose custom view holds a VideoView.
            View preview = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
            assertTrue(MainActivityTest.find(preview, VideoView.class) != null);
            assertTrue(click(activity, "Save MP4"));
            // The MP4 title uses the video's own id cut to 8 characters, not the job's.
            assertEquals("HIVE-Video-" + made.getString("id").substring(0, 8) + ".mp4",
                shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        }
    }

    @Test
    public void voicesListsProfilesAndMakesANewOne() throws Exception {
        try (Stubs stubs = studio()) {
            NexusNativeActivity activity = overview();
            assertTrue(click(activity, "My voices"));
            // Language starts at NL and authorization at Off, so each is switched before the
            // profile is created.
            assertTrue(ComposeTree.type(activity.getWindow().getDecorView(), "Name", "Studio voice"));
            assertTrue(click(activity, "Language: NL"));
            assertTrue(click(activity, "EN"));
            assertTrue(click(activity, "Authorization: Off"));
            assertTrue(click(activity, "On"));
            assertTrue(click(activity, "Create voice profile"));
            // After creation the test polls for Audio, and the state shows the language sent was
            // en.
            assertTrue(NexusNativeActivityTest.await(activity, "Audio").contains("Audio"));
            JSONObject voice = state().getJSONArray("voices").getJSONObject(0);
            assertEquals("en", voice.getString("lang"));
            // Back returns to the overview, and reopening My voices lists the new profile with its
            // authorization.
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(NexusNativeActivityTest.await(activity, "Studio loaded").contains("Studio loaded"));
            assertTrue(click(activity, "My voices"));
            assertTrue(NexusNativeActivityTest.texts(activity).containsAll(List.of("Studio voice", "Authorization recorded")));
        }
    }

    @Test
    public void voiceChecksItsLinesThenMakesTheJob() throws Exception {
        try (Stubs stubs = studio()) {
            NexusNativeActivity activity = overview();
            assertTrue(click(activity, "Voice Studio"));
            assertTrue(click(activity, "Create audio"));
            // Empty text gets the line-count message and 261 characters the per-line message, both
            // without a job being made.
            assertTrue(NexusNativeActivityTest.texts(activity).contains("Enter 1 to 100 lines."));
            assertTrue(ComposeTree.type(activity.getWindow().getDecorView(), "Text", "x".repeat(261)));
            assertTrue(click(activity, "Create audio"));
            assertTrue(NexusNativeActivityTest.texts(activity).contains("A line has at most 260 characters."));
            assertTrue(ComposeTree.type(activity.getWindow().getDecorView(), "Text", "First line\n\nSecond line"));
            assertTrue(click(activity, "Format: MP3"));
            assertTrue(click(activity, "WAV"));
            assertTrue(click(activity, "Create audio"));
            // The empty line is dropped, so two lines become two tracks, the second listed as
            // 002.wav.
            assertTrue(NexusNativeActivityTest.await(activity, "Second line").containsAll(List.of("First line", "Second line", "002.wav / 0:01")));
            assertEquals("wav", state().getJSONArray("jobs").getJSONObject(0).getString("format"));
        }
    }

    @Test
    public void montageSavesANewDraftAndEditsIt() throws Exception {
        try (Stubs stubs = studio()) {
            NexusNativeApi.login("commander", "op-pass", true);
            job("Scene one");
            NexusNativeActivity activity = overview();
            assertTrue(click(activity, "Montage editor"));
            assertTrue(click(activity, "Save montage"));
            // Without a title only the title message shows; with a title but no scene the scene
            // message shows, so the title is checked first.
            assertTrue(NexusNativeActivityTest.texts(activity).contains("Give a title of 1 to 80 characters."));
            assertTrue(ComposeTree.type(activity.getWindow().getDecorView(), "Title", "Launch"));
            assertTrue(click(activity, "Save montage"));
            assertTrue(NexusNativeActivityTest.texts(activity).contains("Use 1 to 6 scenes."));
            assertTrue(click(activity, "Add scene"));
            assertTrue(click(activity, "Save montage"));
            // One added scene from the seeded job makes the draft valid, and its entry reads 0:01
            // / r1.
            assertTrue(NexusNativeActivityTest.await(activity, "Launch").containsAll(List.of("Launch", "1 scenes / Portrait", "0:01 / r1")));
            assertTrue(click(activity, "Edit montage"));
            assertTrue(ComposeTree.type(activity.getWindow().getDecorView(), "Title", "Launch cut"));
            assertTrue(click(activity, "Save montage"));
            // After the edit the entry reads 0:01 / r2 while state still holds one draft, so
            // saving an edit updates the draft rather than adding one.
            assertTrue(NexusNativeActivityTest.await(activity, "Launch cut").contains("0:01 / r2"));
            assertEquals(1, state().getJSONArray("drafts").length());
        }
    }

    @Test
    public void overviewAsksTheStateAgainAndBackLeadsHome() throws Exception {
        try (Stubs stubs = studio()) {
            NexusNativeActivity activity = overview();
            // The job is made after the overview loaded, so only Refresh can bring it into view;
            // await then polls for the text 1.
            job("Made elsewhere");
            assertTrue(click(activity, "Refresh"));
            assertTrue(NexusNativeActivityTest.await(activity, "1").contains("1"));
            assertTrue(click(activity, "Studio projects"));
            // Back from Studio projects returns to the overview, and back again leads to home
            // rather than finishing.
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(NexusNativeActivityTest.await(activity, "Studio loaded").contains("Studio loaded"));
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(NexusNativeActivityTest.await(activity, "Workspaces").contains("Workspaces"));
        }
    }
}
