/*
 * Checks the chat's rules below the screen level. It covers how NexusNativeApi.stream turns raw
 * event text into named events and when it fails, how NexusChatUi picks image job ids and strips
 * links and marks, and how NexusChatSurface orders and keys its rows. The stream cases write raw
 * text to a temporary file, start a Stubs server that serves it, sign in and stream one message.
 * The other cases call the UI helpers directly. After each test, NexusNativeActivityTest's
 * pending-frames step runs.
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Stubs;

/** The rules the chat's jobs rest on: the event stream's parsing and limits, reply text and images, and the rows. */
@RunWith(RobolectricTestRunner.class)
public class NexusChatRulesTest {
    /**
     * Borrows NexusNativeActivityTest's after-test step through a new instance of that class.
     */
    @After
    public void runPendingFrames() { new NexusNativeActivityTest().runPendingFrames(); }

    /** The events NexusNativeApi.stream reads from RAW, served verbatim by the chat stand-in. */
    static List<String> events(String raw) throws Exception {
        // The raw text reaches the server as a file path given with --chat-raw.
        File file = File.createTempFile("events", ".txt");
        Files.writeString(file.toPath(), raw);
        List<String> seen = new ArrayList<>();
        // The account argument matches the login call below, so the stream runs signed in.
        // try-with-resources stops the server even when stream throws, and the exception then
        // leaves events for assertThrows to catch.
        try (Stubs stubs = Stubs.start("--account", "anna:cu-pass:customer:acc-cu", "--chat-raw", file.getPath())) {
            NexusNativeApi.login("anna", "cu-pass", true);
            // Each callback is recorded as name=data, so an event that has no event line appears
            // with an empty name before the equals sign.
            NexusNativeApi.stream(new JSONObject().put("message", "hi"), (name, data) -> seen.add(name + "=" + data));
        }
        return seen;
    }

    @Test
    public void streamJoinsDataLinesAndStopsAtTheFirstTerminalEvent() throws Exception {
        // Comment and id lines are dropped. The delta event's two data lines join into one JSON
        // value. ping has no data and is not reported. holding is reported and ends the stream, so
        // the later done event is never seen.
        assertEquals(List.of("delta={\"text\":\"a\\nb\"}", "={\"plain\":true}", "holding={\"message\":\"busy\"}"),
            events(": comment\nid: 7\nevent: delta\ndata: {\"text\":\ndata:  \"a\\nb\"}\n\ndata: {\"plain\":true}\n\nevent: ping\n\nevent: holding\ndata: {\"message\":\"busy\"}\n\nevent: done\ndata: {}\n\n"));
    }

    @Test
    public void streamFailsWithoutATerminalEventOrPastItsLimits() throws Exception {
        // A stream whose only event is a delta ends without a terminal event, and stream fails
        // with this message.
        assertEquals("Stream ended without terminal event", assertThrows(IOException.class, () -> events("event: delta\ndata: {\"text\":\"a\"}\n\n")).getMessage());
        // A single data line of 262,200 characters is refused with "Stream limit".
        assertEquals("Stream limit", assertThrows(IOException.class, () -> events("data: \"" + "x".repeat(262_200) + "\"\n\n")).getMessage());
        // Two data lines of 200,000 characters each join into one event, and that event is refused
        // with "Event too large".
        assertEquals("Event too large", assertThrows(IOException.class, () -> events(("data: " + "x".repeat(200_000) + "\n").repeat(2))).getMessage());
        // This server has no account, and stream surfaces its 401 answer as a
        // NexusNativeApi.Failure whose code field is checked.
        try (Stubs stubs = Stubs.start()) {
            assertEquals(401, assertThrows(NexusNativeApi.Failure.class, () -> NexusNativeApi.stream(new JSONObject().put("message", "hi"), (name, data) -> { })).code);
        }
    }

    @Test
    public void imageJobsKeepEightDistinctValidIdsAndTheTextHidesEveryLink() {
        StringBuilder text = new StringBuilder("Here:");
        // Builds ten well-formed ids that differ only in one digit (0 to 9), then a repeat of the
        // first id under another path, then a malformed id. imageJobs keeps eight of them, in
        // order, starting with the first.
        for (int i = 0; i < 10; i++) text.append(" [Image ").append(i).append("](/werkruimte?image_job=0000000").append(i).append("-1111-2222-3333-444444444444)");
        text.append(" [again](/new/werkruimte?image_job=00000000-1111-2222-3333-444444444444) [bad](/werkruimte?image_job=0000000000000000000000000000000000-0)");
        List<String> jobs = NexusChatUi.imageJobs(text.toString());
        assertEquals(8, jobs.size());
        assertEquals("00000000-1111-2222-3333-444444444444", jobs.get(0));
        // visibleText drops every link, leaving only the leading word.
        assertEquals("Here:", NexusChatUi.visibleText(text.toString()));
    }

    @Test
    public void richTextStylesHeadingsBulletsBoldCodeAndFencesWithoutTheirMarks() {
        // Marks are removed from the output: the heading's hash, the bullet dash (shown as a
        // bullet sign), the double asterisks, the backticks and both fence lines.
        Spanned out = (Spanned) NexusChatUi.richText("# Title\n- **bold** and `code`\n```\nblock\n```\nafter", 1, 2);
        assertEquals("Title\n• bold and code\nblock\nafter", out.toString());
        // Spans are checked by their range in the output. The bold word carries one BOLD
        // StyleSpan, and the inline code and the fenced line carry one TypefaceSpan each. The text
        // after the fence carries none, so the fence's span stops at its closing line.
        StyleSpan[] bold = out.getSpans(out.toString().indexOf("bold"), out.toString().indexOf("bold") + 4, StyleSpan.class);
        assertTrue(bold.length == 1 && bold[0].getStyle() == Typeface.BOLD);
        assertEquals(1, out.getSpans(out.toString().indexOf("code"), out.toString().indexOf("code") + 4, TypefaceSpan.class).length);
        assertEquals(1, out.getSpans(out.toString().indexOf("block"), out.toString().indexOf("block") + 5, TypefaceSpan.class).length);
        assertEquals(0, out.getSpans(out.toString().indexOf("after"), out.length(), TypefaceSpan.class).length);
    }

    @Test
    public void setMessagesKeepsUserAndAssistantRowsNewestFirstWithUniqueKeys() throws Exception {
        androidx.activity.ComponentActivity activity = Robolectric.buildActivity(androidx.activity.ComponentActivity.class).setup().get();
        // The row factory returns a blank view and the key callback ignores its key, so only the
        // row bookkeeping is exercised.
        NexusChatSurface surface = new NexusChatSurface(activity, "en", "dark", new View(activity), message -> new View(activity), key -> { });
        // Input, by array index: 0 is a user message with id a, 1 is a system message, 2 is a bare
        // string, 3 is an assistant message reusing id a, and 4 is an assistant message without an
        // id.
        surface.setMessages(new JSONArray().put(new JSONObject().put("id", "a").put("role", "user").put("content", "1"))
            .put(new JSONObject().put("role", "system")).put("text").put(new JSONObject().put("id", "a").put("role", "assistant"))
            .put(new JSONObject().put("role", "assistant")), 0, true);
        List<String> keys = new ArrayList<>();
        for (NexusChatRow row : surface.getRows$mobile()) keys.add(row.getKey() + (row.getUser() ? "/user" : ""));
        // Rows come newest first. The system entry and the string are left out. The id-less
        // assistant is keyed by its array index 4. The second row with id a gets suffix 1, which
        // keeps the keys unique.
        assertEquals(List.of("msg:local-4-assistant:0", "msg:a:1", "msg:a:0/user"), keys);
    }
}
