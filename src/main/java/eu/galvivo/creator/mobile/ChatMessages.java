/*
 * Downloads one message attachment in chunks through a caller-supplied Transport, using the same
 * read protocol as ChatAttachments.download but with stricter checks. request() builds the base
 * object holding thread, message and action. read() adds the attachment id and offset and loops
 * until the announced size is held, then verifies the hash.
 */
package eu.galvivo.creator.mobile;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatMessages {
    public interface Transport {
        JSONObject call(JSONObject request) throws Exception;
    }

    private ChatMessages() {}

    public static JSONObject request(String thread, String message, String action) throws JSONException {
        return new JSONObject().put("threadId", thread).put("messageId", message).put("action", action);
    }

    public static byte[] read(Transport transport, String thread, String message, String attachment)
        throws Exception
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        String hash = null;
        int size = 0;
        while (true) {
            JSONObject request = request(thread, message, "read")
                .put("attachmentId", attachment).put("offset", output.size());
            if (hash != null) request.put("sha256", hash);
            JSONObject response = transport.call(request);
            // Each response must report the offset requested, so skipped or repeated data fails.
            if (response.getInt("offset") != output.size()) throw new IOException("Invalid attachment offset");
            if (hash == null) {
                hash = response.getString("sha256");
                size = response.getInt("size");
                // The hash must be 64 lowercase hex characters, the form of a hex SHA-256 digest.
                if (size < 0 || size > ChatAttachments.MAX || !hash.matches("[a-f0-9]{64}"))
                    throw new IOException("Invalid attachment size");
            }
            // Size and hash must stay the same on every response.
            if (size != response.getInt("size") || !hash.equals(response.getString("sha256")))
                throw new IOException("Attachment changed");
            byte[] chunk = Base64.decode(response.getString("data"), Base64.NO_WRAP);
            // Refuses chunks larger than CHUNK, empty chunks before completion, and chunks that
            // would overshoot size.
            if (chunk.length > ChatAttachments.CHUNK || (chunk.length == 0 && output.size() < size)
                || output.size() + chunk.length > size) throw new IOException("Attachment download interrupted");
            output.write(chunk);
            // A zero size ends the loop after the first, empty response.
            if (output.size() >= size) break;
        }
        byte[] data = output.toByteArray();
        if (!ClientPolicy.sha256(data).equals(hash)) throw new IOException("Attachment hash mismatch");
        return data;
    }
}
