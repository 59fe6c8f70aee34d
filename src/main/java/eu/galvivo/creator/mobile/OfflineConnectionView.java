/*
 * Builds a whole offline screen in code and returns it for the caller to show. create picks a
 * light or dark palette from AppTheme. It stacks a brand mark, title, description, a bordered
 * status panel with three buttons and a footnote in a vertical layout inside a full-height
 * ScrollView. tr picks each text from the language code. Every button only runs the Runnable it
 * was given, so reconnecting and navigation stay with the caller.
 */
package eu.galvivo.creator.mobile;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Native offline-ervaring met knoppen naar de native HIVE-tools. */
public final class OfflineConnectionView {
    private OfflineConnectionView() {}

    /**
     * Converts density-independent pixels to whole pixels for this screen; 22 dp at density 2.625
     * is 57.75, rounded to 58.
     */
    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Any other code, including null, falls back to English because equals is called on the
     * literal. Example: "de" returns en.
     */
    private static String tr(String language, String nl, String en, String pl) {
        if ("nl".equals(language)) return nl;
        if ("pl".equals(language)) return pl;
        return en;
    }

    /**
     * setTextSize reads sp as scaled pixels, so the size follows the user's font scale; each line
     * gets 3 dp of extra spacing.
     */
    private static TextView text(Activity activity, String value, int sp, int color, boolean strong) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setLineSpacing(dp(activity, 3), 1f);
        view.setIncludeFontPadding(true);
        return view;
    }

    /**
     * radius is in dp and the border is 1 dp wide; a stroke value of 0 means no border, so a fully
     * transparent border colour cannot be requested.
     */
    private static GradientDrawable surface(int fill, int stroke, int radius, Activity activity) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(activity, radius));
        if (stroke != 0) drawable.setStroke(dp(activity, 1), stroke);
        return drawable;
    }

    /**
     * Primary buttons get a light fill without border; secondary ones get a dark fill with a
     * border. The label is also used as the accessibility description. The layout height is fixed
     * at 52 dp with a 9 dp gap above each button.
     */
    private static void button(Activity activity, LinearLayout parent, String label,
            boolean primary, Runnable action) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(14);
        button.setMinHeight(dp(activity, 50));
        button.setContentDescription(label);
        int fill = primary ? 0xFFB7F4D4 : 0xFF1B3B4E;
        button.setTextColor(primary ? 0xFF071C24 : 0xFFE2F9FB);
        button.setBackground(surface(fill, primary ? 0 : 0xFF4B778B, 13, activity));
        // The clicked view is ignored; the caller's action runs on the UI thread at every tap.
        button.setOnClickListener(ignored -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 52));
        params.topMargin = dp(activity, 9);
        parent.addView(button, params);
    }

    /**
     * The three Runnables are kept only by the button listeners. The theme is read once here, so a
     * theme change needs a newly built view.
     */
    public static View create(Activity activity, String language, Runnable retry,
            Runnable openNexus, Runnable openUpdates) {
        // Any stored theme other than "light", including none, selects the dark palette.
        boolean light = "light".equals(AppTheme.get(activity));
        int page = light ? 0xFFEDF4F6 : 0xFF07121E;
        int panel = light ? 0xFFFFFFFF : 0xFF102B3D;
        int ink = light ? 0xFF102E3E : 0xFFE9F7FA;
        int muted = light ? 0xFF526F80 : 0xFFA5C1CF;
        int line = light ? 0xFFC5D7DD : 0xFF396A80;
        int cyan = light ? 0xFF075E51 : 0xFFACF4D9;
        ScrollView scroll = new ScrollView(activity);
        // fillViewport stretches the root to the screen height so CENTER_VERTICAL can centre short
        // content; taller content still scrolls.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(page);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(dp(activity, 22), dp(activity, 24), dp(activity, 22), dp(activity, 28));
        // FrameLayout params are used because ScrollView is a FrameLayout and holds a single
        // child.
        scroll.addView(root, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView mark = text(activity, "◈ HIVE / NEXUS", 12, cyan, true);
        mark.setLetterSpacing(0.12f);
        root.addView(mark);
        TextView title = text(activity, tr(language, "Verbinding tijdelijk offline",
            "Website connection unavailable", "Połączenie ze stroną niedostępne"),
            25, ink, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(activity, 18);
        root.addView(title, titleParams);
        TextView description = text(activity, tr(language,
            "De HIVE-website reageert op dit moment niet. Je app, koppelingen en instellingen blijven behouden.",
            "The HIVE website is not responding. Your app, pairing and settings remain unchanged.",
            "Strona HIVE obecnie nie odpowiada. Aplikacja, sparowanie i ustawienia pozostają bez zmian."),
            13, muted, false);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descriptionParams.topMargin = dp(activity, 12);
        root.addView(description, descriptionParams);
        LinearLayout status = new LinearLayout(activity);
        status.setOrientation(LinearLayout.VERTICAL);
        status.setPadding(dp(activity, 18), dp(activity, 18), dp(activity, 18), dp(activity, 18));
        // The status panel is the one card on the page: panel fill, a border in the line colour
        // and 18 dp corners.
        status.setBackground(surface(panel, line, 18, activity));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(activity, 24);
        root.addView(status, statusParams);
        TextView label = text(activity, tr(language, "● WEBSITE NIET BEREIKBAAR",
            "● WEBSITE OFFLINE", "● STRONA NIEDOSTĘPNA"), 11, 0xFFEABB83, true);
        status.addView(label);
        TextView advice = text(activity, tr(language,
            "Probeer opnieuw wanneer de verbinding is hersteld, of open de native HIVE-tools hieronder.",
            "Retry after the connection returns, or open the native HIVE tools below.",
            "Spróbuj ponownie po przywróceniu połączenia lub otwórz narzędzia HIVE poniżej."),
            12, ink, false);
        LinearLayout.LayoutParams adviceParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adviceParams.topMargin = dp(activity, 11);
        status.addView(advice, adviceParams);
        // Buttons appear in the order retry, NEXUS, updates; only retry uses the primary style.
        button(activity, status, tr(language, "↻ Opnieuw verbinden", "↻ Retry website",
            "↻ Spróbuj ponownie"), true, retry);
        button(activity, status, tr(language, "◎ NEXUS Wereldcentrum",
            "◎ NEXUS World Center", "◎ Centrum Świata NEXUS"), false, openNexus);
        button(activity, status, tr(language, "↓ App-updates", "↓ App updates",
            "↓ Aktualizacje aplikacji"), false, openUpdates);
        // The footnote sits in the root below the status panel, not inside it.
        TextView note = text(activity, tr(language,
            "Wereldsensoren en andere HIVE-MIND-gegevens werken alleen wanneer de betreffende bronnen bereikbaar zijn en je apparaat de vereiste koppeling heeft. Meldingen zijn geen officiële rampwaarschuwingen.",
            "World sensors and HIVE-MIND data require reachable sources and the appropriate device pairing. Monitoring results are not official emergency warnings.",
            "Czujniki świata i dane HIVE-MIND wymagają dostępnych źródeł oraz sparowania urządzenia. Nie są to oficjalne ostrzeżenia."),
            11, muted, false);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noteParams.topMargin = dp(activity, 18);
        root.addView(note, noteParams);
        // The caller must attach the returned ScrollView; nothing is added to the activity here.
        return scroll;
    }
}
