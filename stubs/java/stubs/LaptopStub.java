/*
 * Stand-in of the Creator program on the user's laptop as the HIVE gateway relays it (README,
 * 'Stand-ins'): its status and conversations, their attachments, tool-call details, the project's
 * files and speech, under /v1/mobile/desktop/. The program itself is not rebuilt: a sent message
 * starts a turn with one tool call whose reply is made from the message, completed at a later read
 * of the thread; a stop ends it, as interrupted, at the read after the next. Options:
 *   --laptop-threads FILE     a JSON array of threads {id, turns} to start with; an attachment of
 *                             a message may name a "file" whose bytes it serves
 *   --laptop-thread ID        the active thread (default the first), --laptop-project NAME its project
 *   --laptop-connected BOOL   whether the Creator is connected (default true)
 *   --laptop-files DIR        the project's files, in subfolders too (listed by their paths in DIR)
 *   --laptop-turn-reads N     the reads of the thread that show a turn running (default 1)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Stubs.Refusal;

final class LaptopStub {
    private static final int CHUNK = 256 * 1024, MAX = 20 * 1024 * 1024;
    private final Map<String, JSONObject> threads = new LinkedHashMap<>();
    private final JSONObject status;
    private final Path files;
    /** Attachment bytes by id, uploads in progress by id, tool-call details by id, replies by idempotency key. */
    private final Map<String, byte[]> attachments = new HashMap<>();
    private final Map<String, JSONObject> uploads = new HashMap<>(), details = new HashMap<>(), sent = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> received = new HashMap<>();
    private final Map<String, String> replies = new HashMap<>();
    /** How often each running or stopping turn was read, and how often a turn shows running. */
    private final Map<String, Integer> reads = new HashMap<>();
    private final int turnReads;

    LaptopStub(Map<String, List<String>> options) throws Exception {
        String file = Stubs.option(options, "laptop-threads", null);
        JSONArray given = file == null ? new JSONArray() : new JSONArray(Files.readString(new File(file).toPath()));
        for (int i = 0; i < given.length(); i++) {
            JSONObject thread = given.getJSONObject(i);
            threads.put(thread.getString("id"), thread);
            JSONArray turns = thread.optJSONArray("turns");
            for (int t = 0; turns != null && t < turns.length(); t++) {
                JSONArray items = turns.getJSONObject(t).optJSONArray("items");
                for (int j = 0; items != null && j < items.length(); j++) {
                    JSONArray attached = items.getJSONObject(j).optJSONArray("attachments");
                    for (int a = 0; attached != null && a < attached.length(); a++) {
                        JSONObject attachment = attached.getJSONObject(a);
                        Object path = attachment.remove("file");
                        if (path != null) attachments.put(attachment.getString("id"), Files.readAllBytes(new File(path.toString()).toPath()));
                        attachment.put("size", attachments.getOrDefault(attachment.getString("id"), new byte[0]).length);
                    }
                }
            }
        }
        String first = threads.isEmpty() ? "" : threads.keySet().iterator().next();
        status = new JSONObject().put("connected", Boolean.parseBoolean(Stubs.option(options, "laptop-connected", "true")))
            .put("busy", false).put("threadId", Stubs.option(options, "laptop-thread", first)).put("turnId", "")
            .put("project", Stubs.option(options, "laptop-project", "")).put("progress", new JSONObject().put("label", ""));
        String folder = Stubs.option(options, "laptop-files", null);
        files = folder == null ? null : Path.of(folder).toAbsolutePath().normalize();
        turnReads = Integer.parseInt(Stubs.option(options, "laptop-turn-reads", "1"));
    }

    synchronized void handle(HttpExchange exchange, String path, String key) throws Exception {
        JSONObject body = exchange.getRequestMethod().equals("POST")
            ? new JSONObject(new String(Stubs.body(exchange, 400_000), StandardCharsets.UTF_8)) : new JSONObject();
        JSONObject reply;
        switch (path) {
            case "/v1/mobile/desktop/status": reply = status; break;
            case "/v1/mobile/desktop/thread": reply = new JSONObject().put("thread", read(thread(body.optString("threadId")))); break;
            case "/v1/mobile/desktop/message": reply = key != null && sent.containsKey(key) ? sent.get(key) : message(body, key); break;
            case "/v1/mobile/desktop/stop": reply = stop(body); break;
            case "/v1/mobile/desktop/activate":
                status.put("threadId", thread(body.optString("threadId")).getString("id"));
                reply = new JSONObject().put("threadId", status.getString("threadId"));
                break;
            case "/v1/mobile/desktop/attachments": reply = attachments(body.getJSONObject("request")); break;
            case "/v1/mobile/desktop/messages": reply = attachment(body); break;
            case "/v1/mobile/desktop/details": reply = details(body); break;
            case "/v1/mobile/desktop/speech": reply = speech(body); break;
            default: throw new Refusal(404, "not_found");
        }
        Stubs.json(exchange, 200, reply);
    }

    /** A new id, unlike any a thread file gives. */
    private static String id(String kind) { return kind + "-" + java.util.UUID.randomUUID(); }

    private JSONObject thread(String id) throws Refusal {
        JSONObject thread = threads.get(id);
        if (thread == null) throw new Refusal(404, "thread_not_found");
        return thread;
    }

    /** A running turn ends once read turnReads times, a stopping one once read once. */
    private JSONObject read(JSONObject thread) throws Exception {
        JSONArray turns = thread.optJSONArray("turns");
        for (int i = 0; turns != null && i < turns.length(); i++) {
            JSONObject turn = turns.getJSONObject(i);
            String state = turn.optString("status");
            if (!state.equals("inProgress") && !state.equals("cancelling")) continue;
            if (reads.merge(turn.getString("id"), 1, Integer::sum) > (state.equals("inProgress") ? turnReads : 1)) {
                JSONArray items = turn.getJSONArray("items");
                JSONObject tool = items.getJSONObject(items.length() - 1);
                if (state.equals("inProgress")) {
                    tool.put("status", "completed");
                    items.put(new JSONObject().put("type", "agentMessage").put("id", id("m")).put("text", replies.remove(turn.getString("id"))));
                }
                turn.put("status", state.equals("inProgress") ? "completed" : "interrupted");
                status.put("busy", false).put("turnId", "").put("progress", new JSONObject().put("label", ""));
            }
        }
        return thread;
    }

    private JSONObject message(JSONObject body, String key) throws Exception {
        JSONObject thread = thread(body.optString("threadId"));
        if (!thread.getString("id").equals(status.getString("threadId")) || status.getBoolean("busy")) throw new Refusal(409, "creator_busy");
        String text = body.optString("text");
        JSONArray ids = body.optJSONArray("attachments"), attached = new JSONArray();
        StringBuilder names = new StringBuilder();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject attachment = uploads.get(ids.getString(i));
            if (attachment == null || !attachment.has("id")) throw new Refusal(400, "attachment_unknown");
            attached.put(attachment);
            names.append(names.length() == 0 ? "" : ", ").append(attachment.getString("name"));
        }
        String turnId = id("turn"), operation = id("op");
        String reply = "You wrote: " + text + (names.length() == 0 ? "" : " (attached: " + names + ")");
        replies.put(turnId, reply);
        JSONObject turn = new JSONObject().put("id", turnId).put("status", "inProgress").put("items", new JSONArray()
            .put(new JSONObject().put("type", "userMessage").put("id", id("m")).put("attachments", attached)
                .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text))))
            .put(new JSONObject().put("type", "mcpToolCall").put("id", operation).put("tool", "search_files").put("status", "inProgress")));
        if (!thread.has("turns")) thread.put("turns", new JSONArray());
        thread.getJSONArray("turns").put(turn);
        details.put(operation, new JSONObject().put("threadId", thread.getString("id")).put("id", operation)
            .put("command", "search_files \"" + text + "\"").put("output", attached.length() + " attachment(s)" + (names.length() == 0 ? "" : ": " + names)).put("exitCode", 0));
        status.put("busy", true).put("turnId", turnId).put("progress", new JSONObject().put("label", "Hive bekijkt bestanden en mogelijkheden…"));
        JSONObject confirmation = new JSONObject().put("threadId", thread.getString("id")).put("turnId", turnId);
        if (key != null) sent.put(key, confirmation);
        return confirmation;
    }

    private JSONObject stop(JSONObject body) throws Exception {
        JSONArray turns = thread(body.optString("threadId")).optJSONArray("turns");
        JSONObject turn = turns == null || turns.length() == 0 ? null : turns.getJSONObject(turns.length() - 1);
        if (turn == null || !turn.getString("id").equals(body.optString("turnId")) || !turn.optString("status").equals("inProgress")) {
            throw new Refusal(409, "no_active_turn");
        }
        turn.put("status", "cancelling");
        reads.remove(turn.getString("id"));
        return new JSONObject().put("threadId", body.optString("threadId")).put("turnId", turn.getString("id")).put("state", "cancelling");
    }

    /** Uploads (begin, chunk, finish, cancel), checked by size and SHA-256, and the project's files (files, read). */
    private JSONObject attachments(JSONObject request) throws Exception {
        String id = request.optString("uploadId");
        switch (request.optString("action")) {
            case "begin":
                if (request.getLong("size") > MAX) throw new Refusal(413, "attachment_too_large");
                id = id("att");
                uploads.put(id, new JSONObject().put("name", request.getString("name")).put("size", request.getLong("size")).put("sha256", request.getString("sha256")));
                received.put(id, new ByteArrayOutputStream());
                return new JSONObject().put("uploadId", id);
            case "chunk": {
                ByteArrayOutputStream data = received.get(id);
                if (data == null || request.getInt("offset") != data.size()) throw new Refusal(409, "upload_offset");
                data.write(Base64.getDecoder().decode(request.getString("data")));
                if (data.size() > uploads.get(id).getLong("size")) throw new Refusal(409, "upload_size");
                return new JSONObject().put("received", data.size());
            }
            case "finish": {
                ByteArrayOutputStream data = received.remove(id);
                JSONObject upload = uploads.get(id);
                if (data == null) throw new Refusal(404, "upload_unknown");
                byte[] bytes = data.toByteArray();
                if (bytes.length != upload.getLong("size") || !UpdateStub.sha256(bytes).equals(upload.getString("sha256"))) {
                    uploads.remove(id);
                    throw new Refusal(409, "upload_mismatch");
                }
                attachments.put(id, bytes);
                upload.put("id", id).put("image", upload.getString("name").matches("(?i).*\\.(png|jpe?g|gif|webp)$")).remove("sha256");
                return new JSONObject().put("attachment", upload);
            }
            case "cancel":
                uploads.remove(id);
                received.remove(id);
                return new JSONObject().put("cancelled", true);
            case "files": {
                JSONArray list = new JSONArray();
                if (files != null && Files.isDirectory(files)) try (Stream<Path> found = Files.walk(files)) {
                    for (Path file : (Iterable<Path>) found.filter(Files::isRegularFile).sorted()::iterator)
                        list.put(new JSONObject().put("relative", files.relativize(file).toString().replace(File.separatorChar, '/')).put("size", Files.size(file)));
                }
                return new JSONObject().put("files", list);
            }
            case "read": {
                // A path that leaves the project's folder is refused like a missing file.
                Path file = files == null ? null : files.resolve(request.optString("relative")).normalize();
                if (file == null || !file.startsWith(files) || !Files.isRegularFile(file)) throw new Refusal(404, "file_not_found");
                return chunk(Files.readAllBytes(file), request);
            }
            default: throw new Refusal(400, "action_unknown");
        }
    }

    /** One chunk of BYTES from the request's offset; a hash the request names must still hold. */
    private static JSONObject chunk(byte[] bytes, JSONObject request) throws Exception {
        String hash = UpdateStub.sha256(bytes);
        if (request.has("sha256") && !request.getString("sha256").equals(hash)) throw new Refusal(409, "file_changed");
        int offset = request.optInt("offset");
        if (offset < 0 || offset > bytes.length) throw new Refusal(416, "offset_invalid");
        byte[] part = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + CHUNK));
        return new JSONObject().put("offset", offset).put("size", bytes.length).put("sha256", hash).put("data", Base64.getEncoder().encodeToString(part));
    }

    /** A message's attachment: a preview (a PNG thumbnail of an image, an excerpt of text) or its bytes in chunks. */
    private JSONObject attachment(JSONObject request) throws Exception {
        JSONObject found = null;
        JSONArray turns = thread(request.optString("threadId")).optJSONArray("turns");
        for (int t = 0; turns != null && t < turns.length(); t++) {
            JSONArray items = turns.getJSONObject(t).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONArray attached = items.getJSONObject(j).optJSONArray("attachments");
                if (!items.getJSONObject(j).optString("id").equals(request.optString("messageId")) || attached == null) continue;
                for (int a = 0; a < attached.length(); a++) {
                    if (attached.getJSONObject(a).optString("id").equals(request.optString("attachmentId"))) found = attached.getJSONObject(a);
                }
            }
        }
        byte[] bytes = found == null ? null : attachments.get(found.getString("id"));
        if (bytes == null) throw new Refusal(404, "attachment_not_found");
        if (request.optString("action").equals("read")) return chunk(bytes, request);
        JSONObject preview = new JSONObject().put("name", found.getString("name"));
        BufferedImage image = found.optBoolean("image") ? ImageIO.read(new ByteArrayInputStream(bytes)) : null;
        if (image != null) {
            BufferedImage thumbnail = new BufferedImage(96, Math.max(1, image.getHeight() * 96 / image.getWidth()), BufferedImage.TYPE_INT_RGB);
            thumbnail.getGraphics().drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), null);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(thumbnail, "png", png);
            return preview.put("thumbnail", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        return preview.put("excerpt", text.substring(0, Math.min(200, text.length())));
    }

    private JSONObject details(JSONObject request) throws Exception {
        JSONObject found = details.get(request.optString("messageId"));
        if (found == null || !found.getString("threadId").equals(request.optString("threadId"))) throw new Refusal(404, "details_not_found");
        return found;
    }

    /** Speech is silence, 10 ms a character, in the fields the app checks. */
    private JSONObject speech(JSONObject request) throws Exception {
        byte[] wav = Stubs.silence(80 * Math.max(1, request.optString("text").length()));
        return new JSONObject().put("schema", "hive.speech.audio/v1").put("voice", request.optString("voice")).put("language", request.optString("language"))
            .put("style", request.optString("style")).put("mime", "audio/wav").put("audio", Base64.getEncoder().encodeToString(wav));
    }
}
