package eu.galvivo.creator.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** Plain HTTPS GETs to the site and the update server, with the system's trust. */
final class WebsiteTransport {
    private WebsiteTransport() {}

    interface Progress { void bytes(long done); }

    /** A reply outside 2xx; code is its status, so callers can tell a 404 from other failures. */
    static class HttpStatus extends IOException {
        final int code;
        HttpStatus(int code) { super("HTTP " + code); this.code = code; }
    }

    /** Redirects are not followed: a 3xx is an HttpStatus like any other non-2xx reply. */
    static InputStream open(String url, String cookie) throws IOException {
        URL address = new URL(url);
        if (!"https".equals(address.getProtocol())) throw new IOException("HTTPS required");
        HttpsURLConnection connection = (HttpsURLConnection) address.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new HttpStatus(code);
        }
        return connection.getInputStream();
    }

    /** The whole body; fails once it passes limit bytes. */
    static byte[] read(String url, int limit) throws IOException {
        return NexusNativeApi.read(open(url, null), limit);
    }
}
