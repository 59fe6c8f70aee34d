package eu.galvivo.creator.mobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Which URLs belong to the site, which may leave the app, and how downloads are named. */
final class WebChatPolicy {
    private WebChatPolicy() {}

    /** True only for https URLs on https://webchat.example itself; blob:, data: and null are false. */
    static boolean trusted(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && "webchat.example".equalsIgnoreCase(uri.getHost())
                && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (URISyntaxException error) {
            return false;
        }
    }

    /**
     * Links that may go to another app as ACTION_VIEW: web links as WebUrlPolicy allows them, mail
     * and phone links. javascript:, intent:, file:, content: and the rest stay in.
     */
    static boolean external(String url) {
        if (WebUrlPolicy.normalize(url) != null) return true;
        String value = url == null ? "" : url.trim().toLowerCase(Locale.ROOT);
        return (value.startsWith("mailto:") || value.startsWith("tel:")) && !value.endsWith(":")
            && value.chars().noneMatch(c -> c < 0x20 || c == 0x7f);
    }

    /** A non-empty file name without separators, reserved or control characters. */
    static String filename(String name) {
        String value = name == null ? "" : name.replaceAll("[\\x00-\\x1f\\x7f/\\\\:*?\"<>|]", "_").trim();
        // Leading dots would hide the file or climb a directory.
        value = value.replaceAll("^\\.+", "").trim();
        if (value.length() > 120) value = value.substring(value.length() - 120);
        return value.isEmpty() ? "download" : value;
    }

    /** The type/subtype of a MIME type without parameters; application/octet-stream when invalid. */
    static String mime(String type) {
        String value = type == null ? "" : type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return value.matches("[a-z0-9][a-z0-9!#$&^_.+-]{0,63}/[a-z0-9][a-z0-9!#$&^_.+-]{0,126}") ? value : "application/octet-stream";
    }
}
