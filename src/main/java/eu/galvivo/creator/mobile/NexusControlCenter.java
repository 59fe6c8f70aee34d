/*
 * Builds a native Android control menu, either as a bottom-sheet Dialog or as an embedded page
 * View, from one instance that is created, built once and then discarded by the static factories.
 * The constructor resolves the language, the light or dark palette and the set of permitted menu
 * keys, and creates the Dialog only when not embedded. build() then assembles a header, a status
 * strip, fixed cards and permission-gated tiles inside a ScrollView. Every tap ends in an Actions
 * callback through dismissAnd, which closes the dialog first when one exists. The nested
 * NexusGlyph view draws every icon as scaled strokes.
 */
package eu.galvivo.creator.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public final class NexusControlCenter {
    /**
     * Callbacks supplied by the host; every actionable control in the menu ends in one of them.
     * theme receives "dark" or "light", automatic receives the switch's new state, update comes
     * from the updates card, and open receives "nexusworld" or one of the tile keys.
     */
    public interface Actions {
        void theme(String value);
        void automatic(boolean enabled);
        void update();
        void open(String key);
    }

    /**
     * Dialog mode: the returned Dialog has its content built but is not shown here, so the caller
     * shows it. The scroll height is only fixed when the dialog is shown, by the listener set at
     * the end of build().
     */
    public static Dialog create(Activity activity, String language, String role, Set<String> restrictions,
                                boolean automatic, Actions actions) {
        NexusControlCenter center = new NexusControlCenter(activity, language, role, restrictions, actions, false);
        center.build(automatic);
        return center.dialog;
    }

    /**
     * Embedded mode: returns the root layout for the caller to place. No Dialog exists, so the
     * drag handle and close button are left out and dismissAnd only runs the action.
     */
    public static View createPage(Activity activity, String language, String role, Set<String> restrictions,
                                  boolean automatic, Actions actions) {
        NexusControlCenter center = new NexusControlCenter(activity, language, role, restrictions, actions, true);
        center.build(automatic);
        return center.page;
    }

    private final Activity activity;
    private final Actions actions;
    /**
     * Keys allowed for this role and restrictions, copied into a new HashSet. Membership decides
     * whether the updates card and each tile are created.
     */
    private final Set<String> permitted;
    private final String lang;
    private final String role;
    /**
     * True only when AppTheme.get returns exactly "light"; any other value selects the dark
     * colours below.
     */
    private final boolean light;
    private final boolean embedded;
    /**
     * Exactly one of dialog and page is set: dialog in dialog mode (from the constructor), page in
     * embedded mode (at the end of build).
     */
    private Dialog dialog;
    private View page;

    /**
     * Palette colours, each resolved once in the constructor from the light flag, one hex value
     * for each theme. Every builder method below reads them, so the menu cannot change theme after
     * it is built; a theme change goes through Actions.theme instead.
     */
    private final int background;
    private final int card;
    private final int cardRaised;
    private final int border;
    private final int ink;
    private final int muted;
    private final int accent;
    private final int inkOnAccent;
    private final int faintAccent;

    private NexusControlCenter(Activity activity, String language, String role, Set<String> restrictions,
                               Actions actions, boolean embedded) {
        this.activity = activity;
        this.embedded = embedded;
        lang = AppNavigation.language(language);
        this.role = role;
        this.actions = actions;
        light = AppTheme.get(activity).equals("light");
        permitted = new HashSet<>(AppNavigation.menu(role, restrictions));

        background = Color.parseColor(light ? "#F1F5F7" : "#0B131E");
        card = Color.parseColor(light ? "#FFFFFF" : "#132232");
        cardRaised = Color.parseColor(light ? "#E7F1F2" : "#172C3C");
        border = Color.parseColor(light ? "#C9DDE1" : "#2D4755");
        ink = Color.parseColor(light ? "#172C37" : "#EBF8F5");
        muted = Color.parseColor(light ? "#5B737D" : "#91ADB8");
        accent = Color.parseColor(light ? "#17665C" : "#9CF0D1");
        inkOnAccent = Color.parseColor(light ? "#FFFFFF" : "#092025");
        faintAccent = Color.parseColor(light ? "#DCEFEB" : "#183E40");
        // The Dialog must exist before build() runs, because the close button, dismissAnd and the
        // show listener all refer to this field.
        dialog = embedded ? null : new Dialog(activity, AppTheme.dialogStyle(activity));
    }

    /**
     * Chooses a translation by exact language code: "nl" and "pl" pick their own strings, and any
     * other value, including null, falls back to English. For example, tr("de", a, b, c) returns
     * b.
     */
    public static String tr(String l, String nl, String en, String pl) {
        if ("nl".equals(l)) return nl;
        if ("pl".equals(l)) return pl;
        return en;
    }

    private String t(String nl, String en, String pl) {
        return tr(lang, nl, en, pl);
    }

    /**
     * Converts density-independent pixels to rounded device pixels; at density 2.75, 17dp becomes
     * 46.75 and rounds to 47 px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Non-negative sizes are treated as dp and converted, while negative ones pass through
     * unchanged so -1 (MATCH_PARENT) and -2 (WRAP_CONTENT) keep their meaning. A size of 0 stays
     * 0, which is why weighted children build their params directly instead.
     */
    private LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height);
    }

    /**
     * Adds an empty 1dp-wide view as vertical spacing; it is only called on vertical columns,
     * where its height is the gap.
     */
    private void gap(LinearLayout parent, int height) {
        parent.addView(new View(activity), lp(1, height));
    }

    /**
     * Rounded rectangle with the radius in dp. A 1dp border is drawn only when stroke is not
     * Color.TRANSPARENT, so passing TRANSPARENT gives a borderless shape.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != Color.TRANSPARENT) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Diagonal gradient for the dialog sheet that ends in the page background colour.
     */
    private GradientDrawable sheet() {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                light
                        ? new int[]{Color.parseColor("#FFFFFF"), Color.parseColor("#EDF5F6"), background}
                        : new int[]{Color.parseColor("#172C3B"), Color.parseColor("#0D1925"), background}
        );
        float r = dp(27);
        // Corner radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the two top corners are rounded. That suits a sheet anchored to the bottom edge of
        // the screen.
        drawable.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        drawable.setStroke(dp(1), border);
        return drawable;
    }

    /**
     * The ripple colour is ARGB with partial alpha (0x30 light, 0x44 dark). Because the mask is
     * null, the ripple is bounded by the shape passed as content.
     */
    private RippleDrawable ripple(int fill, int stroke, int radius) {
        int rippleColor = light ? 0x302C8977 : 0x449CF0D1;
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), shape(fill, stroke, radius), null);
    }

    /**
     * Shared text factory. setTextSize with one argument uses sp. Turning off font padding keeps
     * the dp gaps between stacked labels exact.
     */
    private TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(bold ? Typeface.create("sans-serif-medium", Typeface.BOLD)
                : Typeface.create("sans-serif", Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Pill-shaped monospace label. A 50dp radius rounds any short label fully, and in light mode
     * no border is drawn.
     */
    private TextView tag(String value) {
        TextView view = text(value, 10, accent, true);
        view.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        view.setLetterSpacing(.12f);
        view.setPadding(dp(11), dp(6), dp(11), dp(6));
        view.setBackground(shape(faintAccent, light ? Color.TRANSPARENT : 0x425C827E, 50));
        return view;
    }

    /**
     * Draws the icon as strokes at the final pixel size.
     */
    private View icon(String name, int color, int sizeDp) {
        // Decorative only: accessibility is turned off because the surrounding clickable row
        // carries the content description. Callers pass layout params again in addView, and those
        // replace the ones set here.
        NexusGlyph glyph = new NexusGlyph(activity, name, color);
        glyph.setLayoutParams(lp(sizeDp, sizeDp));
        glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return glyph;
    }

    /**
     * Centred, tinted box holding a 24dp accent glyph. Callers that need another glyph size or
     * colour clear it with removeAllViews and add their own, as the updates card and tiles do.
     */
    private LinearLayout iconBox(String name, int sizeDp) {
        LinearLayout box = row();
        box.setGravity(Gravity.CENTER);
        box.setBackground(shape(faintAccent, Color.TRANSPARENT, 14));
        box.addView(icon(name, accent, 24), lp(24, 24));
        return box;
    }

    private void separator(LinearLayout parent) {
        View line = new View(activity);
        line.setBackgroundColor(border);
        parent.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    /**
     * Section header: the title takes the remaining width through weight 1 and the index is pushed
     * to the right edge, with 22dp above and 11dp below.
     */
    private void section(LinearLayout parent, String title, String index) {
        gap(parent, 22);
        LinearLayout line = row();
        TextView name = text(title, 11, muted, true);
        name.setLetterSpacing(.15f);
        line.addView(name, new LinearLayout.LayoutParams(0, dp(20), 1));
        TextView number = text(index, 10, accent, true);
        number.setTypeface(Typeface.MONOSPACE);
        line.addView(number);
        parent.addView(line);
        gap(parent, 11);
    }

    /**
     * Dismisses first and then runs the action, so the sheet is already closing when the host
     * reacts. In embedded mode dialog is null and only the action runs.
     */
    private void dismissAnd(Runnable action) {
        if (dialog != null) dialog.dismiss();
        action.run();
    }

    /**
     * Builds the view tree root → scroll → content, then finishes in one of two mode-specific
     * branches at the end. automatic only sets the switch's initial state.
     */
    private void build(boolean automatic) {
        LinearLayout root = column();
        root.setBackground(embedded ? shape(background, Color.TRANSPARENT, 0) : sheet());
        root.setClipToPadding(false);
        root.setPadding(dp(17), dp(9), dp(17), dp(9));

        ScrollView scroll = new ScrollView(activity);
        // Left false for the dialog so the scroll wraps its content; the embedded branch switches
        // it on so short content fills the page.
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayout content = column();
        content.setPadding(dp(3), dp(2), dp(3), dp(20));
        // ScrollView is a FrameLayout, hence FrameLayout params: full width, and height wrapped so
        // the content can grow past the viewport and scroll.
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

        // The drag-handle bar is created in both modes but added only to the dialog, above the
        // scrolling area.
        View handle = new View(activity);
        handle.setBackground(shape(border, Color.TRANSPARENT, 5));
        LinearLayout.LayoutParams handleParams = lp(44, 4);
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(15);
        if (!embedded) root.addView(handle, handleParams);

        LinearLayout header = row();
        header.setGravity(Gravity.TOP);
        // Reuses the icon box but swaps its background for a raised card with a border.
        LinearLayout mark = iconBox("hive", 52);
        mark.setBackground(shape(cardRaised, border, 18));
        header.addView(mark, lp(52, 52));
        LinearLayout title = column();
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = dp(12);
        header.addView(title, titleParams);
        TextView brand = text("HIVE   /   NEXUS", 11, accent, true);
        brand.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        brand.setLetterSpacing(.11f);
        title.addView(brand);
        gap(title, 4);
        title.addView(text(t("Controlecentrum", "Control center", "Centrum sterowania"), 23,
                ink, true));
        // The close button is built in both modes but added to the header only in dialog mode; its
        // listener still checks dialog for null.
        LinearLayout close = row();
        close.setGravity(Gravity.CENTER);
        close.setContentDescription(t("Menu sluiten", "Close menu", "Zamknij menu"));
        close.setFocusable(true);
        close.setClickable(true);
        close.setBackground(ripple(card, border, 15));
        close.addView(icon("close", muted, 20), lp(20, 20));
        close.setOnClickListener(view -> {
            if (dialog != null) dialog.dismiss();
        });
        if (!embedded) header.addView(close, lp(46, 46));
        content.addView(header);
        gap(content, 10);
        content.addView(text(t("Jouw AI-werkruimte, tools en instellingen op één plek.",
                "Your AI workspace, tools and settings in one place.",
                "Przestrzeń AI, narzędzia i ustawienia w jednym miejscu."), 12, muted, false));
        gap(content, 15);

        LinearLayout system = row();
        system.setPadding(dp(11), dp(10), dp(11), dp(10));
        system.setBackground(shape(card, border, 12));
        View live = new View(activity);
        live.setBackground(shape(accent, Color.TRANSPARENT, 20));
        system.addView(live, lp(7, 7));
        TextView version = text("  HIVE NEXUS  " + AppUpdates.version(activity), 11, ink, true);
        version.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        system.addView(version, new LinearLayout.LayoutParams(0, -2, 1));
        // Maps the role to a badge: "operator" shows the admin label, "customer" shows the account
        // label, and any other role, including null, shows the guest label.
        String accessLabel = "operator".equals(role)
                ? t("BEHEER", "ADMIN", "ADMIN")
                : ("customer".equals(role)
                ? t("ACCOUNT", "ACCOUNT", "KONTO")
                : t("GAST", "GUEST", "GOŚĆ"));
        system.addView(text(accessLabel, 10, muted, true));
        content.addView(system);

        section(content, t("SYSTEEM & BEVEILIGING", "SYSTEM & SECURITY", "SYSTEM I BEZPIECZEŃSTWO"), "01");
        // The updates card appears only when "updates" is permitted. It uses the accent fill with
        // inkOnAccent text and icons so the content keeps contrast on the filled card.
        if (permitted.contains("updates")) {
            LinearLayout update = row();
            update.setId(R.id.app_updates);
            update.setBackground(ripple(accent, Color.TRANSPARENT, 16));
            update.setGravity(Gravity.CENTER_VERTICAL);
            update.setPadding(dp(13), dp(12), dp(11), dp(12));
            update.setClickable(true);
            update.setFocusable(true);
            update.setContentDescription(AppNavigation.label("updates", lang));
            LinearLayout updateIcon = iconBox("updates", 42);
            updateIcon.setBackground(shape(light ? 0xffd2efe6 : 0xff347062, Color.TRANSPARENT, 11));
            // Removes the default 24dp accent glyph that iconBox added, so the 22dp inkOnAccent
            // glyph below is the only one shown.
            updateIcon.removeAllViews();
            updateIcon.addView(icon("updates", inkOnAccent, 22), lp(22, 22));
            update.addView(updateIcon, lp(42, 42));
            LinearLayout texts = column();
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
            textParams.leftMargin = dp(11);
            update.addView(texts, textParams);
            texts.addView(text(AppNavigation.label("updates", lang), 14, inkOnAccent, true));
            gap(texts, 2);
            texts.addView(text(t("Versies, downloads en geschiedenis",
                    "Versions, downloads & history",
                    "Wersje, pobieranie i historia"), 10, inkOnAccent, false));
            update.addView(icon("arrow", inkOnAccent, 19), lp(19, 19));
            update.setOnClickListener(view -> dismissAnd(actions::update));
            content.addView(update);
        }

        // The automatic row is always shown; it is not checked against the permitted keys.
        gap(content, 9);
        LinearLayout autoRow = row();
        autoRow.setTag("app-menu-automatic");
        autoRow.setPadding(dp(12), dp(11), dp(10), dp(11));
        autoRow.setBackground(ripple(card, border, 15));
        autoRow.setClickable(true);
        autoRow.setFocusable(true);
        autoRow.setContentDescription(AppNavigation.label("automatic", lang));
        autoRow.addView(iconBox("automatic", 40), lp(40, 40));
        LinearLayout autoTexts = column();
        LinearLayout.LayoutParams autoTextsParams = new LinearLayout.LayoutParams(0, -2, 1);
        autoTextsParams.leftMargin = dp(10);
        autoRow.addView(autoTexts, autoTextsParams);
        autoTexts.addView(text(AppNavigation.label("automatic", lang), 13, ink, true));
        gap(autoTexts, 4);
        TextView autoState = text(automatic
                ? t("Ingeschakeld", "Enabled", "Włączone")
                : t("Uitgeschakeld", "Disabled", "Wyłączone"), 11, muted, false);
        autoTexts.addView(autoState);
        Switch toggle = new Switch(activity);
        toggle.setTag("app-menu-automatic-toggle");
        toggle.setContentDescription(AppNavigation.label("automatic", lang));
        toggle.setShowText(false);
        // The initial state is set before the change listener is attached, so building the menu
        // never calls actions.automatic.
        toggle.setChecked(automatic);
        // Selectors match in order, so the checked state gets the accent colour and the empty
        // state set catches every other case. Putting the empty set first would make it match
        // always.
        toggle.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{accent, muted}));
        toggle.setTrackTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{light ? 0xff8ccec0 : 0xff315d58, border}));
        // Runs both on direct switch flips and when the row click calls setChecked. It keeps the
        // status label and the host callback in step, and it does not dismiss the dialog.
        toggle.setOnCheckedChangeListener((button, checked) -> {
            autoState.setText(checked
                    ? t("Ingeschakeld", "Enabled", "Włączone")
                    : t("Uitgeschakeld", "Disabled", "Wyłączone"));
            actions.automatic(checked);
        });
        autoRow.addView(toggle, lp(55, 44));
        // Tapping anywhere on the row flips the switch, which goes through the listener above
        // instead of calling actions directly.
        autoRow.setOnClickListener(view -> toggle.setChecked(!toggle.isChecked()));
        content.addView(autoRow);

        section(content, t("PERSONALISATIE", "PERSONALIZATION", "PERSONALIZACJA"), "02");
        LinearLayout theme = column();
        theme.setTag("app-menu-theme");
        theme.setPadding(dp(12), dp(11), dp(12), dp(12));
        theme.setBackground(shape(card, border, 16));
        LinearLayout themeHeader = row();
        themeHeader.addView(icon("theme", accent, 19), lp(19, 19));
        themeHeader.addView(text("  " + t("Weergave", "Appearance", "Wygląd"), 13, ink, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        theme.addView(themeHeader);
        gap(theme, 11);
        LinearLayout options = row();
        // The theme is read again here so the options can highlight the current choice and ignore
        // taps on it.
        String currentTheme = AppTheme.get(activity);
        themeOption(options, "dark", t("Donker", "Dark", "Ciemny"), currentTheme);
        themeOption(options, "light", t("Licht", "Light", "Jasny"), currentTheme);
        theme.addView(options);
        content.addView(theme);

        // The world card is always added, whatever the permitted set contains.
        section(content, t("NEXUS WERELDCENTRUM", "NEXUS WORLD CENTER", "CENTRUM ŚWIATA NEXUS"), "03");
        LinearLayout world = row();
        world.setTag("app-menu-nexusworld");
        world.setPadding(dp(13), dp(14), dp(12), dp(14));
        world.setBackground(ripple(cardRaised, accent, 16));
        world.setClickable(true);
        world.setFocusable(true);
        world.setContentDescription(AppNavigation.label("nexusworld", lang));
        world.addView(iconBox("research", 42), lp(42, 42));
        LinearLayout worldTexts = column();
        LinearLayout.LayoutParams worldTextsParams =
                new LinearLayout.LayoutParams(0, -2, 1);
        worldTextsParams.leftMargin = dp(12);
        world.addView(worldTexts, worldTextsParams);
        worldTexts.addView(text(AppNavigation.label("nexusworld", lang), 15, ink, true));
        gap(worldTexts, 4);
        worldTexts.addView(text(t("Wereldkaart · AI · sensoren · foto's · kennis · beheer",
                "World map · AI · sensors · photos · knowledge · management",
                "Mapa świata · AI · czujniki · zdjęcia · wiedza · zarządzanie"), 11, muted, false));
        world.addView(icon("arrow", accent, 19), lp(19, 19));
        world.setOnClickListener(view -> dismissAnd(() -> actions.open("nexusworld")));
        content.addView(world);

        gap(content, 9);
        // The section numbers are fixed, so a group with no permitted keys is skipped entirely and
        // its number is missing from the sequence; for example, 04 can be followed directly by 06.
        addTiles(content, t("WERKRUIMTE", "WORKSPACE", "PRZESTRZEŃ ROBOCZA"), "04",
                new String[]{"computers", "documents", "research", "creator"});
        addTiles(content, t("AI & ONTWIKKELING", "AI & DEVELOPMENT", "AI I ROZWÓJ"), "05",
                new String[]{"learning", "evolution", "tools"});
        addTiles(content, t("PLATFORM & BEHEER", "PLATFORM & ADMIN", "PLATFORMA I ZARZĄDZANIE"), "06",
                new String[]{"admin", "products", "website"});

        gap(content, 20);
        separator(content);
        gap(content, 11);
        LinearLayout foot = row();
        TextView label = text(t("HIVE / native besturing",
                "HIVE / native controls", "HIVE / sterowanie natywne"), 10, muted, false);
        label.setLetterSpacing(.08f);
        label.setTypeface(Typeface.MONOSPACE);
        foot.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        foot.addView(icon("hive", muted, 18), lp(18, 18));
        content.addView(foot);

        // Embedded: a zero height with weight 1 makes the scroll fill whatever height the root is
        // given, and fillViewport stretches short content to match. The root becomes the returned
        // page.
        if (embedded) {
            root.setTag("nexus-native-page");
            scroll.setFillViewport(true);
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            page = root;
            return;
        }

        // In dialog mode the scroll wraps its content for now; the show listener below later sets
        // a fixed height.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the sheet's rounded top corners show. The
            // window sits at the bottom with the content behind it dimmed to 0.73.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = .73f;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        // Sizing waits until the dialog is shown. maxHeight = min(screen height − 55dp, 760dp),
        // and the scroll gets max(210dp, maxHeight − 40dp). At density 1 with an 800 px screen:
        // min(745, 760) = 745, so the scroll is 705 px. On a 200 px screen: 145 − 40 = 105, which
        // is raised to 210.
        dialog.setOnShowListener(shown -> {
            Window showing = dialog.getWindow();
            if (showing == null) return;
            int maxHeight = Math.min(activity.getResources().getDisplayMetrics().heightPixels - dp(55),
                    dp(760));
            scroll.getLayoutParams().height = Math.max(dp(210), maxHeight - dp(40));
            scroll.requestLayout();
            showing.setLayout(-1, -2);
        });
    }

    /**
     * One half of the theme selector. It is active when currentTheme equals value. "dark" gets a
     * moon icon and a 5dp right margin; any other value gets a sun icon and a 5dp left margin,
     * which leaves 10dp between the pair.
     */
    private void themeOption(LinearLayout parent, String value, String label, String currentTheme) {
        boolean active = currentTheme.equals(value);
        LinearLayout choice = row();
        choice.setGravity(Gravity.CENTER);
        choice.setPadding(dp(10), dp(10), dp(10), dp(10));
        choice.setBackground(ripple(active ? faintAccent : background, active ? accent : border, 12));
        choice.setContentDescription(label);
        choice.setTag("app-theme-" + value);
        choice.setClickable(true);
        choice.setFocusable(true);
        choice.addView(icon(value.equals("dark") ? "moon" : "sun", active ? accent : muted, 19),
                lp(19, 19));
        choice.addView(text("  " + label, 12, active ? ink : muted, active));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(45), 1);
        params.setMargins(value.equals("dark") ? 0 : dp(5), 0,
                value.equals("dark") ? dp(5) : 0, 0);
        parent.addView(choice, params);
        choice.setOnClickListener(view -> {
            // Tapping the option already in use does nothing. The other option dismisses the sheet
            // and reports its value through actions.theme.
            if (!currentTheme.equals(value)) dismissAnd(() -> actions.theme(value));
        });
    }

    /**
     * Subtitle for each tile key. An unknown key returns an empty string, so its tile shows a
     * blank second line.
     */
    private String hint(String key) {
        switch (key) {
            case "documents":
                return t("Bestanden & kennis", "Files & knowledge", "Pliki i wiedza");
            case "computers":
                return t("Apparaten & verbindingen", "Devices & connections",
                        "Urządzenia i połączenia");
            case "creator":
                return t("Bouw & ontwikkel", "Build & develop", "Twórz i rozwijaj");
            case "research":
                return t("Bronnen & analyses", "Sources & analysis", "Źródła i analizy");
            case "learning":
                return t("Nieuwe kennis", "New knowledge", "Nowa wiedza");
            case "evolution":
                return t("Groei & verbeteringen", "Growth & improvements", "Rozwój i ulepszenia");
            case "tools":
                return t("Workflows & opdrachten", "Workflows & actions", "Procesy i zadania");
            case "products":
                return t("Apps & downloads", "Apps & downloads", "Aplikacje i pliki");
            case "admin":
                return t("Instellingen & rechten", "Settings & permissions",
                        "Ustawienia i uprawnienia");
            case "website":
                return t("HIVE-platform openen", "Open HIVE platform",
                        "Otwórz platformę HIVE");
            default:
                return "";
        }
    }

    /**
     * Counts permitted keys first so the section header is added only when at least one tile will
     * appear. Tiles are then placed two per row by their position among the visible keys, so
     * hidden keys leave no holes. For example, with "documents" hidden, computers and research
     * share row one and creator starts row two.
     */
    private void addTiles(LinearLayout content, String title, String index, String[] keys) {
        int visibleCount = 0;
        for (String key : keys) if (permitted.contains(key)) visibleCount++;
        if (visibleCount == 0) return;
        section(content, title, index);
        LinearLayout currentRow = null;
        int position = 0;
        for (String key : keys) {
            if (!permitted.contains(key)) continue;
            // Each even position starts a new row, with a 10dp gap before every row except the
            // first. currentRow is always set before use because the first visible tile is at
            // position 0.
            if (position % 2 == 0) {
                currentRow = row();
                if (position > 0) gap(content, 10);
                content.addView(currentRow);
            }
            LinearLayout tile = column();
            tile.setTag("app-menu-" + key);
            tile.setPadding(dp(11), dp(11), dp(9), dp(9));
            tile.setBackground(ripple(card, border, 16));
            tile.setClickable(true);
            tile.setFocusable(true);
            tile.setContentDescription(AppNavigation.label(key, lang));
            LinearLayout top = row();
            LinearLayout mark = iconBox(key, 34);
            mark.setBackground(shape(cardRaised, Color.TRANSPARENT, 10));
            // Replaces iconBox's default 24dp glyph with a 19dp one to fit the smaller 34dp box.
            mark.removeAllViews();
            mark.addView(icon(key, accent, 19), lp(19, 19));
            top.addView(mark, lp(34, 34));
            // A zero-width weighted spacer pushes the arrow to the right edge of the tile's top
            // row.
            top.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
            top.addView(icon("arrow", muted, 16), lp(16, 16));
            tile.addView(top);
            gap(tile, 8);
            TextView name = text(AppNavigation.label(key, lang), 12.5f, ink, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            tile.addView(name);
            gap(tile, 3);
            TextView hintView = text(hint(key), 10, muted, false);
            hintView.setSingleLine(true);
            hintView.setEllipsize(TextUtils.TruncateAt.END);
            tile.addView(hintView);
            tile.setOnClickListener(view -> dismissAnd(() -> actions.open(key)));
            // Tiles have a fixed 112dp height and weight 1, so a row's two tiles split the width
            // evenly, with 5dp margins on the facing sides.
            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0, dp(112), 1);
            tileParams.setMargins(position % 2 == 0 ? 0 : dp(5), 0,
                    position % 2 == 0 ? dp(5) : 0, 0);
            currentRow.addView(tile, tileParams);
            position++;
        }
        // With an odd count, an empty view of the same weight fills the other half of the last
        // row, so the last tile keeps half width instead of stretching across the row.
        if (position % 2 == 1) {
            View spacing = new View(activity);
            LinearLayout.LayoutParams spacingParams = new LinearLayout.LayoutParams(0, dp(112), 1);
            spacingParams.leftMargin = dp(5);
            currentRow.addView(spacing, spacingParams);
        }
    }

    /** Stroke icons drawn on a 24x24 grid, scaled to the view size. */
    private static final class NexusGlyph extends View {
        /**
         * Selects the drawing in onDraw; any key without a case there is drawn as a plain circle.
         */
        private final String key;
        /**
         * Stroke width is in 24-unit grid coordinates and is scaled together with the canvas, so a
         * 24dp icon gets a 1.8dp line and larger icons get thicker lines.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        NexusGlyph(Activity activity, String key, int color) {
            super(activity);
            this.key = key;
            p.setColor(color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.8f);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStrokeCap(Paint.Cap.ROUND);
        }

        private void line(Canvas c, float x1, float y1, float x2, float y2) {
            c.drawLine(x1, y1, x2, y2, p);
        }

        private void circle(Canvas c, float x, float y, float radius) {
            c.drawCircle(x, y, radius, p);
        }

        /** Draws an open polyline through the given x/y pairs. */
        private void path(Canvas c, float... points) {
            // Needs an even number of values, at least one x/y pair. Without a close() call, a
            // shape is only closed when its last point repeats the first.
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
            c.drawPath(path, p);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // save/restore bracket the centring transform so it does not affect later drawing on
            // this canvas.
            canvas.save();
            // Fits the 24-unit grid into the smaller side and centres it. For a 40×30 px view:
            // scale = 1.25, the grid spans 30 px, and the translation is (5, 0).
            float scale = Math.min(getWidth(), getHeight()) / 24f;
            canvas.translate((getWidth() - 24f * scale) / 2f, (getHeight() - 24f * scale) / 2f);
            canvas.scale(scale, scale);
            switch (key) {
                case "computers":
                    canvas.drawRoundRect(3, 4, 21, 17, 2, 2, p);
                    line(canvas, 12, 17, 12, 21);
                    line(canvas, 7, 21, 17, 21);
                    break;
                case "documents":
                    path(canvas, 6, 2, 15, 2, 20, 7, 20, 22, 6, 22, 6, 2);
                    path(canvas, 15, 2, 15, 7, 20, 7);
                    line(canvas, 9, 12, 17, 12);
                    line(canvas, 9, 16, 16, 16);
                    break;
                case "creator":
                    path(canvas, 9, 6, 3, 12, 9, 18);
                    path(canvas, 15, 6, 21, 12, 15, 18);
                    line(canvas, 13, 4, 11, 20);
                    break;
                case "research":
                    circle(canvas, 10, 10, 7);
                    line(canvas, 15, 15, 21, 21);
                    break;
                case "learning":
                    path(canvas, 12, 6, 12, 21);
                    path(canvas, 12, 7, 5, 5, 3, 6, 3, 19, 12, 21);
                    path(canvas, 12, 7, 19, 5, 21, 6, 21, 19, 12, 21);
                    break;
                case "evolution":
                    circle(canvas, 5, 6, 2);
                    circle(canvas, 19, 5, 2);
                    circle(canvas, 12, 19, 2);
                    line(canvas, 7, 6, 17, 5);
                    line(canvas, 6, 8, 11, 17);
                    line(canvas, 18, 7, 13, 17);
                    break;
                case "tools":
                    circle(canvas, 7, 7, 3);
                    path(canvas, 9, 9, 19, 19, 21, 17, 11, 7);
                    break;
                case "products":
                    // The same hexagon outline as the "hive" glyph, with three inner lines meeting
                    // at the centre.
                    path(canvas, 12, 2, 21, 7, 21, 17, 12, 22, 3, 17, 3, 7, 12, 2);
                    path(canvas, 3, 7, 12, 12, 21, 7);
                    line(canvas, 12, 12, 12, 22);
                    break;
                case "website":
                    circle(canvas, 12, 12, 9);
                    // An oval inside the circle, drawn like a meridian, with three horizontal
                    // lines crossing it.
                    canvas.drawOval(new RectF(7, 3, 17, 21), p);
                    line(canvas, 3, 12, 21, 12);
                    line(canvas, 5, 7, 19, 7);
                    line(canvas, 5, 17, 19, 17);
                    break;
                case "admin":
                    line(canvas, 4, 6, 20, 6);
                    line(canvas, 4, 12, 20, 12);
                    line(canvas, 4, 18, 20, 18);
                    circle(canvas, 9, 6, 2);
                    circle(canvas, 16, 12, 2);
                    circle(canvas, 10, 18, 2);
                    break;
                case "updates":
                    path(canvas, 12, 3, 12, 15, 8, 11);
                    path(canvas, 12, 15, 16, 11);
                    path(canvas, 4, 16, 4, 20, 20, 20, 20, 16);
                    break;
                case "automatic":
                    // Arc angles are in degrees, measured clockwise from the 3 o'clock position.
                    // This one starts at −70° and sweeps 235°; useCenter false keeps it an open
                    // stroke, with a short polyline added near its end.
                    canvas.drawArc(new RectF(4, 4, 20, 20), -70, 235, false, p);
                    path(canvas, 18, 3, 20, 8, 15, 7);
                    break;
                case "theme":
                    circle(canvas, 12, 12, 8);
                    line(canvas, 12, 5, 12, 12);
                    line(canvas, 12, 12, 16, 15);
                    break;
                case "moon":
                    // An open arc starting at 60° and sweeping 265°, closed off with a short
                    // polyline near the top right.
                    canvas.drawArc(new RectF(5, 3, 19, 21), 60, 265, false, p);
                    path(canvas, 14, 4, 19, 5, 21, 10);
                    break;
                case "sun":
                    circle(canvas, 12, 12, 4);
                    // Eight rays at 45° steps, running from radius 7 to radius 10 around the
                    // centre. For i = 0, sin is 0 and cos is 1, which gives a vertical ray from
                    // (12, 19) to (12, 22).
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4;
                        line(canvas, 12 + (float) Math.sin(a) * 7, 12 + (float) Math.cos(a) * 7,
                                12 + (float) Math.sin(a) * 10, 12 + (float) Math.cos(a) * 10);
                    }
                    break;
                case "arrow":
                    path(canvas, 5, 12, 19, 12, 13, 6);
                    path(canvas, 19, 12, 13, 18);
                    break;
                case "close":
                    line(canvas, 5, 5, 19, 19);
                    line(canvas, 19, 5, 5, 19);
                    break;
                case "hive":
                    path(canvas, 12, 2, 21, 7, 21, 17, 12, 22, 3, 17, 3, 7, 12, 2);
                    path(canvas, 8, 8, 8, 16);
                    path(canvas, 16, 8, 16, 16);
                    line(canvas, 8, 12, 16, 12);
                    break;
                default:
                    // The fallback circle for unknown keys, so a missing case still draws
                    // something visible.
                    circle(canvas, 12, 12, 8);
                    break;
            }
            canvas.restore();
        }
    }
}
