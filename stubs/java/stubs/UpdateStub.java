/*
 * Stand-in of the update server https://updates.example/installatie/chat (README, 'Stand-ins'): it
 * offers the APK the run gives it as a signed manifest, computing its size and SHA-256 and signing
 * the payload (SHA256withRSA) with the stand-in's own key, whose public half the app ships as
 * src/main/assets/hive-update-public.pem. Options:
 *   --update-apk FILE         the file offered; without it nothing is offered
 *   --update-version CODE     versionCode, with --update-name NAME, --update-notes TEXT
 * (an option given twice counts as given last)
 *   --update-signer SHA256    the APK signer the manifest names
 *   --update-expires-hours N  how long the manifest is valid (default 168)
 *   --update-channel v1|v2    the channel that offers it (default v2); beside v2, v1 offers nothing,
 *                             beside v1, v2 answers 404 as a server without it
 *   --update-key FILE         the signing key, PKCS#8 PEM (default stubs/update-key.pem)
 * The file is read at every request: one that changed after it was offered is served, under the path
 * of its offer, as it is now.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class UpdateStub implements Stubs.Handler {
    private static final String BASE = "/installatie/chat";
    private final Map<String, List<String>> options;
    private final String channel;
    private final Set<String> offered = ConcurrentHashMap.newKeySet();

    UpdateStub(Map<String, List<String>> options) {
        this.options = options;
        channel = option("update-channel", "v2");
    }

    private String option(String name, String fallback) { return Stubs.option(options, name, fallback); }

    @Override public void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        serve(exchange, path.startsWith(BASE) ? path.substring(BASE.length()) : "", channel);
    }

    /** Answers PATH (below the server's base) as a server that offers through CHANNEL; the gateway serves the v1 offer. */
    void serve(HttpExchange exchange, String path, String channel) throws Exception {
        File apk = options.containsKey("update-apk") ? new File(option("update-apk", "")) : null;
        if (path.equals("/" + channel + "/mobile/updates/latest")) {
            Stubs.json(exchange, 200, apk == null ? new JSONObject().put("available", false) : envelope(payload(apk, channel)));
        } else if (channel.equals("v2") && path.equals("/v1/mobile/updates/latest")) {
            Stubs.json(exchange, 200, new JSONObject().put("available", false));
        } else if (apk != null && path.startsWith("/" + channel + "/") && offered.contains(path)) {
            Stubs.send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        } else {
            Stubs.json(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }

    private String payload(File apk, String channel) throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        String hash = sha256(bytes);
        offered.add("/" + channel + "/mobile/updates/apk/" + hash);
        return new JSONObject()
            .put("schema", "hive.android.update/" + channel)
            .put("applicationId", "eu.galvivo.creator.mobile")
            .put("versionCode", Long.parseLong(option("update-version", "0")))
            .put("versionName", option("update-name", ""))
            .put("bytes", bytes.length)
            .put("sha256", hash)
            .put("path", "/" + channel + "/mobile/updates/apk/" + hash)
            .put("signerSha256", option("update-signer", ""))
            .put("expiresAt", Instant.now().plus(Duration.ofHours(Long.parseLong(option("update-expires-hours", "168")))).toString())
            .put("notes", option("update-notes", ""))
            .put("date", LocalDate.now(ZoneOffset.UTC).toString())
            .toString();
    }

    /** The envelope the app reads: the payload text and its signature. */
    public JSONObject envelope(String payload) throws Exception {
        return new JSONObject().put("available", true).put("payload", payload).put("signature", sign(payload));
    }

    public String sign(String payload) throws Exception {
        String pem = Files.readString(new File(option("update-key", "stubs/update-key.pem")).toPath());
        byte[] der = Base64.getDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
