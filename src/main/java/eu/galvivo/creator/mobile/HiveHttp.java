/*
 * Sends JSON requests over HTTPS to the Hive gateway and accepts only a server that validates
 * against one certificate bundled in the app's assets, whose digest is checked when the object is
 * built. Each request call opens one connection, limits the size of the request and the response,
 * refuses redirects and turns error statuses into RemoteFailure carrying the server's error text.
 * An optional Observer is told about a lost authorization, transport failures and, for
 * /v1/mobile/desktop/ paths, whether the creator side answered. A successful body comes back as a
 * Reply, after an optional checksum check.
 */
package eu.galvivo.creator.mobile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class HiveHttp {
    /**
     * Built once in the constructor from a store holding only the bundled certificate and set on
     * every connection, so server chains are validated against that certificate alone.
     */
    private final SSLSocketFactory socketFactory;
    private final String endpoint;
    private final String token;
    private final Observer observer;
    /**
     * Callbacks run on the thread that calls request; the two default methods let callers ignore
     * creator state.
     */
    public interface Observer { void verified(); default void creatorVerified() {} default void creatorUnavailable() {} void transportFailure(); void unauthorized(); }

    public HiveHttp(Context context, String endpoint, String token) throws Exception {
        this(context, endpoint, token, null);
    }

    public HiveHttp(Context context, String endpoint, String token, Observer observer) throws Exception {
        this.observer = observer;
        this.endpoint = ClientPolicy.endpoint(endpoint);
        this.token = token;
        X509Certificate certificate;
        try (InputStream input = context.getAssets().open("hive-gateway-ca.pem")) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(input);
        }
        // A replaced or altered asset gives a different digest, so construction fails with
        // SecurityException before the certificate is ever trusted.
        if (!ClientPolicy.sha256(certificate.getEncoded())
                .equals("ccc6b24830510ca37752194dc1b70b83f9648ca3653206298557d61778a532a3")) {
            throw new SecurityException("Hive-certificaat klopt niet");
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, so the single entry added next is the only
        // trust anchor.
        store.load(null);
        store.setCertificateEntry("hive-gateway", certificate);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        SSLContext context2 = SSLContext.getInstance("TLS");
        context2.init(null, factory.getTrustManagers(), null);
        socketFactory = context2.getSocketFactory();
    }

    public static final class RemoteFailure extends IOException { public final int status; RemoteFailure(int status, String message) { super(message); this.status = status; } }

    public Reply request(String method, String path, JSONObject body, String idempotency) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(endpoint + ClientPolicy.route(path)).openConnection();
        connection.setSSLSocketFactory(socketFactory);
        connection.setRequestMethod(method);
        // Redirects are not followed here; a 3xx status is rejected further down instead.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Accept", "application/json");
        // With an empty token no Authorization header is sent, and the verified and creator
        // callbacks after success are skipped too.
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (idempotency != null) connection.setRequestProperty("Idempotency-Key", idempotency);
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                // The two desktop paths allow 380,000 bytes of UTF-8 body and all others 24,000; a
                // 30,000-byte body passes for /v1/mobile/desktop/domain but is rejected for any
                // other path before anything is sent.
                int limit = path.equals("/v1/mobile/desktop/attachments") || path.equals("/v1/mobile/desktop/domain") ? 380_000 : 24_000;
                if (data.length > limit) throw new IllegalArgumentException("Maak deze opdracht korter dan 16 kB");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int status = connection.getResponseCode();
            // Thrown inside the try, so it reaches the IOException handler and fires
            // transportFailure.
            if (status >= 300 && status < 400) throw new IOException("Hive-doorverwijzing geblokkeerd");
            // The error stream can be null when there is no body; data then stays empty and the
            // generic message is used.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (stream != null) try (InputStream input = stream) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each write, so a body over 16 MiB fails without buffering
                    // past that limit.
                    if (output.size() + read > 16 * 1024 * 1024) throw new IOException("Hive-bestand te groot");
                    output.write(buffer, 0, read);
                }
            }
            byte[] data = output.toByteArray();
            if (status >= 400) {
                String message = "Hive HTTP " + status;
                try {
                    // Uses the JSON error field when present; a non-JSON body or a missing field
                    // keeps the generic text.
                    message = new JSONObject(new String(data, StandardCharsets.UTF_8)).optString("error", message);
                } catch (Exception ignored) {
                }
                if (status == 401 && observer != null) observer.unauthorized();
                if (observer != null && path.startsWith("/v1/mobile/desktop/") && CreatorRecovery.temporary(status, message)) {
                    observer.creatorUnavailable();
                }
                // RemoteFailure is an IOException, but the first catch rethrows it, so server
                // errors never fire transportFailure.
                throw new RemoteFailure(status, message);
            }
            String checksum = connection.getHeaderField("X-Content-SHA256");
            // The header is optional; when present it must equal ClientPolicy.sha256 of the body,
            // and a mismatch throws SecurityException, which skips the IOException handler.
            if (checksum != null && !ClientPolicy.sha256(data).equals(checksum)) throw new SecurityException("Bestandscontrole mislukt");
            if (observer != null && !token.isEmpty()) {
                observer.verified();
                if (path.startsWith("/v1/mobile/desktop/")) {
                    // For the status path the body's connected flag decides, false when absent;
                    // any other desktop path that succeeds counts as available.
                    boolean available = path.equals("/v1/mobile/desktop/status")
                            ? new JSONObject(new String(data, StandardCharsets.UTF_8)).optBoolean("connected")
                            : true;
                    if (available) observer.creatorVerified();
                    else observer.creatorUnavailable();
                }
            }
            return new Reply(data, checksum, connection.getContentType());
        } catch (RemoteFailure failure) {
            throw failure;
        } catch (IOException failure) {
            if (observer != null) observer.transportFailure();
            throw failure;
        } finally { connection.disconnect(); }
    }

    public static final class Reply {
        private final byte[] data;
        public final String sha256;
        public final String contentType;
        Reply(byte[] data, String sha256, String contentType) { this.data = data; this.sha256 = sha256; this.contentType = contentType; }
        /**
         * Returns the held array itself, so changes made by a caller are seen by later calls.
         */
        public byte[] bytes() { return data; }
        public JSONObject json() throws Exception { return new JSONObject(new String(data, StandardCharsets.UTF_8)); }
    }
}
