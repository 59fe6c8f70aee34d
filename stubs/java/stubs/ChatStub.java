/*
 * Stand-in of the site's portal chat (README 'Stand-ins'), behind SiteStub's sessions. The AI behind
 * the portal is not rebuilt: a reply is made from the message received ("You wrote: ...", with the
 * attachments and model named) and streamed word by word as server-sent events (delta {text}, then
 * done {conversation_id, message}); it is kept only when the whole stream reached the app. A
 * message that asks for an image gets an image job that is ready on its second status check and
 * serves --chat-image FILE (a PNG). Speech is silence as long as the text.
 *   --chat-models a,b   the models listed     --chat-delay MS   pause between words (20)
 *   --chat-end done|error|holding|cancelled   how every stream ends (done)
 *   --chat-raw FILE   sent verbatim as the event stream instead
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatStub {
    record Conversation(String owner, String id, JSONArray messages) {}

    private final Map<String, Conversation> conversations = new HashMap<>();
    private final List<String> order = new ArrayList<>();
    private final Map<String, Integer> images = new HashMap<>();
    private final Map<String, String> attachments = new HashMap<>();
    private final String[] models;
    private final long delay;
    private final String end;
    private final File image, raw;

    ChatStub(Map<String, List<String>> options) {
        models = Stubs.option(options, "chat-models", "hive-fast,hive-deep").split(",");
        delay = Long.parseLong(Stubs.option(options, "chat-delay", "20"));
        end = Stubs.option(options, "chat-end", "done");
        String imageFile = Stubs.option(options, "chat-image", ""), rawFile = Stubs.option(options, "chat-raw", "");
        image = imageFile.isEmpty() ? null : new File(imageFile);
        raw = rawFile.isEmpty() ? null : new File(rawFile);
    }


    private synchronized Conversation conversation(SiteStub.Account account, String id) {
        Conversation found = conversations.get(id);
        return found != null && found.owner().equals(account.key()) ? found : null;
    }

    void handle(HttpExchange exchange, SiteStub.Account account, String method, String path) throws Exception {
        if (account == null) { Stubs.json(exchange, 401, new JSONObject().put("error", "sign in")); return; }
        String[] parts = path.split("/");
        if (method.equals("POST") && path.equals("/api/v1/stream")) {
            stream(exchange, account, new JSONObject(new String(Stubs.body(exchange, 1 << 20), StandardCharsets.UTF_8)));
        } else if (method.equals("GET") && path.equals("/api/v1/models")) {
            JSONArray list = new JSONArray();
            for (String model : models) list.put(new JSONObject().put("id", model).put("name", model));
            Stubs.json(exchange, 200, new JSONObject().put("models", list));
        } else if (method.equals("GET") && path.equals("/api/v1/conversations")) {
            JSONArray list = new JSONArray();
            synchronized (this) {
                for (int i = order.size() - 1; i >= 0; i--) {
                    Conversation item = conversations.get(order.get(i));
                    if (!item.owner().equals(account.key())) continue;
                    String title = item.messages().getJSONObject(0).getString("content");
                    list.put(new JSONObject().put("id", item.id()).put("title", title.length() > 60 ? title.substring(0, 60) : title));
                }
            }
            Stubs.json(exchange, 200, new JSONObject().put("conversations", list));
        } else if (method.equals("GET") && parts.length == 5 && parts[3].equals("conversations")) {
            Conversation item = conversation(account, parts[4]);
            String query = exchange.getRequestURI().getQuery();
            int limit = query != null && query.startsWith("limit=") ? Integer.parseInt(query.substring(6)) : 20;
            if (item == null) { Stubs.json(exchange, 404, new JSONObject().put("error", "no such conversation")); return; }
            JSONArray messages = new JSONArray();
            int before;
            synchronized (this) {
                before = Math.max(0, item.messages().length() - limit);
                for (int i = before; i < item.messages().length(); i++) messages.put(item.messages().get(i));
            }
            Stubs.json(exchange, 200, new JSONObject().put("id", item.id()).put("messages", messages).put("before", before).put("active", false));
        } else if (method.equals("GET") && parts.length >= 7 && parts[5].equals("images")) {
            Integer checks;
            synchronized (this) {
                checks = conversation(account, parts[4]) == null ? null : images.get(parts[6]);
                if (checks != null) images.put(parts[6], checks + 1);
            }
            if (checks == null) Stubs.json(exchange, 404, new JSONObject().put("error", "no such image"));
            else if (parts.length == 8 && parts[7].equals("content") && checks > 0) Stubs.send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
            else if (parts.length == 7) Stubs.json(exchange, 200, new JSONObject().put("status", checks > 0 ? "ready" : "queued"));
            else Stubs.json(exchange, 409, new JSONObject().put("error", "not ready"));
        } else if (method.equals("POST") && (path.equals("/api/v1/attachments") || path.equals("/api/v1/attachments/file"))) {
            byte[] body = Stubs.body(exchange, 21 * 1024 * 1024);
            String header = exchange.getRequestHeaders().getFirst("X-Hive-Filename");
            String name = path.endsWith("/file") && header != null ? URLDecoder.decode(header, StandardCharsets.UTF_8) : "photo.jpg";
            String id = UUID.randomUUID().toString();
            synchronized (this) { attachments.put(id, name); }
            Stubs.json(exchange, 201, new JSONObject().put("id", id).put("name", name).put("size", body.length));
        } else if (method.equals("POST") && path.equals("/hive-natural-speech")) {
            String text = new JSONObject(new String(Stubs.body(exchange, 16_384), StandardCharsets.UTF_8)).optString("text");
            Stubs.send(exchange, 200, "audio/wav", Stubs.silence(480 * Math.max(1, text.length())));
        } else {
            Stubs.json(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }

    private static void event(OutputStream output, String name, JSONObject data) throws IOException {
        output.write(("event: " + name + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    private void stream(HttpExchange exchange, SiteStub.Account account, JSONObject request) throws Exception {
        String message = request.optString("message").trim(), id = request.optString("conversation_id");
        Conversation item = id.isEmpty() ? null : conversation(account, id);
        if (message.isEmpty() || (!id.isEmpty() && item == null)) { Stubs.json(exchange, 400, new JSONObject().put("error", "invalid message")); return; }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream output = exchange.getResponseBody()) {
            if (raw != null) { output.write(Files.readAllBytes(raw.toPath())); return; }
            StringBuilder reply = new StringBuilder("You wrote: " + message);
            JSONArray given = request.optJSONArray("attachments");
            List<String> names = new ArrayList<>();
            for (int i = 0; given != null && i < given.length(); i++) synchronized (this) { names.add(attachments.getOrDefault(given.optString(i), "?")); }
            if (!names.isEmpty()) reply.append(" (attached: ").append(String.join(", ", names)).append(")");
            if (!request.optString("model").isEmpty()) reply.append(" [").append(request.optString("model")).append("]");
            String imageId = UUID.randomUUID().toString();
            boolean picture = image != null && message.toLowerCase().contains("image");
            if (picture) reply.append("\n\n[Image](/werkruimte?image_job=").append(imageId).append(")");
            for (String word : reply.toString().split("(?<= )")) {
                event(output, "delta", new JSONObject().put("text", word));
                Thread.sleep(delay);
            }
            if (!end.equals("done")) {
                event(output, end, new JSONObject().put("message", "The portal ended this reply (" + end + ")."));
                return;
            }
            synchronized (this) {
                if (item == null) {
                    item = new Conversation(account.key(), UUID.randomUUID().toString(), new JSONArray());
                    conversations.put(item.id(), item);
                    order.add(item.id());
                }
                if (picture) images.put(imageId, 0);
            }
            JSONObject answer = new JSONObject().put("id", UUID.randomUUID().toString()).put("role", "assistant").put("content", reply.toString());
            event(output, "done", new JSONObject().put("conversation_id", item.id()).put("message", answer));
            // Kept only once the whole reply reached the app.
            synchronized (this) {
                item.messages().put(new JSONObject().put("id", UUID.randomUUID().toString()).put("role", "user").put("content", message));
                item.messages().put(answer);
            }
        } catch (IOException closed) {
            // The app closed the stream (stop): nothing is kept.
        }
    }
}
