/*
 * Sends cookie-authenticated HTTPS requests to one fixed origin and turns the replies into JSON
 * objects, byte arrays, a sequence of server-sent events or a file on disk. Every request is built
 * by connect, which admits only allow-listed paths, attaches the WebView cookie store's cookies
 * and writes any body before it returns. Each caller then checks the status, in most cases stores
 * returned cookies through cookies, reads the body through a size-capped reader and disconnects in
 * a finally block. Login and logout judge their outcome by reading the session endpoint again
 * afterwards. The Studio calls check the session's role, account key and disabled applications
 * before the request, and downloads check them again after the transfer.
 */
package eu.galvivo.creator.mobile;

import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared authenticated HTTPS client for native Hive session and Nexus operations. */
final class NexusNativeApi {
    /**
     * Base of every request URL and the value sent as Origin and as the Referer prefix on non-GET
     * requests; paths are appended to it directly, so they must begin with a slash.
     */
    static final String ORIGIN = "https://webchat.example";
    /**
     * Cap of 4 MiB (4,194,304) applied to JSON reply bodies, attachment images and the running
     * character total of an event stream.
     */
    static final int LIMIT = 4 * 1024 * 1024;

    /**
     * Receives each parsed event of stream in arrival order; an exception thrown here stops the
     * stream and propagates out of stream after the connection is disconnected.
     */
    interface Events { void event(String name, JSONObject data) throws Exception; }

    /**
     * Carries the HTTP status of a rejected reply; the session checks below also throw it with 401
     * or 403 when the session does not match, so code is not always a status the server sent.
     */
    static final class Failure extends IOException {
        final int code;
        Failure(int code) { super("HTTP " + code); this.code = code; }
    }

    /**
     * Accepts only the 8-4-4-4-12 hexadecimal UUID layout, in either letter case; null gives
     * false.
     */
    static boolean id(String value) {
        return value != null && value.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    }

    /**
     * Applied before an identifier is joined into a URL path, so slashes, dots or query characters
     * can never reach the path; it throws instead of returning a fallback.
     */
    static String segment(String value) {
        if (!id(value)) throw new IllegalArgumentException("Invalid identifier");
        return value;
    }

    /**
     * Returns a connection whose method, headers and any body are already set and written; callers
     * must still read the response code and disconnect. timeout limits each read, while connecting
     * always waits up to 15 seconds.
     */
    static HttpsURLConnection connect(String path, String method, byte[] body, String type, String accept, int timeout) throws IOException {
        // A path is admitted if it starts with /api/, is the speech endpoint sent with POST, or
        // passes studioPath for this method; in each case it is still rejected if it starts with
        // //, or contains a backslash, carriage return, line feed or "..".
        if (path == null || (!path.startsWith("/api/")
            && !("/hive-natural-speech".equals(path) && "POST".equals(method))
            && !studioPath(path, method))
            || path.startsWith("//") || path.contains("\\")
            || path.contains("\r") || path.contains("\n") || path.contains("..")) {
            throw new IOException("Invalid API path");
        }
        URL url = new URL(ORIGIN + path);
        // The complete URL must also pass WebChatPolicy.trusted before any connection is opened.
        if (!WebChatPolicy.trusted(url.toString())) throw new IOException("Untrusted API");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reply reaches the caller as its own status code;
        // this is why logout and login count 302 and 303 as success.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("User-Agent", "HiveChatAndroid/2.0.4 Native");
        connection.setRequestProperty("Cache-Control", "no-store");
        // Cookies come from the WebView's shared CookieManager for this URL, so native calls run
        // in the same session as the web content.
        String cookie = CookieManager.getInstance().getCookie(url.toString());
        if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        if (!"GET".equals(method)) {
            connection.setRequestProperty("Origin", ORIGIN);
            connection.setRequestProperty("Referer", ORIGIN + "/");
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            // Fixed-length streaming sends the exact Content-Length. Because the body is written
            // before connect returns, a caller that needs more headers passes null and writes the
            // body itself, as uploadDocument does.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
        }
        return connection;
    }

    /**
     * Copies each Set-Cookie header, matched in any letter case, into the CookieManager under the
     * request URL, then flushes the store so the cookies persist. The status line's null key fails
     * equalsIgnoreCase and is skipped. Call this only after getResponseCode, once headers exist.
     */
    static void cookies(HttpsURLConnection connection) {
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String value : header.getValue()) CookieManager.getInstance().setCookie(connection.getURL().toString(), value);
        }
        CookieManager.getInstance().flush();
    }

    /**
     * Reads the whole stream into memory in 8 KiB chunks and closes it. It throws as soon as the
     * total would pass limit, so a reply of exactly limit bytes passes and one more byte fails. An
     * empty stream gives a zero-length array.
     */
    static byte[] read(InputStream input, int limit) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = source.read(buffer)) != -1) {
                if (output.size() + count > limit) throw new IOException("Response too large");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * A null request sends no body. Any 2xx reply is parsed as a JSON object, and an empty body
     * becomes an empty object; any other status throws Failure.
     */
    static JSONObject json(String path, String method, JSONObject request) throws Exception {
        byte[] body = request == null ? null : request.toString().getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = connect(path, method, body, "application/json; charset=utf-8", "application/json", 30_000);
        try {
            int status = connection.getResponseCode();
            // Cookies are stored before the status check, so even a rejecting reply can replace or
            // clear session cookies.
            cookies(connection);
            if (status < 200 || status >= 300) throw new Failure(status);
            byte[] payload = read(connection.getInputStream(), LIMIT);
            return payload.length == 0 ? new JSONObject() : new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } finally { connection.disconnect(); }
    }

    static JSONObject get(String path) throws Exception { return json(path, "GET", null); }
    /**
     * The authenticated, role, accountKey and disabledApplications fields of this reply drive the
     * login, owner and Studio checks below.
     */
    static JSONObject session() throws Exception { return get("/api/auth/session"); }

    /**
     * Posts the logout and accepts 2xx, 302 or 303, then reads the session again and throws if it
     * still reports authenticated.
     */
    static void logout() throws Exception {
        HttpsURLConnection connection = connect("/api/auth/logout", "POST", null, "application/json", "application/json", 20_000);
        try {
            int status = connection.getResponseCode(); cookies(connection);
            if (status < 200 || (status >= 300 && status != 302 && status != 303)) throw new Failure(status);
        } finally { connection.disconnect(); }
        if (session().optBoolean("authenticated")) throw new IOException("Logout not confirmed");
    }

    static JSONObject login(String username, String password, boolean remember) throws Exception {
        // Any existing session is ended first, and the method refuses to continue if one survives,
        // so the new login cookies never mix with an old session.
        logout();
        if (session().optBoolean("authenticated")) throw new IOException("Previous session still active");
        // Only the name commander, in any case and with surrounding spaces trimmed, takes the
        // operator route with a JSON body that always sends the literal name commander. Every
        // other name goes to the public route as a form body with log, pwd and remember set to 1
        // or 0. For example, " Commander " posts to /api/auth/login.
        boolean operator = "commander".equalsIgnoreCase(username.trim());
        String path = operator ? "/api/auth/login" : "/api/public-login";
        String type;
        String body;
        if (operator) {
            type = "application/json";
            body = new JSONObject().put("username", "commander")
                .put("password", password).put("remember", remember).toString();
        } else {
            type = "application/x-www-form-urlencoded";
            body = "log=" + URLEncoder.encode(username.trim(), "UTF-8")
                + "&pwd=" + URLEncoder.encode(password, "UTF-8")
                + "&remember=" + (remember ? "1" : "0");
        }
        HttpsURLConnection connection = connect(
            path, "POST", body.getBytes(StandardCharsets.UTF_8), type, "application/json", 30_000
        );
        try {
            int status = connection.getResponseCode(); cookies(connection);
            if (status < 200 || (status >= 300 && status != 302 && status != 303)) throw new Failure(status);
        } finally { connection.disconnect(); }
        // The POST reply body is never read. Success is judged only by a fresh session that must
        // be authenticated and carry role operator for the operator route, or customer otherwise;
        // anything else throws Failure(401).
        JSONObject status = session();
        if (!status.optBoolean("authenticated")) throw new Failure(401);
        String expected = operator ? "operator" : "customer";
        if (!expected.equals(status.optString("role"))) throw new Failure(401);
        return status;
    }

    /**
     * Joins the data lines of one event with newlines and parses them as JSON, takes the event
     * name from the last event: line, and dispatches the event on a blank line. It returns
     * normally only after an event named done, error, holding, cancelled or canceled; if the
     * stream ends first, it throws.
     */
    static void stream(JSONObject request, Events events) throws Exception {
        HttpsURLConnection connection = connect(
            "/api/v1/stream", "POST", request.toString().getBytes(StandardCharsets.UTF_8),
            "application/json", "text/event-stream", 330_000
        );
        try {
            int status = connection.getResponseCode(); cookies(connection);
            if (status != 200) throw new Failure(status);
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("text/event-stream"))
                throw new IOException("Unexpected stream content");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), StandardCharsets.UTF_8
            ))) {
                StringBuilder data = new StringBuilder(); String name = ""; String line;
                int total = 0; int count = 0;
                while ((line = reader.readLine()) != null) {
                    // The interrupt flag is polled once per line, so a thread waiting in readLine
                    // only notices an interrupt after the next line arrives or the read times out.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    // total counts characters, not bytes, and leaves out line terminators; for
                    // example, 1,000 lines of 5,000 characters reach 5,000,000 and pass LIMIT. A
                    // single line longer than 262,144 characters fails at once.
                    total += line.length();
                    if (total > LIMIT || line.length() > 262_144) throw new IOException("Stream limit");
                    if (line.isEmpty()) {
                        // A blank line with no buffered data only resets the name, so keep-alive
                        // blank lines are not counted or dispatched.
                        if (data.length() > 0) {
                            if (++count > 100_000) throw new IOException("Event limit");
                            events.event(name, new JSONObject(data.toString()));
                            if (Arrays.asList("done", "error", "holding", "cancelled", "canceled").contains(name)) return;
                        }
                        data.setLength(0); name = ""; continue;
                    }
                    // Any other line, such as a comment starting with a colon or an id: field, is
                    // ignored.
                    if (line.startsWith("event:")) name = line.substring(6).trim();
                    else if (line.startsWith("data:")) {
                        if (data.length() > 0) data.append('\n');
                        // Only a single leading space after "data:" is removed; further spaces
                        // stay part of the value.
                        data.append(line.substring(5).replaceFirst("^ ", ""));
                        if (data.length() > 262_144) throw new IOException("Event too large");
                    }
                }
            }
            throw new IOException("Stream ended without terminal event");
        } finally { connection.disconnect(); }
    }

    /**
     * The reply must have status 200 and is capped at 32 MiB; no cookies from this reply are
     * stored.
     */
    static byte[] file(String fileId) throws Exception {
        HttpsURLConnection connection = connect(
            "/api/v1/studio/files/" + segment(fileId), "GET", null,
            "application/json", "application/octet-stream", 60_000
        );
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new Failure(status);
            return read(connection.getInputStream(), 32 * 1024 * 1024);
        } finally { connection.disconnect(); }
    }

    static byte[] creatorArchive(String taskId) throws Exception {
        HttpsURLConnection connection = connect(
            "/api/v1/creator/tasks/" + segment(taskId) + "/archive", "GET", null,
            "application/json", "application/octet-stream", 60_000
        );
        try {
            int status = connection.getResponseCode(); if (status != 200) throw new Failure(status);
            return read(connection.getInputStream(), 32 * 1024 * 1024);
        } finally { connection.disconnect(); }
    }

    /**
     * A frame must arrive with status 200, an image/jpeg content type and at most 512 KiB; the
     * 15-second read timeout keeps a stalled frame from blocking for long.
     */
    static byte[] desktopFrame(String jobId) throws Exception {
        HttpsURLConnection connection = connect(
            "/api/v1/remote/jobs/" + segment(jobId) + "/frame", "GET", null,
            "application/json", "image/jpeg", 15_000
        );
        try {
            int status = connection.getResponseCode(); if (status != 200) throw new Failure(status);
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("image/jpeg")) {
                throw new IOException("Unexpected desktop frame");
            }
            return read(connection.getInputStream(), 512 * 1024);
        } finally { connection.disconnect(); }
    }

    /**
     * Throws Failure(401) unless the current session is authenticated and its accountKey equals
     * ownerHash; a null or empty ownerHash always fails.
     */
    static void requireOwner(String ownerHash) throws Exception {
        JSONObject status = session();
        if (ownerHash == null || ownerHash.isEmpty() || !status.optBoolean("authenticated")
            || !ownerHash.equals(status.optString("accountKey"))) throw new Failure(401);
    }

    static String imagePath(String conversationId, String imageId) {
        return "/api/v1/conversations/" + segment(conversationId) + "/images/" + segment(imageId);
    }

    static JSONObject imageStatus(String conversationId, String imageId, String messageId) throws Exception {
        // message_id is added only when messageId is a valid UUID; any other value is left out
        // rather than rejected.
        return get(imagePath(conversationId, imageId) + (id(messageId) ? "?message_id=" + segment(messageId) : ""));
    }

    static byte[] imageContent(String conversationId, String imageId) throws Exception {
        return media(imagePath(conversationId, imageId) + "/content", "image/png", 8 * 1024 * 1024);
    }

    static byte[] attachmentImage(String attachmentId) throws Exception {
        // Any image/ subtype is accepted for attachments, up to LIMIT bytes.
        return media("/api/v1/attachments/" + segment(attachmentId), "image/", LIMIT);
    }

    /**
     * prefix is used both as the Accept header and as the required lower-case start of the reply's
     * Content-Type. Only status 200 is accepted.
     */
    static byte[] media(String path, String prefix, int limit) throws Exception {
        HttpsURLConnection connection = connect(path, "GET", null, "application/json", prefix, 30_000);
        try {
            int status = connection.getResponseCode(); if (status != 200) throw new Failure(status);
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith(prefix)) throw new IOException("Unexpected media type");
            return read(connection.getInputStream(), limit);
        } finally { connection.disconnect(); }
    }

    /**
     * Works like json, but takes a raw body and content type from the caller and uses a 60-second
     * read timeout.
     */
    static JSONObject binaryJson(String path, String method, byte[] body, String type) throws Exception {
        HttpsURLConnection connection = connect(path, method, body, type, "application/json", 60_000);
        try {
            int status = connection.getResponseCode(); cookies(connection);
            if (status < 200 || status >= 300) throw new Failure(status);
            byte[] payload = read(connection.getInputStream(), LIMIT);
            return payload.length == 0 ? new JSONObject() : new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } finally { connection.disconnect(); }
    }

    static JSONObject uploadPhoto(byte[] body) throws Exception {
        // Empty photos and those over 2 MiB (2,097,152 bytes) are rejected before any network
        // call; the body is labelled image/jpeg whatever its bytes contain.
        if (body.length == 0 || body.length > 2 * 1024 * 1024) throw new IOException("Photo size");
        return binaryJson("/api/v1/attachments", "POST", body, "image/jpeg");
    }

    static JSONObject uploadDocument(String name, byte[] body, String ownerHash) throws Exception {
        // Size, from 1 byte to 20 MiB, and ownership are both checked before any connection is
        // opened.
        if (body.length == 0 || body.length > 20 * 1024 * 1024) throw new IOException("Document size");
        requireOwner(ownerHash);
        String path = "/api/v1/attachments/file";
        // No body is given to connect, so the filename header can still be set here before the
        // body is written.
        HttpsURLConnection connection = connect(
            path, "POST", null, "application/octet-stream", "application/json", 60_000
        );
        try {
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // The name passes through WebChatPolicy.filename and is then percent-encoded; + is
            // replaced by %20 so spaces arrive as %20 rather than in form encoding.
            connection.setRequestProperty(
                "X-Hive-Filename",
                URLEncoder.encode(
                    WebChatPolicy.filename(name), "UTF-8"
                ).replace("+", "%20")
            );
            connection.setDoOutput(true); connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode(); cookies(connection);
            if (status < 200 || status >= 300) throw new Failure(status);
            // Unlike json, an empty reply body makes the JSONObject constructor throw.
            return new JSONObject(new String(read(connection.getInputStream(), LIMIT), StandardCharsets.UTF_8));
        } finally { connection.disconnect(); }
    }

    static byte[] speak(String text, String voice) throws Exception {
        // Text must be 1 to 240 characters long, and voice must be nl, en or pl; a null voice
        // fails the list check.
        if (text.isEmpty() || text.length() > 240 || !Arrays.asList("nl", "en", "pl").contains(voice)) {
            throw new IOException("Speech input");
        }
        HttpsURLConnection connection = connect(
            "/hive-natural-speech", "POST",
            new JSONObject().put("text", text).put("lang", voice).toString()
                .getBytes(StandardCharsets.UTF_8), "application/json", "audio/*", 45_000
        );
        try {
            int status = connection.getResponseCode(); if (status != 200) throw new Failure(status);
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("audio/")) throw new IOException("No audio response");
            return read(connection.getInputStream(), 8 * 1024 * 1024);
        } finally { connection.disconnect(); }
    }

    static boolean studioId(String value) {
        // Requires exactly 32 lower-case hex characters; upper case fails because the pattern has
        // no case flag.
        return value != null && value.matches("[0-9a-f]{32}");
    }

    static boolean studioTrack(String value) {
        // Requires three digits and an mp3 or wav extension, for example 007.mp3.
        return value != null && value.matches("[0-9]{3}\\.(?:mp3|wav)");
    }

    /**
     * Lists the Studio routes outside /api/ for each method. GET covers the state route and the
     * job, track and video downloads. POST covers creating jobs, voices and drafts, updating a
     * draft, and rendering a track's video. Any other method returns false. matches must cover the
     * whole path, so a query string fails.
     */
    static boolean studioPath(String path, String method) {
        if (path == null || method == null) return false;
        if ("GET".equals(method)) {
            return path.equals("/hive-media-api/state")
                || path.matches("/hive-media-api/jobs/[0-9a-f]{32}/(?:download|tracks/[0-9]{3}\\.(?:mp3|wav))")
                || path.matches("/hive-media-api/videos/[0-9a-f]{32}/download");
        }
        if ("POST".equals(method)) {
            return path.equals("/hive-media-api/jobs")
                || path.equals("/hive-media-api/voices")
                || path.equals("/hive-media-api/drafts")
                || path.matches("/hive-media-api/drafts/[0-9a-f]{32}")
                || path.matches("/hive-media-api/jobs/[0-9a-f]{32}/tracks/[0-9]{3}\\.(?:mp3|wav)/video");
        }
        return false;
    }

    /**
     * Like requireOwner, but it also requires the operator role and throws Failure(403). A
     * media-studio entry in disabledApplications also rejects.
     */
    static void requireStudioOwner(String ownerHash) throws Exception {
        JSONObject status = session();
        if (ownerHash == null || ownerHash.isEmpty() || !status.optBoolean("authenticated")
            || !"operator".equals(status.optString("role"))
            || !ownerHash.equals(status.optString("accountKey"))) throw new Failure(403);
        JSONArray disabled = status.optJSONArray("disabledApplications");
        if (disabled != null) {
            for (int i = 0; i < disabled.length(); i += 1) {
                if ("media-studio".equals(disabled.optString(i))) throw new Failure(403);
            }
        }
    }

    static JSONObject studio(String ownerHash, String path, String method, JSONObject request) throws Exception {
        requireStudioOwner(ownerHash);
        // Ownership is checked first, then the route, so a bad route gets its own error before
        // connect's generic one.
        if (!studioPath(path, method)) throw new IOException("Invalid Studio route");
        return json(path, method, request);
    }

    static void studioDownload(String ownerHash, String path, String kind, File destination) throws Exception {
        requireStudioOwner(ownerHash);
        // The state route is the only allowed GET route that is not a download, so it is excluded
        // here.
        if (!studioPath(path, "GET") || path.endsWith("/state")) throw new IOException("Invalid Studio download");
        HttpsURLConnection connection = connect(path, "GET", null, "application/json", kind, 60_000);
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new Failure(status);
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith(kind)) {
                throw new IOException("Unexpected Studio media");
            }
            String lengthHeader = connection.getHeaderField("Content-Length");
            // Without a Content-Length header, declared is -1, so only the received-byte cap and
            // the non-empty check apply. A declared size over 128 MiB (134,217,728 bytes) is
            // rejected before reading.
            long declared = lengthHeader == null ? -1 : Long.parseLong(lengthHeader);
            if (declared > 134217728L) {
                throw new IOException("Studio file exceeds mobile limit");
            }
            long received = 0;
            try (InputStream input = connection.getInputStream();
                FileOutputStream output = new FileOutputStream(destination)) {
                byte[] buffer = new byte[32768];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException();
                    }
                    received += count;
                    if (received > 134217728L) {
                        throw new IOException("Studio file exceeds mobile limit");
                    }
                    output.write(buffer, 0, count);
                }
            }
            // A zero-byte body, or a byte count that differs from a declared length, means the
            // transfer was cut short.
            if (received == 0 || (declared >= 0 && received != declared)) {
                throw new IOException("Incomplete Studio media");
            }
            // Ownership is checked again after writing, so a session that changed during the
            // download throws and the file is removed.
            requireStudioOwner(ownerHash);
        } catch (Throwable failure) {
            destination.delete();
            throw failure;
        } finally {
            connection.disconnect();
        }
    }
}
