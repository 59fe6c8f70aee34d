/*
 * Plain JUnit tests, with no Android runtime, of WebChatPolicy's four static checks. trusted
 * accepts only https URLs on the chat host, with no user info, explicit port, other scheme or
 * illegal character. external lets only web, mailto and tel links leave and refuses other schemes.
 * filename turns any name into a non-empty name of at most 120 characters without path separators.
 * mime keeps a well-formed type and otherwise falls back to application/octet-stream.
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebChatPolicyTest {
    @Test
    public void trustsOnlyHttpsOnTheSite() {
        assertTrue(WebChatPolicy.trusted("https://webchat.example/werkruimte?x=1"));
        // Host comparison ignores case.
        assertTrue(WebChatPolicy.trusted("https://WEBCHAT.example"));
        assertFalse(WebChatPolicy.trusted(null));
        assertFalse(WebChatPolicy.trusted("http://webchat.example/"));
        // A host that only begins with the chat host is refused, so the whole host must match.
        assertFalse(WebChatPolicy.trusted("https://webchat.example.evil.test/"));
        assertFalse(WebChatPolicy.trusted("https://other.example/"));
        // User info or an explicit port is refused even on the right host.
        assertFalse(WebChatPolicy.trusted("https://user@webchat.example/"));
        assertFalse(WebChatPolicy.trusted("https://webchat.example:8443/"));
        assertFalse(WebChatPolicy.trusted("blob:https://webchat.example/1234"));
        assertFalse(WebChatPolicy.trusted("data:text/plain,hi"));
        // An unescaped space makes the URL invalid, so it is refused.
        assertFalse(WebChatPolicy.trusted("https://webchat.example/a b"));
    }

    @Test
    public void letsOnlyWebMailAndPhoneLinksLeave() {
        assertTrue(WebChatPolicy.external("https://earthquake.usgs.gov/x"));
        assertTrue(WebChatPolicy.external("mailto:help@example.com"));
        assertTrue(WebChatPolicy.external("tel:+31201234567"));
        assertFalse(WebChatPolicy.external(null));
        assertFalse(WebChatPolicy.external("javascript:alert(1)"));
        assertFalse(WebChatPolicy.external("intent://scan#Intent;scheme=zxing;end"));
        assertFalse(WebChatPolicy.external("file:///sdcard/x"));
        assertFalse(WebChatPolicy.external("content://eu.galvivo.creator.mobile.updates/x"));
        // A mailto with no address is refused.
        assertFalse(WebChatPolicy.external("mailto:"));
    }

    @Test
    public void makesSafeNonEmptyFileNames() {
        assertEquals("report.pdf", WebChatPolicy.filename("report.pdf"));
        // Path separators turn into underscores and the leading ".." does not survive, so no
        // directory part remains.
        assertEquals("_etc_passwd", WebChatPolicy.filename("../etc/passwd"));
        // Backslash and newline each become "_".
        assertEquals("a_b_c.txt", WebChatPolicy.filename("a\\b\nc.txt"));
        assertEquals("download", WebChatPolicy.filename(null));
        // A name of only spaces and dots falls back to "download", as null does.
        assertEquals("download", WebChatPolicy.filename(" .. "));
        // A 300-character name is cut to 120.
        assertEquals(120, WebChatPolicy.filename("x".repeat(300)).length());
    }

    @Test
    public void keepsValidMimeTypesAndFallsBack() {
        // The type is lowercased and parameters after ";" are dropped.
        assertEquals("text/plain", WebChatPolicy.mime("Text/Plain; charset=utf-8"));
        assertEquals("application/vnd.ms-excel", WebChatPolicy.mime("application/vnd.ms-excel"));
        assertEquals("application/octet-stream", WebChatPolicy.mime(null));
        assertEquals("application/octet-stream", WebChatPolicy.mime("text"));
        // Embedded CR LF makes the value invalid, so it falls back.
        assertEquals("application/octet-stream", WebChatPolicy.mime("text/plain\r\nX: y"));
    }
}
