package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WebUrlPolicyTest {
    @Test
    public void keepsAbsoluteWebLinksWithAHost() {
        assertEquals("https://example.com/a?b=c#d", WebUrlPolicy.normalize("  https://example.com/a?b=c#d "));
        assertEquals("http://example.com", WebUrlPolicy.normalize("http://example.com"));
    }

    @Test
    public void rejectsEverythingElse() {
        assertNull(WebUrlPolicy.normalize(null));
        assertNull(WebUrlPolicy.normalize("/relative/path"));
        assertNull(WebUrlPolicy.normalize("example.com/no-scheme"));
        assertNull(WebUrlPolicy.normalize("javascript:alert(1)"));
        assertNull(WebUrlPolicy.normalize("intent://x#Intent;end"));
        assertNull(WebUrlPolicy.normalize("file:///etc/passwd"));
        assertNull(WebUrlPolicy.normalize("content://a/b"));
        assertNull(WebUrlPolicy.normalize("data:text/html,<b>"));
        assertNull(WebUrlPolicy.normalize("https://user:pw@example.com/"));
        assertNull(WebUrlPolicy.normalize("https:///no-host"));
        assertNull(WebUrlPolicy.normalize("https://example.com/a\u0000b"));
        assertNull(WebUrlPolicy.normalize("https://example.com/a b"));
    }
}
