/*
 * Maps a theme name to a fixed set of hex colour strings, falling back to the "hive" set for
 * unknown or null names, and recognizes a few phrases as a game trigger.
 */
package eu.galvivo.creator.mobile;

public final class MobileTheme {
    public final String name, bg, panel, ink, muted, accent;
    public final boolean terminal;

    private MobileTheme(String name, String bg, String panel, String ink, String muted, String accent) {
        this.name = name; this.bg = bg; this.panel = panel; this.ink = ink; this.muted = muted; this.accent = accent;
        // terminal marks the two themes that MindMonitorView renders in monospace.
        terminal = name.equals("wargames") || name.equals("wopr1983");
    }

    public static MobileTheme select(String name) {
        if ("hive-light".equals(name)) return new MobileTheme("hive-light", "#f5f6f7", "#ffffff", "#252525", "#53606c", "#154273");
        if ("hive-dark".equals(name)) return new MobileTheme("hive-dark", "#0b0e11", "#12171c", "#edf4f5", "#9aa7af", "#bcf5d1");
        if ("wopr1983".equals(name)) return new MobileTheme("wopr1983", "#030806", "#050c08", "#93eaaa", "#75bd88", "#63f58a");
        if ("minecraft".equals(name)) return new MobileTheme("minecraft", "#e7efd5", "#fff7e3", "#29331d", "#62654e", "#56892b");
        if ("website".equals(name)) return new MobileTheme("website", "#f2f6f5", "#fffefa", "#19313c", "#63777c", "#a88e4f");
        if ("wargames".equals(name)) return new MobileTheme("wargames", "#060b09", "#0c1711", "#c7f5cf", "#98bea1", "#91eea6");
        if ("dark".equals(name)) return new MobileTheme("dark", "#171717", "#262626", "#eef4f7", "#b4b4b4", "#4c99ff");
        return new MobileTheme("hive", "#082a45", "#0d3858", "#eef4f7", "#a9bdc9", "#e2b24f");
    }

    /**
     * Trims the text and collapses whitespace runs, then matches without regard to case, allowing
     * a straight or curly apostrophe in "let's" and one trailing '.', '!' or '?'; for example "
     * Shall we   play a game? " matches, and null returns false.
     */
    public static boolean gameTrigger(String text) {
        return text != null && text.trim().replaceAll("\\s+", " ")
            .matches("(?i)^(?:let[\u2019']?s play a game|shall we play a game|laten we een spel spelen)[.!?]?$");
    }
}
