/*
 * Drives NexusNativeActivity's chat screen end to end against a Stubs server: sending and
 * streaming replies, error and stop endings, attachments, model and conversation choices, focus
 * mode, tiles and reply images. chat() starts the server, always with a customer account plus any
 * extra arguments. open() signs in and taps the chat entry, and send() types into the input and
 * taps send. await() and shows() then poll the whole view tree's text until the expected words
 * appear. Tests cross-check the screen against the server through NexusNativeApi calls made in the
 * same signed-in session.
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Stubs;

/** The portal chat's jobs through NexusNativeActivity against the site stand-in's chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp")
public class NexusChatTest {
    /**
     * Borrows NexusNativeActivityTest's after-test step through a new instance of that class.
     */
    @After
    public void runPendingFrames() { new NexusNativeActivityTest().runPendingFrames(); }

    /**
     * Extra arguments go after the account, which lets a test set how the reply ends, how fast it
     * streams, or which image it carries.
     */
    static Stubs chat(String... more) throws Exception {
        List<String> args = new ArrayList<>(List.of("--account", "anna:cu-pass:customer:acc-cu"));
        args.addAll(List.of(more));
        return Stubs.start(args.toArray(new String[0]));
    }

    /**
     * Signs in, taps the view described as chat, then advances the main looper by 100 ms so the
     * chat screen is built before the test searches it.
     */
    static NexusNativeActivity open() throws Exception {
        NexusNativeActivity activity = NexusNativeActivityTest.signedIn("anna", "cu-pass");
        described(activity, "chat").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return activity;
    }

    /**
     * Matches the content description exactly. String.valueOf turns a missing description into
     * "null", so views without one match only a search for that word.
     */
    static View described(NexusNativeActivity activity, String description) {
        return MainActivityTest.find(activity.getWindow().getDecorView(), view -> description.contentEquals(String.valueOf(view.getContentDescription())));
    }

    /**
     * Finds the input by its chat-input tag, sets the text and taps send, as a user would.
     */
    static void send(NexusNativeActivity activity, String text) {
        ((EditText) activity.getWindow().getDecorView().findViewWithTag("chat-input")).setText(text);
        described(activity, "send").performClick();
    }

    static List<String> texts(NexusNativeActivity activity) {
        // Starts from NexusNativeActivityTest's texts and adds the text of every TextView. The
        // predicate always returns false, so find walks the whole tree, and a text may therefore
        // appear twice in the list.
        List<String> texts = new ArrayList<>(NexusNativeActivityTest.texts(activity));
        MainActivityTest.find(activity.getWindow().getDecorView(), view -> { if (view instanceof android.widget.TextView) texts.add(((android.widget.TextView) view).getText().toString()); return false; });
        return texts;
    }

    static List<String> await(NexusNativeActivity activity, String text) throws Exception {
        // Polls for up to 20 settle rounds and returns the texts whether or not the wanted text
        // appeared, leaving the verdict to the caller.
        for (int i = 0; i < 20 && texts(activity).stream().noneMatch(t -> t.contains(text)); i++) WebShellTest.settle();
        return texts(activity);
    }

    /**
     * Uses a contains match, so streamed text with anything around it still counts.
     */
    static boolean shows(NexusNativeActivity activity, String text) throws Exception { return await(activity, text).stream().anyMatch(t -> t.contains(text)); }

    @Test
    public void sendStreamsTheReplyIntoAnAssistantRowAndSkipsAnEmptyMessage() throws Exception {
        try (Stubs stubs = chat()) {
            NexusNativeActivity activity = open();
            // A message of only spaces must not create a conversation. isNull(0) is also true when
            // the array is empty, so the check passes either way.
            send(activity, "   ");
            WebShellTest.settle();
            assertTrue(NexusNativeApi.get("/api/v1/conversations").getJSONArray("conversations").isNull(0));
            send(activity, "Hello portal");
            // The reply echoes the message. Afterwards send is visible again, and the server holds
            // exactly one conversation.
            assertTrue(shows(activity, "You wrote: Hello portal"));
            assertEquals(View.VISIBLE, described(activity, "send").getVisibility());
            assertEquals(1, NexusNativeApi.get("/api/v1/conversations").getJSONArray("conversations").length());
            // The copy action puts the reply text on the clipboard.
            described(activity, "copy").performClick();
            assertEquals("You wrote: Hello portal", ((android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
            List<org.robolectric.shadows.ShadowMediaPlayer> players = new ArrayList<>();
            // The create listener collects each new player's shadow, and the media info registered
            // for chat-speech.wav in the cache dir lets the shadow player accept that file as its
            // source.
            org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(new File(activity.getCacheDir(), "chat-speech.wav").getAbsolutePath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100_000, 0));
            // Read aloud plays that file, and the first player created must reach STARTED.
            described(activity, "read aloud").performClick();
            WebShellTest.settle();
            assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        }
    }

    @Test
    public void anErrorEndShowsItsText() throws Exception {
        // With --chat-end error, the chat shows the ending text instead of an echo, and Refresh
        // removes that text again.
        try (Stubs stubs = chat("--chat-end", "error")) {
            NexusNativeActivity activity = open();
            send(activity, "Hello portal");
            assertTrue(shows(activity, "The portal ended this reply (error)."));
            assertFalse(texts(activity).stream().anyMatch(t -> t.startsWith("You wrote")));
            assertTrue(NexusStudioTest.click(activity, "Refresh"));
            assertFalse(texts(activity).contains("The portal ended this reply (error)."));
        }
    }

    @Test
    public void stopEndsTheStreamAndTheSendingState() throws Exception {
        // --chat-delay 200 and a twelve-word message keep the reply streaming long enough for stop
        // to be seen and tapped.
        try (Stubs stubs = chat("--chat-delay", "200")) {
            NexusNativeActivity activity = open();
            send(activity, "one two three four five six seven eight nine ten eleven twelve");
            assertTrue(shows(activity, "You wrote:"));
            // Stop is visible only while a reply is streaming. Tapping it shows "Stopped." and
            // hides it again.
            assertEquals(View.VISIBLE, described(activity, "stop").getVisibility());
            described(activity, "stop").performClick();
            assertTrue(shows(activity, "Stopped."));
            assertEquals(View.GONE, described(activity, "stop").getVisibility());
            // Waits 4 s, longer than the whole stream according to the assertion message, and then
            // expects the server to have stored no conversation.
            Thread.sleep(4000);
            assertEquals("longer than the whole stream, and the stand-in kept nothing: the connection closed", 0, NexusNativeApi.get("/api/v1/conversations").getJSONArray("conversations").length());
        }
    }

    @Test
    public void anAttachedDocumentGoesWithTheNextMessageAndABigPhotoIsRefused() throws Exception {
        try (Stubs stubs = chat()) {
            NexusNativeActivity activity = open();
            // attach launches ACTION_OPEN_DOCUMENT for a result. Each pick below is answered
            // through that same intent.
            described(activity, "attach").performClick();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            Uri big = Uri.parse("content://documents/big.jpg");
            // 2 * 1024 * 1024 + 1 = 2,097,153 bytes is one byte too many, so the photo is refused
            // and named as big.jpg.
            shadowOf(activity.getContentResolver()).registerInputStream(big, new ByteArrayInputStream(new byte[2 * 1024 * 1024 + 1]));
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(big));
            assertTrue(shows(activity, "Attachment not sent: big.jpg"));
            Uri report = Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A1000000123");
            shadowOf(activity.getContentResolver()).registerInputStream(report, new ByteArrayInputStream("%PDF".getBytes()));
            // The cursor returns report.pdf as the document's name, and the ready message uses
            // that name.
            shadowOf(activity.getContentResolver()).setCursor(report, new org.robolectric.fakes.BaseCursor() {
                @Override public boolean moveToFirst() { return true; }
                @Override public String getString(int column) { return "report.pdf"; }
                @Override public void close() { }
            });
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(report));
            assertTrue(shows(activity, "Attachment ready: report.pdf"));
            Uri unnamed = Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A80");
            shadowOf(activity.getContentResolver()).registerInputStream(unnamed, new ByteArrayInputStream("notes".getBytes()));
            shadowOf(activity.getContentResolver()).setCursor(unnamed, new org.robolectric.fakes.BaseCursor() {
                @Override public boolean moveToFirst() { return true; }
                // With a null name, the label falls back to the decoded document id msf:80. In the
                // sent message it appears as msf_80, with the colon replaced.
                @Override public String getString(int column) { return null; }
                @Override public void close() { }
            });
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(unnamed));
            assertTrue(shows(activity, "Attachment ready: msf:80"));
            // Only the two accepted attachments go with the next message, and the echo lists both.
            send(activity, "Read this");
            assertTrue(shows(activity, "You wrote: Read this (attached: report.pdf, msf_80)"));
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h6000dp")
    public void headerKeysChooseTheModelListConversationsLoadOlderFocusAndStartNew() throws Exception {
        try (Stubs stubs = chat()) {
            NexusNativeActivity activity = open();
            // AI model opens a list. Item 1 is the model the echo later shows as [hive-deep].
            assertTrue(NexusStudioTest.click(activity, "AI model"));
            WebShellTest.settle();
            AlertDialog models = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(models).clickOnItem(1);
            send(activity, "First question");
            assertTrue(shows(activity, "You wrote: First question [hive-deep]"));
            String conversation = NexusNativeApi.get("/api/v1/conversations").getJSONArray("conversations").getJSONObject(0).getString("id");
            // Ten more messages are streamed into the same conversation through the API. With the
            // first exchange that makes 1 + 1 + 10 * 2 = 22 messages.
            for (int i = 0; i < 10; i++) NexusNativeApi.stream(new JSONObject().put("message", "More " + i).put("conversation_id", conversation).put("model", "hive-deep"), (name, data) -> { });
            assertTrue(NexusStudioTest.click(activity, "Conversations"));
            WebShellTest.settle();
            // Picking the first conversation in the list loads it and shows its newest reply.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertTrue(shows(activity, "More 9 [hive-deep]"));
            // New clears the shown messages.
            assertTrue(NexusStudioTest.click(activity, "New"));
            assertFalse(texts(activity).stream().anyMatch(t -> t.contains("More 9")));
            assertTrue(NexusStudioTest.click(activity, "Conversations"));
            WebShellTest.settle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertTrue(shows(activity, "More 9"));
            // Reopened, the conversation shows only its latest 20 messages, so the first question
            // stays hidden until Older messages loads more.
            assertFalse("20 of 22 messages", texts(activity).contains("First question"));
            assertTrue(NexusStudioTest.click(activity, "Older messages"));
            assertTrue(shows(activity, "First question"));
            // The parent of the home view is the navigation bar. Focus hides it and Exit focus
            // shows it again.
            View nav = (View) described(activity, "home").getParent();
            assertTrue(NexusStudioTest.click(activity, "Focus"));
            assertEquals(View.GONE, nav.getVisibility());
            assertTrue(NexusStudioTest.click(activity, "Exit focus"));
            assertEquals(View.VISIBLE, nav.getVisibility());
            View host = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            // An 800-pixel bottom IME inset, dispatched to the content view's first child, makes
            // the chat drop its header, so AI model is no longer among the texts.
            host.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 800)).setVisible(WindowInsets.Type.ime(), true).build());
            WebShellTest.settle();
            assertFalse("the keyboard hides the header", texts(activity).contains("AI model"));
        }
    }

    @Test
    public void tilesOpenWhatHomeOpensAndImagePreparesThePrompt() throws Exception {
        try (Stubs stubs = chat()) {
            NexusNativeActivity activity = open();
            // The image tile fills the input with the start of a prompt.
            assertTrue(NexusStudioTest.click(activity, "AI image generator"));
            assertEquals("Create an image of ", ((EditText) activity.getWindow().getDecorView().findViewWithTag("chat-input")).getText().toString());
            // Sources and reports starts an activity carrying the route /onderzoek in its
            // openRoute extra.
            assertTrue(NexusStudioTest.click(activity, "Sources and reports"));
            assertEquals("/onderzoek", shadowOf(activity).getNextStartedActivity().getStringExtra("openRoute"));
        }
    }

    @Test
    public void aReplysImageShowsOnceItsJobIsReadyAndSaves() throws Exception {
        File png = File.createTempFile("image", ".png");
        // A 4 x 4 PNG written to a temporary file becomes the reply's image through --chat-image.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (java.io.OutputStream output = Files.newOutputStream(png.toPath())) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        try (Stubs stubs = chat("--chat-image", png.getPath())) {
            NexusNativeActivity activity = open();
            send(activity, "Make an image of a hive");
            assertTrue(shows(activity, "You wrote: Make an image of a hive"));
            // The save view sits inside the image frame. The frame is polled for up to 10 settle
            // rounds until it turns visible.
            View save = described(activity, "save image");
            View frame = (View) save.getParent();
            for (int i = 0; i < 10 && frame.getVisibility() != View.VISIBLE; i++) WebShellTest.settle();
            assertEquals(View.VISIBLE, frame.getVisibility());
            assertTrue(((ImageView) MainActivityTest.find(frame, ImageView.class)).getDrawable() != null);
            // Save asks for a create-document target of type image/png. The registered output
            // stream receives the bytes, and their count must equal the PNG file's length.
            save.performClick();
            Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("image/png", create.getType());
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            Uri target = Uri.parse("content://documents/image.png");
            shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
            shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
            WebShellTest.settle();
            assertEquals(png.length(), saved.size());
        }
    }
}
