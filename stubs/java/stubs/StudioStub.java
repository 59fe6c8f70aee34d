/*
 * Stand-in of the site's media studio (/hive-media-api, README 'Stand-ins'), behind SiteStub's
 * sessions: one studio per operator account, kept as the requests create its jobs, tracks, videos,
 * voices and drafts. Speech and video rendering are not rebuilt: every track serves the run's audio
 * file (its length read from the WAV header) and every video the run's video file.
 *   --studio-audio FILE   --studio-video FILE
 *   --studio-languages en,nl,pl   --studio-cloning nl,en   --studio-formats portrait,landscape,square
 *   --studio-styles text,nexus   --studio-captions true|false
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class StudioStub {
    private final Map<String, JSONObject> studios = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final File audio, video;
    private final List<String> languages, cloning, formats, styles;
    private final boolean captions;

    StudioStub(Map<String, List<String>> options) {
        audio = file(options, "studio-audio");
        video = file(options, "studio-video");
        languages = list(options, "studio-languages", "en,nl,pl");
        cloning = list(options, "studio-cloning", "nl,en");
        formats = list(options, "studio-formats", "portrait,landscape,square");
        styles = list(options, "studio-styles", "text,nexus");
        captions = !"false".equals(Stubs.option(options, "studio-captions", "true"));
    }


    private static File file(Map<String, List<String>> options, String name) {
        String value = Stubs.option(options, name, "");
        return value.isEmpty() ? null : new File(value);
    }

    private static List<String> list(Map<String, List<String>> options, String name, String fallback) {
        String value = Stubs.option(options, name, fallback);
        return value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
    }

    private String id() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return java.util.HexFormat.of().formatHex(bytes);
    }

    /** Seconds of a PCM WAV file (data bytes / byte rate); NaN when the file is not one. */
    static double seconds(File file) throws Exception {
        if (file == null) return Double.NaN;
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.limit() < 44 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) return Double.NaN;
        int byteRate = 0;
        for (int at = 12; at + 8 <= wav.limit(); at += 8 + wav.getInt(at + 4)) {
            int chunk = wav.getInt(at), size = wav.getInt(at + 4);
            if (chunk == 0x20746d66) byteRate = wav.getInt(at + 16);
            if (chunk == 0x61746164 && byteRate > 0) return (double) Math.min(size, wav.limit() - at - 8) / byteRate;
        }
        return Double.NaN;
    }

    private static JSONObject find(JSONArray items, String id) throws Exception {
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString("id").equals(id)) return items.getJSONObject(i);
        return null;
    }

    private static JSONObject track(JSONObject job, String file) throws Exception {
        JSONArray tracks = job == null ? new JSONArray() : job.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) if (tracks.getJSONObject(i).getString("file").equals(file)) return tracks.getJSONObject(i);
        return null;
    }

    private JSONObject studio(String owner) throws Exception {
        if (!studios.containsKey(owner)) studios.put(owner, new JSONObject().put("jobs", new JSONArray()).put("videos", new JSONArray())
            .put("voices", new JSONArray()).put("drafts", new JSONArray()));
        return studios.get(owner);
    }

    synchronized void handle(HttpExchange exchange, SiteStub.Account account, String method, String path) throws Exception {
        if (account == null) { Stubs.json(exchange, 401, new JSONObject().put("error", "sign in")); return; }
        if (!"operator".equals(account.role()) || account.disabled().contains("media-studio")) {
            Stubs.json(exchange, 403, new JSONObject().put("error", "media studio unavailable"));
            return;
        }
        JSONObject studio = studio(account.key());
        String[] parts = path.substring("/hive-media-api/".length()).split("/");
        JSONObject request = method.equals("POST") ? new JSONObject(new String(Stubs.body(exchange, 1 << 20), StandardCharsets.UTF_8)) : null;
        if (method.equals("GET") && path.equals("/hive-media-api/state")) {
            JSONObject state = new JSONObject(studio.toString()).put("languages", new JSONArray(languages)).put("cloningLanguages", new JSONArray(cloning))
                .put("videoFormats", new JSONArray(formats)).put("videoStyles", new JSONArray(styles)).put("videoCaptions", captions)
                .put("maxLines", 100).put("maxScenes", 6).put("maxSequenceSeconds", 90);
            Stubs.json(exchange, 200, state);
        } else if (method.equals("POST") && path.equals("/hive-media-api/jobs")) {
            JSONArray lines = request.optJSONArray("lines");
            String format = request.optString("format"), voice = request.isNull("voiceId") ? null : request.optString("voiceId");
            if (lines == null || lines.length() < 1 || lines.length() > 100 || !languages.contains(request.optString("lang"))
                || !List.of("mp3", "wav").contains(format) || (voice != null && find(studio.getJSONArray("voices"), voice) == null)) {
                Stubs.json(exchange, 400, new JSONObject().put("error", "invalid job"));
                return;
            }
            JSONArray tracks = new JSONArray();
            double seconds = seconds(audio);
            for (int i = 0; i < lines.length(); i++) {
                tracks.put(new JSONObject().put("file", String.format("%03d.%s", i + 1, format)).put("text", lines.getString(i))
                    .put("duration", Double.isNaN(seconds) ? JSONObject.NULL : seconds));
            }
            JSONObject job = new JSONObject().put("id", id()).put("status", "ready").put("lang", request.getString("lang")).put("format", format)
                .put("speed", request.optDouble("speed", 1.0)).put("voiceId", voice == null ? JSONObject.NULL : voice).put("tracks", tracks);
            studio.getJSONArray("jobs").put(job);
            Stubs.json(exchange, 201, job);
        } else if (method.equals("GET") && parts.length == 4 && parts[0].equals("jobs") && parts[2].equals("tracks")) {
            if (track(find(studio.getJSONArray("jobs"), parts[1]), parts[3]) == null || audio == null) Stubs.json(exchange, 404, new JSONObject().put("error", "not found"));
            else Stubs.send(exchange, 200, parts[3].endsWith(".mp3") ? "audio/mpeg" : "audio/wav", Files.readAllBytes(audio.toPath()));
        } else if (method.equals("POST") && parts.length == 5 && parts[0].equals("jobs") && parts[4].equals("video")) {
            JSONObject track = track(find(studio.getJSONArray("jobs"), parts[1]), parts[3]);
            if (track == null || !formats.contains(request.optString("aspect")) || !styles.contains(request.optString("style"))) {
                Stubs.json(exchange, track == null ? 404 : 400, new JSONObject().put("error", "invalid video"));
                return;
            }
            JSONObject made = new JSONObject().put("id", id()).put("status", "ready").put("jobId", parts[1]).put("file", parts[3])
                .put("aspect", request.getString("aspect")).put("style", request.getString("style"))
                .put("captions", request.optBoolean("captions") && captions).put("caption", track.getString("text"));
            studio.getJSONArray("videos").put(made);
            Stubs.json(exchange, 201, made);
        } else if (method.equals("GET") && parts.length == 3 && parts[0].equals("videos") && parts[2].equals("download")) {
            if (find(studio.getJSONArray("videos"), parts[1]) == null || video == null) Stubs.json(exchange, 404, new JSONObject().put("error", "not found"));
            else Stubs.send(exchange, 200, "video/mp4", Files.readAllBytes(video.toPath()));
        } else if (method.equals("POST") && path.equals("/hive-media-api/voices")) {
            if (request.optString("name").isBlank() || !cloning.contains(request.optString("lang"))) {
                Stubs.json(exchange, 400, new JSONObject().put("error", "invalid voice"));
                return;
            }
            JSONObject voice = new JSONObject().put("id", id()).put("name", request.getString("name")).put("lang", request.getString("lang"))
                .put("consent", request.optBoolean("consent"));
            studio.getJSONArray("voices").put(voice);
            Stubs.json(exchange, 201, voice);
        } else if (method.equals("POST") && parts[0].equals("drafts") && parts.length <= 2) {
            JSONObject draft = parts.length == 2 ? find(studio.getJSONArray("drafts"), parts[1]) : new JSONObject().put("id", id()).put("revision", 0);
            JSONArray scenes = request.optJSONArray("scenes");
            boolean known = scenes != null && scenes.length() > 0;
            for (int i = 0; known && i < scenes.length(); i++) {
                JSONObject scene = scenes.getJSONObject(i);
                known = track(find(studio.getJSONArray("jobs"), scene.optString("jobId")), scene.optString("file")) != null && styles.contains(scene.optString("style"));
            }
            if (draft == null || !known || request.optString("name").isBlank()) {
                Stubs.json(exchange, draft == null ? 404 : 400, new JSONObject().put("error", "invalid draft"));
                return;
            }
            draft.put("name", request.getString("name")).put("aspect", request.optString("aspect")).put("scenes", scenes).put("revision", draft.getInt("revision") + 1);
            if (parts.length == 1) studio.getJSONArray("drafts").put(draft);
            Stubs.json(exchange, 200, draft);
        } else {
            Stubs.json(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }
}
