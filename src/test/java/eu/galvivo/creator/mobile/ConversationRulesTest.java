package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Stubs;

/** The rules the laptop conversation rests on: reading threads, the active thread's windows, attachment reads, tool words, speech chunks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GatewayPin.class)
public class ConversationRulesTest {
    /**
     * Wraps the turns array, given as raw JSON text, in the thread reply shape that
     * ConversationModel.read takes.
     */
    static JSONObject thread(String id, String turns) throws Exception {
        return new JSONObject("{\"thread\":{\"id\":\"" + id + "\",\"turns\":" + turns + "}}");
    }

    static String user(String text) { return "{\"type\":\"userMessage\",\"content\":[{\"type\":\"text\",\"text\":\"" + text + "\"}]}"; }

    static String tool(String name, String status) { return "{\"type\":\"mcpToolCall\",\"id\":\"op-" + name + "\",\"tool\":\"" + name + "\",\"status\":\"" + status + "\"}"; }

    @Test
    public void readRefusesAnotherThreadAndGivesRolesRequestsStepsAndLabels() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> ConversationModel.read("a", thread("b", "[]")));
        // Four turns: t1 has a question, two tool calls, an answer and a turn error; t2 has
        // research needing attention; t3 holds only a tool call; t4 is still in progress with a
        // running search.
        ConversationModel model = ConversationModel.read("a", thread("a", "["
            + "{\"id\":\"t1\",\"status\":\"completed\",\"error\":\"Disk full\",\"items\":[" + user("Q1") + "," + tool("read_file", "completed") + ","
            + tool("run_tests", "failed") + ",{\"type\":\"agentMessage\",\"text\":\"A1\"}]},"
            + "{\"id\":\"t2\",\"status\":\"completed\",\"research\":{\"state\":\"needs_attention\"},\"items\":[" + user("Q2") + "]},"
            + "{\"id\":\"t3\",\"status\":\"completed\",\"items\":[" + tool("update_plan", "completed") + "]},"
            + "{\"id\":\"t4\",\"status\":\"inProgress\",\"items\":[" + user("Q4") + "," + tool("web_search", "inProgress") + "]}]"));
        StringBuilder roles = new StringBuilder();
        for (ConversationModel.Message message : model.messages) roles.append(message.role).append(' ');
        // Tool calls add no message, t1's error becomes a Melding after its answer, and t3 adds
        // nothing, which gives five roles.
        assertEquals("Jij Hive Melding Jij Jij ", roles.toString());
        assertEquals("a tool-only turn is no request", 3, model.requests.size());
        ConversationModel.RequestStatus first = model.request("t1");
        assertEquals(List.of("Een bestand lezen · Uitgevoerd", "Het resultaat testen · Niet gelukt"), first.friendlySteps);
        assertEquals("Antwoord ontvangen · 1 stap(pen) niet gelukt", first.label());
        assertEquals("Onderzoek vraagt aandacht", model.request("t2").label());
        assertFalse(model.request("t2").busy());
        ConversationModel.RequestStatus running = model.request("t4");
        assertEquals("Hive onderzoekt bronnen…", running.label());
        JSONObject live = new JSONObject("{\"connected\":true,\"busy\":true,\"threadId\":\"a\",\"turnId\":\"t4\",\"progress\":{\"label\":\"Bijna klaar\"}}");
        assertEquals("Bijna klaar", running.liveLabel("a", live));
        live.getJSONObject("progress").put("label", "calls read_file");
        assertEquals("tool names stay out", "Hive onderzoekt bronnen…", running.liveLabel("a", live));
        assertEquals("another thread's progress", "Hive onderzoekt bronnen…", running.liveLabel("b", live.put("progress", new JSONObject().put("label", "Bijna klaar"))));
        // Unlike friendlySteps, steps keep the raw tool names from all turns, t3's included, and
        // word completed as Afgerond instead of Uitgevoerd.
        assertEquals(List.of("read_file · Afgerond", "run_tests · Niet gelukt", "update_plan · Afgerond", "web_search · Hive werkt aan je bericht…"), model.steps);
        assertTrue(model.busy);
        assertThrows(IllegalArgumentException.class, () -> ConversationModel.validateMessage("é".repeat(8001)));
    }

    @Test
    public void theViewedThreadIsCurrentOnlyWhenActiveConnectedAndCheckedWithinFifteenSeconds() throws Exception {
        // The puts below change this one shared object, so each later case keeps the earlier
        // changes: the last one is both idle and disconnected, and only the lost connection stops
        // sending.
        JSONObject state = new JSONObject("{\"connected\":true,\"busy\":true,\"threadId\":\"a\",\"turnId\":\"t4\"}");
        ActiveConversation viewed = new ActiveConversation("a", state, 1000);
        // Checked at 1000, the state counts as current up to 16000, 15000 ms later, but not at
        // 16001 and not at 999, before the check.
        assertTrue(viewed.canStop(16_000));
        assertFalse(viewed.canSend(16_000));
        assertEquals("Actief op de laptop · Hive werkt…", viewed.label(16_000));
        assertFalse(viewed.current(16_001));
        assertFalse("a clock before the check", viewed.current(999));
        assertEquals("Actief laptopgesprek nog niet bevestigd · je tekst blijft bewaard", viewed.label(16_001));
        assertEquals("Je bekijkt een ander gesprek · kies Opties → Activeer dit gesprek", new ActiveConversation("b", state, 1000).label(1000));
        // A turnId of the text "null" counts as no turn, so there is nothing to stop.
        assertFalse(new ActiveConversation("a", state.put("turnId", "null"), 1000).canStop(1000));
        assertTrue(new ActiveConversation("a", state.put("busy", false), 1000).canSend(1000));
        assertFalse(new ActiveConversation("a", state.put("connected", false), 1000).canSend(1000));
    }

    /** A transport that answers from a script, one reply per call. */
    static ChatMessages.Transport script(String... replies) {
        // Each transport call takes the next reply in order; a call past the end throws from
        // removeFirst.
        Deque<String> left = new ArrayDeque<>(List.of(replies));
        return request -> new JSONObject(left.removeFirst());
    }

    static String chunk(int offset, int size, String hash, String data) {
        return "{\"offset\":" + offset + ",\"size\":" + size + ",\"sha256\":\"" + hash + "\",\"data\":\"" + data + "\"}";
    }

    @Test
    public void attachmentReadsRefuseAWrongOffsetSizeOrHashAndAChangedFile() throws Exception {
        String ab = ClientPolicy.sha256("ab".getBytes()), other = ClientPolicy.sha256("xy".getBytes());
        // Two one-byte chunks at offsets 0 and 1, each stating size 2 and the hash of "ab", add up
        // to the whole file.
        assertEquals("ab", new String(ChatMessages.read(script(chunk(0, 2, ab, "YQ=="), chunk(1, 2, ab, "Yg==")), "a", "m", "x")));
        // Each script breaks one rule: a first chunk at offset 1, a size above
        // ChatAttachments.MAX, a malformed hash, a hash that changes between chunks as if the file
        // changed, and data that disagrees with the claimed hash or size.
        String[][] refused = {
            {chunk(1, 2, ab, "YQ==")}, {chunk(0, ChatAttachments.MAX + 1, ab, "YQ==")}, {chunk(0, 2, "ABC", "YQ==")},
            {chunk(0, 2, ab, "YQ=="), chunk(1, 2, other, "Yg==")}, {chunk(0, 2, other, "YWI=")}, {chunk(0, 2, ab, "YWJj")}};
        for (String[] replies : refused) assertThrows(IOException.class, () -> ChatMessages.read(script(replies), "a", "m", "x"));
    }

    @Test
    public void projectFileDownloadsRefuseFilesOverTwentyMegabytes() throws Exception {
        File folder = Files.createTempDirectory("project").toFile();
        // setLength makes the file one byte over ChatAttachments.MAX without writing its contents.
        try (RandomAccessFile big = new RandomAccessFile(new File(folder, "big.bin"), "rw")) { big.setLength(ChatAttachments.MAX + 1); }
        Files.writeString(new File(folder, "small.txt").toPath(), "ok");
        try (Stubs stubs = HiveConversationTest.laptop("--laptop-files", folder.getPath())) {
            HiveCreatorActivity activity = HiveCreatorActivityTest.paired();
            HiveHttp http = new HiveHttp(activity, HiveCreatorActivityTest.GATEWAY, new SecretStore(activity).read());
            assertEquals("ok", new String(ChatAttachments.download(http, "garden", "small.txt")));
            IOException refused = assertThrows(IOException.class, () -> ChatAttachments.download(http, "garden", "big.bin"));
            assertEquals("Maximaal 20 MB per download", refused.getMessage());
        }
    }

    @Test
    public void toolWordsTakeTheFirstMatchInTheirOrder() {
        // Names are matched against the tool words in a fixed order and the first hit wins, so
        // website_publish gives Website beheren; null gets the generic action.
        assertEquals("Eerdere kennis terugzoeken", ToolDescriptions.action("memory_search"));
        assertEquals("Website beheren", ToolDescriptions.action("website_publish"));
        assertEquals("Bestanden doorzoeken", ToolDescriptions.action("search-files"));
        assertEquals("Verbonden computers controleren", ToolDescriptions.action("fleet_status"));
        assertEquals("Een bewerking uitvoeren", ToolDescriptions.action(null));
        assertEquals("Een bestand opslaan · Wordt gestopt", ToolDescriptions.step("save_file", "cancelling"));
    }

    @Test
    public void speechChunksLeaveOutCodeAndLinksAndBreakAtSpacesBySpeed() {
        // The fenced code and the link are dropped, leaving only the plain words.
        assertEquals(List.of("Read this"), SpeechText.chunks("Read ```code```this https://x.example/a", 1f));
        String words = "word ".repeat(60);
        List<String> normal = SpeechText.chunks(words, 1f), slow = SpeechText.chunks(words, 0.7f);
        // At speed 1 the first chunk stays within 140 characters and ends on a whole word; at 0.7
        // the same text splits into more chunks.
        assertTrue(normal.get(0).length() <= 140 && normal.get(0).endsWith("word"));
        assertTrue(slow.size() > normal.size());
        // A 7000-character text with no space still yields only 6000 characters in all, so longer
        // text is cut.
        assertEquals(6000, String.join("", SpeechText.chunks("x".repeat(7000), 1f)).length());
    }

    @Test
    public void onlyTheNewestRequestOfASectionOnTheCurrentScreenCounts() {
        ScreenRequests requests = new ScreenRequests();
        // Tickets are per section: a newer one in conversation supersedes the older, while files
        // keeps its own.
        ScreenRequests.Ticket older = requests.begin("conversation"), newer = requests.begin("conversation"), other = requests.begin("files");
        assertFalse(requests.accepts(older));
        assertTrue(requests.accepts(newer) && requests.accepts(other));
        // enter() starts a new screen, after which no earlier ticket is accepted.
        requests.enter();
        assertFalse(requests.accepts(newer));
    }
}
