/*
 * Turns a thread payload into an immutable view model for the conversation screen. read checks the
 * thread id, then walks every turn and its items in order: user and agent messages become Message
 * entries, tool calls become step lines and operation records, and each turn with a non-blank user
 * prompt becomes a RequestStatus. The model's own label and busy flag come from the status of the
 * last non-null turn. Dutch user-facing labels come from stateLabel and activityLabel, which
 * RequestStatus also uses for its per-request text.
 */
package eu.galvivo.creator.mobile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parses conversation turns into messages, tool steps and per-request statuses. */
public final class ConversationModel {
    /**
     * One displayed message. id, attachments and reactions are read from the raw item when one is
     * given. Constructors without a raw item pass an empty object, so id becomes the empty string
     * and both collections are empty rather than null.
     */
    public static final class Message {
        public final String role, text, turnId, id;
        public final JSONArray attachments;
        public final JSONObject reactions;
        Message(String role, String text) { this(role, text, ""); }
        Message(String role, String text, String turnId) { this(role, text, turnId, new JSONObject()); }
        Message(String role, String text, String turnId, JSONObject raw) {
            this.role = role; this.text = text; this.turnId = turnId;
            id = raw.optString("id");
            attachments = raw.optJSONArray("attachments") == null ? new JSONArray() : raw.optJSONArray("attachments");
            reactions = raw.optJSONObject("reactions") == null ? new JSONObject() : raw.optJSONObject("reactions");
        }
    }

    /**
     * Per-turn summary. state is either the turn status or one of the research states from
     * researchState. steps holds the raw step lines and friendlySteps the ToolDescriptions texts,
     * one of each per tool call, in order.
     */
    public static final class RequestStatus {
        public final String id, state, question, activeTool, lastTool;
        public final List<String> steps, friendlySteps;
        public final int completed, failed;
        /**
         * Assigned by read after construction, replacing the empty default with an unmodifiable
         * list of the turn's raw tool call items.
         */
        public List<JSONObject> operations = Collections.emptyList();
        RequestStatus(String id, String state, String question, List<String> steps, List<String> friendly,
                String activeTool, String lastTool, int completed, int failed) {
            this.id = id; this.state = state; this.question = question;
            this.steps = Collections.unmodifiableList(steps); friendlySteps = Collections.unmodifiableList(friendly);
            this.activeTool = activeTool; this.lastTool = lastTool; this.completed = completed; this.failed = failed;
        }
        public boolean busy() { return ConversationModel.isRunning(state); }
        /**
         * Busy states read as queued, cancelling, thinking when no tool is running, or the
         * activity text for activeTool. Finished states use stateLabel, except completed, which
         * reports failures first. For example, completed with steps present, completed=2 and
         * failed=0 gives "Gereed · 2 stappen", and failed=1 gives "Antwoord ontvangen · 1
         * stap(pen) niet gelukt". completed counts only finished calls, so it can be lower than
         * the number of steps.
         */
        public String label() { boolean b = busy(); return b ?
                (state.equals("queued") ? "In wachtrij" : state.equals("cancelling") ?
                        "Hive stopt deze opdracht…" : activeTool.isEmpty() ? "Hive denkt na over deze vraag…" : activityLabel(activeTool)) :
                (state.equals("completed") ? (failed > 0 ? "Antwoord ontvangen · " + failed + " stap(pen) niet gelukt" : "Gereed" +
                        (steps.isEmpty() ? "" : " · " + completed + " stappen")) : ConversationModel.stateLabel(state)); }
        /** Live progress is used only for the exact active request and never exposes raw tool identities. */
        public boolean matchesLive(String threadId, JSONObject live) { return live != null && busy() &&
                live.optBoolean("connected") && live.optBoolean("busy") &&
                threadId.equals(live.optString("threadId")) && id.equals(live.optString("turnId")); }
        /**
         * Falls back to label() unless the live snapshot matches this request. It also falls back
         * when the progress label is empty, longer than 180 characters, or contains a
         * letters_underscore_letters token; a label containing read_file, for example, is replaced
         * by label().
         */
        public String liveLabel(String threadId, JSONObject live) {
            if (!matchesLive(threadId, live)) return label();
            JSONObject p = live.optJSONObject("progress"); String n = p == null ? "" : p.optString("label", "");
            return n.isEmpty() || n.length() > 180 || n.matches(".*[a-zA-Z]+_[a-zA-Z_]+.*") ? label() : n;
        }
    }

    public final List<Message> messages;
    public final List<String> steps;
    public final List<RequestStatus> requests;
    public final String turnId, label;
    public final boolean busy;

    private ConversationModel(List<Message> messages, List<String> steps, List<RequestStatus> requests,
                              String turnId, String label, boolean busy) {
        this.messages = Collections.unmodifiableList(messages); this.steps = Collections.unmodifiableList(steps);
        this.requests = Collections.unmodifiableList(requests);
        this.turnId = turnId; this.label = label; this.busy = busy;
    }

    /**
     * Linear search that returns the first request whose turn id matches, or null when none does.
     */
    public RequestStatus request(String id) {
        for (RequestStatus request : requests) if (request.id.equals(id)) return request;
        return null;
    }

    /**
     * Throws IllegalArgumentException when the payload has no thread object or its id differs from
     * expectedThreadId, so data for another conversation is rejected.
     */
    public static ConversationModel read(String expectedThreadId, JSONObject payload) {
        JSONObject thread = payload.optJSONObject("thread");
        if (thread == null || !expectedThreadId.equals(thread.optString("id")))
            throw new IllegalArgumentException("Een ander gesprek ontvangen; probeer opnieuw");
        List<Message> messages = new ArrayList<>(); List<String> steps = new ArrayList<>();
        List<RequestStatus> requests = new ArrayList<>();
        // Tracks the last non-null turn. An empty latestStatus after the loop selects the
        // start-of-conversation label.
        String latestTurn = ""; String latestStatus = "";
        JSONArray turns = thread.optJSONArray("turns");
        for (int i = 0; turns != null && i < turns.length(); i++) {
            JSONObject turn = turns.optJSONObject(i); if (turn == null) continue;
            String turnId = turn.optString("id"); latestTurn = turnId;
            String status = turn.optString("status"); latestStatus = status;
            JSONArray items = turn.optJSONArray("items");
            List<String> physicalSteps = new ArrayList<>(), friendlySteps = new ArrayList<>();
            List<JSONObject> operations = new ArrayList<>();
            // Per-turn accumulators. activeTool ends as the last tool call whose status is
            // running, and lastTool as the last tool call of any status.
            String prompt = "", activeTool = "", lastTool = ""; int completed = 0, failed = 0;
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j); if (item == null) continue;
                switch (item.optString("type")) {
                    case "userMessage":
                        // Joins only the text parts, separated by newlines, and skips parts of
                        // other types, so a message that has only attachments yields empty text.
                        StringBuilder text = new StringBuilder(); JSONArray content = item.optJSONArray("content");
                        for (int ci = 0; content != null && ci < content.length(); ci++) {
                            JSONObject part = content.optJSONObject(ci);
                            if (part != null && "text".equals(part.optString("type"))) {
                                if (text.length() > 0) text.append('\n'); text.append(part.optString("text")); } }
                        // The first non-empty user text in the turn becomes the request's
                        // question, even if later user messages follow.
                        if (prompt.isEmpty()) prompt = text.toString();
                        add(messages, "Jij", text.toString(), turnId, item); break;
                    case "agentMessage": add(messages, "Hive", item.optString("text"), turnId, item); break;
                    case "mcpToolCall":
                        operations.add(item);
                        // A call without a tool name is shown as Bewerking. Each call adds one
                        // line such as "tool · Afgerond" to both the model-wide and the per-turn
                        // step lists.
                        lastTool = item.optString("tool", "Bewerking"); String st = item.optString("status");
                        String line = lastTool + " · " + stateLabel(st); steps.add(line); physicalSteps.add(line);
                        friendlySteps.add(ToolDescriptions.step(lastTool, st));
                        // Only completed and failed are counted; other non-running statuses add a
                        // step but no count.
                        if (isRunning(st)) activeTool = lastTool; else if (st.equals("completed")) completed++;
                        else if (st.equals("failed")) failed++; break;
                }
            }
            // isNull is true for a missing key as well as for JSON null, so a notice is added only
            // for an actual error value, and only when its text is non-blank.
            if (!turn.isNull("error")) add(messages, "Melding", turn.optString("error"), turnId);
            // Turns without a non-blank user prompt contribute messages and steps but no
            // RequestStatus.
            if (!prompt.trim().isEmpty()) {
                RequestStatus request = new RequestStatus(turnId, researchState(turn, status), prompt,
                        physicalSteps, friendlySteps, activeTool, lastTool, completed, failed);
                request.operations = Collections.unmodifiableList(operations); requests.add(request);
            }
        }
        return new ConversationModel(messages, steps, requests, latestTurn,
                latestStatus.isEmpty() ? "Begin dit gesprek met een bericht" : stateLabel(latestStatus),
                isRunning(latestStatus));
    }

    /**
     * Keeps a message when its text is non-blank or the raw item has an attachments array, so
     * attachment-only messages survive with empty text.
     */
    private static void add(List<Message> out, String role, String text, String turnId, JSONObject raw) {
        if (!text.trim().isEmpty() || raw.optJSONArray("attachments") != null) out.add(new Message(role, text, turnId, raw));
    }
    private static void add(List<Message> out, String role, String text, String turnId) {
        if (!text.trim().isEmpty()) out.add(new Message(role, text, turnId));
    }

    /**
     * Checks the keyword groups in order and the first hit wins. run_tests contains no search,
     * write or read keyword but does contain test, so it reads as checking rather than running.
     * Lowercasing with Locale.ROOT keeps matching independent of the device locale.
     */
    public static String activityLabel(String tool) {
        String t = tool.toLowerCase(Locale.ROOT);
        if (t.contains("search") || t.contains("web_") || t.contains("research")) return "Hive onderzoekt bronnen…";
        if (t.contains("write") || t.contains("edit") || t.contains("patch")) return "Hive past een bestand aan…";
        if (t.contains("read") || t.contains("list") || t.contains("catalog") || t.contains("status")) return "Hive bekijkt bestanden en mogelijkheden…";
        if (t.contains("test") || t.contains("verify") || t.contains("inspect")) return "Hive controleert het resultaat…";
        if (t.contains("run") || t.contains("execute")) return "Hive voert een opdracht uit…";
        if (t.contains("install") || t.contains("download")) return "Hive bereidt gereedschappen voor…";
        return "Hive voert een bewerking uit…";
    }

    /**
     * A research object overrides the turn status. queued and researching map to research,
     * resolved and needs_attention map to their own states, and any other research state keeps the
     * turn status.
     */
    private static String researchState(JSONObject turn, String status) {
        JSONObject r = turn.optJSONObject("research");
        if (r == null) return status;
        String s = r.optString("state");
        return s.equals("queued") || s.equals("researching") ? "research" :
                s.equals("resolved") ? "researchResolved" : s.equals("needs_attention") ? "researchAttention" : status;
    }

    /**
     * None of the research states count as running.
     */
    public static boolean isRunning(String state) {
        return Arrays.asList("inProgress", "running", "queued", "cancelling").contains(state); }
    /**
     * Unknown states and the empty string fall to the default label.
     */
    public static String stateLabel(String state) { switch (state) {
        case "inProgress": case "running": return "Hive werkt aan je bericht…"; case "queued": return "In de wachtrij";
        case "cancelling": return "Stoppen…"; case "interrupted": case "cancelled": return "Gestopt";
        case "completed": return "Afgerond"; case "failed": return "Niet gelukt"; case "research": return "In onderzoek bij Hive-Mind";
        case "researchResolved": return "Onderzoek afgerond · uitvoering gecontroleerd";
        case "researchAttention": return "Onderzoek vraagt aandacht"; default: return "Status onbekend";
    } }

    /**
     * The limit counts UTF-8 bytes, not characters: 8,001 two-byte characters make 16,002 bytes
     * and are rejected.
     */
    public static void validateMessage(String text) {
        if (text == null || text.trim().isEmpty()) throw new IllegalArgumentException("Schrijf eerst een bericht");
        if (text.getBytes(StandardCharsets.UTF_8).length > 16_000)
            throw new IllegalArgumentException("Je bericht is te lang; splits het in twee berichten");
    }
}
