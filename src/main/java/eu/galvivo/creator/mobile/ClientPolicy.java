/*
 * Static checks for talking to the gateway. endpoint reduces an address to scheme plus authority,
 * and route admits only /v1/mobile/ paths. sha256 hex-encodes a digest, and running reports
 * whether a job status is still active.
 */
package eu.galvivo.creator.mobile;

import java.net.URI;
import java.security.MessageDigest;

public final class ClientPolicy {
    private ClientPolicy() {}

    public static String endpoint(String value) {
        URI uri = URI.create(value.trim());
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                || uri.getUserInfo() != null || uri.getQuery() != null
                || uri.getFragment() != null
                || (!uri.getPath().isEmpty() && !uri.getPath().equals("/"))) {
            throw new IllegalArgumentException("Gebruik alleen het HTTPS-adres "
                + "van jouw Hive-gateway");
        }
        return "https://" + uri.getRawAuthority();
    }

    public static String route(String path) {
        if (path == null || !path.matches("/v1/mobile/[A-Za-z0-9_/-]+")
                || path.contains("..")) {
            throw new IllegalArgumentException("Ongeldige Hive-route");
        }
        return path;
    }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(data)) {
            // Masking with 0xff prints each byte as two lowercase hex digits, 64 characters in
            // all.
            out.append(String.format("%02x", item & 0xff));
        }
        return out.toString();
    }

    public static boolean running(String status) {
        return status.equals("queued") || status.equals("running")
            || status.equals("cancelling");
    }
}
