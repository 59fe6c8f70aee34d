package eu.galvivo.creator.mobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Which links from chat text may be opened in another app. */
public final class WebUrlPolicy {
    private WebUrlPolicy() {}

    /**
     * The absolute http(s) link with a host, no user info and no control characters or spaces;
     * null for anything else, relative links and other schemes included.
     */
    public static String normalize(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.isEmpty() || value.chars().anyMatch(c -> c <= 0x20 || c == 0x7f)) return null;
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("https") && !scheme.equals("http")) return null;
            if (uri.getHost() == null || uri.getRawUserInfo() != null) return null;
            return uri.toString();
        } catch (URISyntaxException error) {
            return null;
        }
    }
}
