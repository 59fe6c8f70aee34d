/*
 * Moves chat attachments through one desktop attachments endpoint, each call wrapping an action
 * request with the thread id. upload() reads a picked content Uri fully into memory under a size
 * cap, then sends begin, base64 chunks and finish, and cancels if any step fails. download()
 * repeats read requests from the current offset until the announced size is held, then checks size
 * and SHA-256 hash. name() supplies the upload's display name.
 */
package eu.galvivo.creator.mobile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public final class ChatAttachments {
    /**
     * Raw bytes per chunk, before base64 encoding.
     */
    public static final int CHUNK = 256 * 1024;
    public static final int MAX = 20 * 1024 * 1024;
    private ChatAttachments() {}

    public static JSONObject call(HiveHttp http, String thread, JSONObject body) throws Exception {
        return http.request("POST", "/v1/mobile/desktop/attachments", new JSONObject()
            .put("threadId", thread).put("request", body), null).json();
    }

    public static JSONObject upload(Context context, HiveHttp http, String thread, Uri uri, long limit) throws Exception {
        String name = name(context, uri, "bijlage");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Bestand kan niet worden geopend");
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) {
                // The cap is the smaller of MAX and the caller's limit; a file of exactly the cap
                // passes, and one byte more fails.
                if (data.size() + read > Math.min(MAX, limit)) throw new IOException("Maximaal 20 MB per bestand en 50 MB per bericht");
                data.write(buffer, 0, read);
            }
        }
        byte[] value = data.toByteArray();
        // Size and hash go up front, and the returned uploadId is carried by every later chunk,
        // finish and cancel request.
        JSONObject begin = call(http, thread, new JSONObject().put("action", "begin").put("name", name)
            .put("size", value.length).put("sha256", ClientPolicy.sha256(value)));
        String id = begin.getString("uploadId");
        try {
            // A 600000-byte file sends offsets 0, 262144 and 524288, the last chunk being 75712
            // bytes. An empty file sends no chunk and goes straight to finish.
            for (int offset = 0; offset < value.length; offset += CHUNK) {
                call(http, thread, new JSONObject().put("action", "chunk").put("uploadId", id).put("offset", offset)
                    .put("data", Base64.encodeToString(value, offset, Math.min(CHUNK, value.length - offset), Base64.NO_WRAP)));
            }
            return call(http, thread, new JSONObject().put("action", "finish").put("uploadId", id)).getJSONObject("attachment");
        } catch (Exception error) {
            // A failing cancel is swallowed so that the original error is the one rethrown.
            try { call(http, thread, new JSONObject().put("action", "cancel").put("uploadId", id)); } catch (Exception ignored) {}
            throw error;
        }
    }

    /** The picked file's display name, or FALLBACK when the provider gives none. */
    public static String name(Context context, Uri uri, String fallback) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A missing cursor, an empty result or a null name all give the fallback.
            String name = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            return name == null ? fallback : name;
        }
    }

    public static byte[] download(HiveHttp http, String thread, String relative) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        String hash = null;
        int size = 0;
        do {
            // Each request asks from the number of bytes already held; after the first response,
            // its hash is sent back on every request.
            JSONObject request = new JSONObject().put("action", "read").put("relative", relative).put("offset", output.size());
            if (hash != null) request.put("sha256", hash);
            JSONObject response = call(http, thread, request);
            if (hash == null) {
                hash = response.getString("sha256");
                size = response.getInt("size");
                if (size < 0 || size > MAX) throw new IOException("Maximaal 20 MB per download");
            }
            byte[] chunk = Base64.decode(response.getString("data"), Base64.NO_WRAP);
            // An empty chunk before completion, or one that would overshoot the announced size,
            // ends the download with an error, so the loop cannot spin forever or grow past size.
            if ((chunk.length == 0 && output.size() < size) || output.size() + chunk.length > size) {
                throw new IOException("Download onderbroken");
            }
            output.write(chunk);
        } while (output.size() < size);
        byte[] value = output.toByteArray();
        if (value.length != size || !ClientPolicy.sha256(value).equals(hash)) throw new IOException("Bestandscontrole mislukt");
        return value;
    }
}
