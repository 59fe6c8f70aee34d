/*
 * Drives the conversation screen of HiveCreatorActivity end to end under Robolectric, with
 * GatewayPin shadowing the CA pin and the gateway started through Stubs from a threads file.
 * laptop writes that file and the gateway options. conversation pairs and opens the conversation
 * view. send, key and option press the same controls a user would. saved answers a create-document
 * request and reads back the bytes written. The tests cover the thread display, sending and
 * stopping turns, activation, attachments from files and camera, draw-listener cleanup, tool
 * details, project files and read-aloud. Each test holds its Stubs in try-with-resources so it is
 * closed afterwards.
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.Stubs;

/** The laptop conversation's jobs through HiveCreatorActivity, behind the gateway's CA pin, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GatewayPin.class, qualifiers = "w411dp-h3000dp")
public class HiveConversationTest {
    /** The laptop's threads: "garden" with one finished turn (a text attachment, one tool call, a reply), and "other", empty. */
    static Stubs laptop(String... more) throws Exception {
        // The attachment's temp file path is written into the thread JSON, so its content can be
        // opened and saved later in the attachment test.
        File notes = File.createTempFile("notes", ".txt");
        Files.writeString(notes.toPath(), "Beds along the south fence");
        File threads = File.createTempFile("threads", ".json");
        // Thread garden holds one completed turn: a user message with notes.txt attached, a
        // completed search_files tool call, and a reply whose markdown bold must show as plain
        // "Here is the plan".
        Files.writeString(threads.toPath(), "[{\"id\":\"garden\",\"turns\":[{\"id\":\"turn-1\",\"status\":\"completed\",\"items\":["
            + "{\"type\":\"userMessage\",\"id\":\"m-1\",\"content\":[{\"type\":\"text\",\"text\":\"Plan the garden\"}],"
            + "\"attachments\":[{\"id\":\"a-1\",\"name\":\"notes.txt\",\"image\":false,\"file\":\"" + notes.getPath() + "\"}]},"
            + "{\"type\":\"mcpToolCall\",\"id\":\"op-1\",\"tool\":\"search_files\",\"status\":\"completed\"},"
            + "{\"type\":\"agentMessage\",\"id\":\"m-2\",\"text\":\"Here is **the plan**\"}]}]},{\"id\":\"other\",\"turns\":[]}]");
        // Extra options go after the threads file so a test can add flags such as turn reads or a
        // files folder.
        List<String> args = new ArrayList<>(List.of("--laptop-threads", threads.getPath()));
        args.addAll(List.of(more));
        return HiveCreatorActivityTest.gateway(args.toArray(new String[0]));
    }

    static HiveCreatorActivity conversation() throws Exception {
        // The view counts as open only once the finished turn's reply is shown, so later steps
        // start from a loaded thread.
        HiveCreatorActivity activity = HiveCreatorActivityTest.paired();
        WebShellTest.text(activity, "Conversation").performClick();
        assertTrue(shows(activity, "Here is the plan"));
        return activity;
    }

    static boolean shows(Activity activity, String text) throws Exception { return HiveCreatorActivityTest.shows(activity, text); }

    static void send(HiveCreatorActivity activity, String text) {
        ((EditText) MainActivityTest.find(activity.getWindow().getDecorView(), view -> view instanceof EditText
            && String.valueOf(((EditText) view).getHint()).startsWith("Type your message"))).setText(text);
        key(activity, "Send");
    }

    static void key(HiveCreatorActivity activity, String description) {
        WebShellTest.shown(activity, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
    }

    static void option(HiveCreatorActivity activity, int item) throws Exception {
        // The item index is the position in the options dialog; settle lets the requests it starts
        // finish.
        key(activity, "More conversation options");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        WebShellTest.settle();
    }

    /** Answers the last "save as" with a document and returns what was written to it. */
    static String saved(HiveCreatorActivity activity, String name) throws Exception {
        // The app must ask for a create-document with the expected title. The test registers a
        // content URI whose output stream collects the bytes, returns it as the result, and
        // expects the Saved toast.
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals(name, save.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The name is URI-encoded so a name like "inspection #7.txt" stays one path segment.
        Uri target = Uri.parse("content://documents/" + Uri.encode(name));
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("Saved: " + name, ShadowToast.getTextOfLatestToast());
        return written.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void theActiveThreadShowsItsRolesTextsRequestStateAndSteps() throws Exception {
        try (Stubs stubs = laptop()) {
            HiveCreatorActivity activity = conversation();
            assertTrue(shows(activity, "Actief op de laptop · klaar voor je bericht"));
            assertTrue(shows(activity, "You"));
            assertTrue(shows(activity, "Plan the garden"));
            // The count of one step comes from the single tool call in the finished turn.
            assertTrue(shows(activity, "Task status: Done · 1 steps"));
            assertTrue(shows(activity, "Search files · Executed"));
            assertTrue(shows(activity, "Gereedschap gebruikt, geen toverstaf."));
            // The Technical names dialog lists the raw tool names for that message, starting with
            // search_files.
            WebShellTest.text(activity, "Technical names").performClick();
            AlertDialog raw = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Technical names for: Plan the garden", shadowOf(raw).getTitle().toString());
            assertTrue(shadowOf(raw).getMessage().toString().startsWith("search_files"));
        }
    }

    @Test
    public void aMessageIsSentOnceTheLaptopIsFreeAndARunningTurnStops() throws Exception {
        // This option keeps the sent turn in progress long enough that a second send is refused
        // and Stop finds a running turn.
        try (Stubs stubs = laptop("--laptop-turn-reads", "1000")) {
            HiveCreatorActivity activity = conversation();
            send(activity, "Sketch a bench");
            assertTrue(shows(activity, "Message sent"));
            assertTrue(shows(activity, "Task status: Hive is inspecting files and capabilities…"));
            send(activity, "And a table");
            assertTrue(shows(activity, "Hive is busy or another conversation is active. Your text is saved; wait or activate this conversation."));
            // A refused send leaves the typed text in the box.
            assertTrue("a refusal keeps the text", shows(activity, "And a table"));
            key(activity, "Stop");
            assertTrue(shows(activity, "Stop requested"));
            assertTrue(shows(activity, "Task status: Stopped"));
        }
    }

    @Test
    public void anotherActiveThreadAsksForActivationThroughTheOptions() throws Exception {
        try (Stubs stubs = laptop()) {
            HiveCreatorActivity activity = conversation();
            // Activates the other thread directly on the gateway with the stored token, as the
            // laptop would, and the screen must notice and prompt for activation.
            new HiveHttp(activity, HiveCreatorActivityTest.GATEWAY, new SecretStore(activity).read())
                .request("POST", "/v1/mobile/desktop/activate", new JSONObject().put("threadId", "other"), null);
            assertTrue(shows(activity, "Je bekijkt een ander gesprek · kies Opties → Activeer dit gesprek"));
            send(activity, "Hello");
            assertTrue(shows(activity, "Hive is busy or another conversation is active. Your text is saved; wait or activate this conversation."));
            // Option 0 activates the viewed conversation, after which the ready text returns.
            option(activity, 0);
            assertTrue(shows(activity, "Conversation activated"));
            assertTrue(shows(activity, "Actief op de laptop · klaar voor je bericht"));
        }
    }

    @Test
    public void pickedFilesAreUploadedAfterTheCameraIsAskedForAndGoWithTheMessage() throws Exception {
        try (Stubs stubs = laptop()) {
            HiveCreatorActivity activity = conversation();
            // The attachment button asks for the camera permission before showing its menu.
            key(activity, "Add files and photos");
            assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
            // The grant alone does not reach the activity here, so the result is delivered by hand
            // with the same request code, which opens a three-item menu.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(3, menu.getListView().getCount());
            // Item 0 is the file picker, an ACTION_OPEN_DOCUMENT request.
            shadowOf(menu).clickOnItem(0);
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            // The URI gets both a byte stream for the upload and a cursor whose every string
            // column reads plan.txt, which is the name the row must show.
            Uri plan = Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A42");
            shadowOf(activity.getContentResolver()).registerInputStream(plan, new ByteArrayInputStream("Two benches".getBytes(StandardCharsets.UTF_8)));
            shadowOf(activity.getContentResolver()).setCursor(plan, new org.robolectric.fakes.BaseCursor() {
                @Override public boolean moveToFirst() { return true; }
                @Override public String getString(int column) { return "plan.txt"; }
                @Override public void close() { }
            });
            Intent picked = new Intent();
            // The pick comes back as ClipData, the form used for multiple selection.
            picked.setClipData(ClipData.newRawUri("plan", plan));
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
            assertTrue(shows(activity, "Attachments saved on Hive-Mind"));
            assertTrue(shows(activity, "▤ plan.txt"));
            // Pending attachments go with the next message, which the gateway echoes back with the
            // attached names.
            send(activity, "See the file");
            assertTrue(shows(activity, "You wrote: See the file (attached: plan.txt)"));
        }
    }

    /** Takes a photo through the attachment menu: the camera writes a JPEG to the file it was handed. */
    static Intent photo(HiveCreatorActivity activity) throws Exception {
        // Item 1 of the attachment menu is the camera. The test plays the camera app by writing a
        // 64×48 JPEG into CaptureProvider's directory under the last path segment of the output
        // URI.
        key(activity, "Add files and photos");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream written = new FileOutputStream(new File(CaptureProvider.directory(activity), output.getLastPathSegment()))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, written);
        }
        return camera;
    }

    static List<View> photoRows(HiveCreatorActivity activity) {
        List<View> rows = new ArrayList<>();
        // ArrayList.add always returns true, so the predicate is always false: the walk never
        // stops early and every matching row is collected.
        MainActivityTest.find(activity.getWindow().getDecorView(), view -> view instanceof TextView
            && ((TextView) view).getText().toString().startsWith("▤ photo-") && !rows.add(view));
        return rows;
    }

    @Test
    public void aPhotoTakenWhileThePreviousOneIsStillProcessedIsAttachedToo() throws Exception {
        try (Stubs stubs = laptop()) {
            HiveCreatorActivity activity = conversation();
            shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
            Intent first = photo(activity);
            // The capture worker is held, so the first photo is still being processed when the second is taken.
            CountDownLatch hold = new CountDownLatch(1);
            // Reaches the private capture worker by reflection and queues a task blocked on the
            // latch, ahead of the first photo's work.
            ExecutorService worker = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "capture"), "worker");
            worker.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
            // The first result arrives while the worker is held, then the second photo is taken
            // before the latch is released.
            shadowOf(activity).receiveResult(first, Activity.RESULT_OK, null);
            Intent second = photo(activity);
            hold.countDown();
            assertTrue(shows(activity, "Attachments saved on Hive-Mind"));
            // Until the second camera result is delivered, only the first photo is listed.
            assertEquals(1, photoRows(activity).size());
            shadowOf(activity).receiveResult(second, Activity.RESULT_OK, null);
            // Up to five settle rounds give the worker time to process the second photo.
            for (int i = 0; i < 5 && photoRows(activity).size() < 2; i++) WebShellTest.settle();
            assertEquals(2, photoRows(activity).size());
        }
    }

    static int preDrawListeners(HiveCreatorActivity activity) {
        // Reads ViewTreeObserver's private listener list by reflection; a null list means none was
        // ever added, counted as 0.
        ViewTreeObserver window = activity.getWindow().getDecorView().getViewTreeObserver();
        Object listeners = ReflectionHelpers.getField(window, "mOnPreDrawListeners");
        return listeners == null ? 0 : ReflectionHelpers.<Integer>callInstanceMethod(listeners, "size");
    }

    @Test
    @Config(qualifiers = "w411dp-h480dp")
    public void anAttachmentRowRebuiltBeforeItWasShownLeavesNoDrawListenerBehind() throws Exception {
        try (Stubs stubs = laptop()) {
            HiveCreatorActivity activity = conversation();
            // On this short screen the first message's attachment row is scrolled out of view, so it waits for a frame that shows it.
            int waiting = preDrawListeners(activity);
            send(activity, "One more bed");
            assertTrue("the conversation was rebuilt", shows(activity, "You wrote: One more bed"));
            // The count after the rebuild must equal the count before, so the replaced row's
            // waiting listener was removed.
            assertEquals(waiting, preDrawListeners(activity));
        }
    }

    @Test
    public void aMessagesAttachmentOpensAndIsSavedWhereTheUserChooses() throws Exception {
        try (Stubs stubs = laptop()) {
            HiveCreatorActivity activity = conversation();
            // Opening the attachment shows a dialog titled with its name, and its positive button
            // starts the save.
            key(activity, "Open attachment");
            WebShellTest.settle();
            AlertDialog opened = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("notes.txt", shadowOf(opened).getTitle().toString());
            opened.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Running the main looper lets the create-document request start before saved answers
            // it.
            WebShellTest.idle();
            assertEquals("Beds along the south fence", saved(activity, "notes.txt"));
        }
    }

    @Test
    public void aToolStepsDetailsShowWhatThatOperationDid() throws Exception {
        try (Stubs stubs = laptop()) {
            HiveCreatorActivity activity = conversation();
            // The new turn records another search_files call with the message as its argument, so
            // its Details key is the last one on screen.
            send(activity, "Find the seeds");
            assertTrue(shows(activity, "You wrote: Find the seeds"));
            List<View> keys = new ArrayList<>();
            MainActivityTest.find(activity.getWindow().getDecorView(), view -> "Details".contentEquals(String.valueOf(view.getContentDescription())) && !keys.add(view));
            keys.get(keys.size() - 1).performClick();
            WebShellTest.settle();
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertNotNull(MainActivityTest.find(sheet.getWindow().getDecorView(), view -> view instanceof TextView && ((TextView) view).getText().toString().equals("search_files \"Find the seeds\"")));
        }
    }

    @Test
    public void projectFilesAreListedAndOneIsSaved() throws Exception {
        // A top-level file plus one nested under drawings, whose name holds a space and a # to
        // test the encoding.
        File folder = Files.createTempDirectory("project").toFile();
        Files.writeString(new File(folder, "result.txt").toPath(), "Garden plan v2");
        Files.createDirectory(new File(folder, "drawings").toPath());
        Files.writeString(new File(folder, "drawings/inspection #7.txt").toPath(), "Hinge checked");
        try (Stubs stubs = laptop("--laptop-files", folder.getPath())) {
            HiveCreatorActivity activity = conversation();
            // Option 2 lists the project files by relative path, expected in the order asserted
            // below.
            option(activity, 2);
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Files on Hive-Mind", shadowOf(list).getTitle().toString());
            assertArrayEquals(new CharSequence[]{"drawings/inspection #7.txt", "result.txt"}, shadowOf(list).getItems());
            shadowOf(list).clickOnItem(0);
            WebShellTest.settle();
            // The save title is the last path component only, not the relative path.
            assertEquals("Hinge checked", saved(activity, "inspection #7.txt"));
        }
    }

    @Test
    public void aFinishedReplyIsReadAloudOnceEnabledAndTheVoicesLanguageIsTheScreens() throws Exception {
        try (Stubs stubs = laptop()) {
            HiveCreatorActivity activity = conversation();
            List<ShadowMediaPlayer> players = new ArrayList<>();
            // Captures every player Robolectric creates; the media info gives any source a 100000
            // ms duration and no preparation delay, so playback can start.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000, 0));
            // Option 6 is the voice menu, and its item 0 turns reading aloud on before the reply
            // arrives.
            option(activity, 6);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            send(activity, "Read this back");
            assertTrue(shows(activity, "You wrote: Read this back"));
            WebShellTest.settle();
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
            // Item 1 opens the language list and item 2 picks pl. The screen texts switch to
            // Polish and the choice is stored under voiceLanguage in hive-mobile.
            option(activity, 6);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            assertTrue(shows(activity, "Rozmowa z Hive"));
            assertEquals("pl", RuntimeEnvironment.getApplication().getSharedPreferences("hive-mobile", 0).getString("voiceLanguage", ""));
        }
    }
}
