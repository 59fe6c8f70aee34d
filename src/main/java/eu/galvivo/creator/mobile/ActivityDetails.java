/*
 * Shows a bottom sheet with the recorded details of one conversation step: command, output, error,
 * exit code and per-file diffs. show builds and displays the dialog and sizes its window. load
 * then sends a details request through the given Transport on the executor and returns to the UI
 * thread to render the reply, or to show an error with a retry button. All text is picked from
 * Dutch, English or Polish by the language code, and colours come from the MobileTheme.
 */
package eu.galvivo.creator.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityDetails {
    /**
     * Sends one JSON request and returns the JSON reply; it is called on the executor, not the UI
     * thread, and any exception it throws leads to the error view with a retry button.
     */
    public interface Transport {
        JSONObject call(JSONObject envelope) throws Exception;
    }

    private final Activity activity;
    private final MobileTheme theme;
    private final String language;
    private final String thread;
    private final String item;
    private final Executor executor;
    private final Transport transport;
    private final Dialog dialog;
    /**
     * Scrolling container that load and render empty and refill; the handle, header and close
     * button around it are built once and never change.
     */
    private final LinearLayout body;
    /**
     * Theme colours are parsed once; Color.parseColor throws IllegalArgumentException for a string
     * it cannot parse, so a bad theme value stops construction.
     */
    private final int ink;
    private final int muted;
    private final int accent;
    private final int panel;

    private ActivityDetails(Activity activity, MobileTheme theme, String language, String thread,
                            String item, Executor executor, Transport transport) {
        this.activity = activity;
        this.theme = theme;
        this.language = language;
        this.thread = thread;
        this.item = item;
        this.executor = executor;
        this.transport = transport;
        ink = Color.parseColor(theme.ink);
        muted = Color.parseColor(theme.muted);
        accent = Color.parseColor(theme.accent);
        panel = Color.parseColor(theme.panel);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(8), dp(16), dp(12));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(panel);
        // Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners round to 22dp and the bottom edge sits flat against the screen.
        drawable.setCornerRadii(new float[]{dp(22), dp(22), dp(22), dp(22), 0, 0, 0, 0});
        root.setBackground(drawable);

        View handle = new View(activity);
        GradientDrawable handleDrawable = new GradientDrawable();
        handleDrawable.setColor(muted);
        handleDrawable.setCornerRadius(dp(4));
        handle.setBackground(handleDrawable);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(40), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(16);
        root.addView(handle, handleParams);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(word("Bewerkingsdetails", "Activity details",
                "Szczegóły operacji"), 21);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button close = button("×", () -> dialog.dismiss());
        close.setContentDescription(word("Sluiten", "Close", "Zamknij"));
        top.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(top);
        // Swiping down on the handle or title dismisses the sheet.
        float[] down = new float[2];
        // down keeps the raw Y in slot 0 and the raw X in slot 1 from ACTION_DOWN; an array is
        // used because the lambda cannot assign a local. Claiming DOWN and MOVE keeps the UP event
        // coming. A release more than 70dp lower and less than 100dp sideways dismisses, e.g. at
        // density 2 that is over 140px down and under 200px across.
        View.OnTouchListener drag = (view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                down[0] = event.getRawY();
                down[1] = event.getRawX();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (event.getRawY() - down[0] > dp(70)
                        && Math.abs(event.getRawX() - down[1]) < dp(100)) dialog.dismiss();
                // Called on every release so the view's own click and accessibility handling still
                // runs alongside the custom touch handling.
                view.performClick();
                return true;
            }
            return event.getActionMasked() == MotionEvent.ACTION_MOVE;
        };
        handle.setOnTouchListener(drag);
        title.setOnTouchListener(drag);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(8), 0, dp(12));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        // Rebuilds the padding from the same base values plus the bottom system-bar inset, so
        // repeated inset passes never stack and the last content stays above the navigation bar.
        // API 30 and later use the typed insets call, and older versions use the legacy getter.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int insetBottom = Build.VERSION.SDK_INT >= 30
                    ? insets.getInsets(WindowInsets.Type.systemBars()).bottom
                    : insets.getSystemWindowInsetBottom();
            root.setPadding(dp(16), dp(8), dp(16), dp(12) + insetBottom);
            return insets;
        });
    }

    /**
     * The dialog is shown before its window is adjusted; the transparent window background lets
     * the rounded panel show through.
     */
    public static void show(Activity activity, MobileTheme theme, String language, String thread, String item,
                     Executor executor, Transport transport) {
        ActivityDetails details = new ActivityDetails(activity, theme, language, thread, item, executor, transport);
        details.dialog.show();
        Window window = details.dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.90));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            window.setDimAmount(0.55f);
            window.setNavigationBarColor(Color.parseColor(theme.panel));
        }
        details.load();
    }

    /**
     * Converts dp to pixels by multiplying by the display density and rounding, e.g. 16dp at
     * density 2.625 is 42px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private String word(String nl, String en, String pl) {
        // Only en and pl pick their own text; any other code falls back to Dutch.
        return language.equals("en") ? en : language.equals("pl") ? pl : nl;
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(ink);
        view.setPadding(0, dp(5), 0, dp(5));
        if (theme.terminal) view.setTypeface(Typeface.MONOSPACE);
        return view;
    }

    /**
     * Creates the button from ThemedDialogs.context rather than the activity itself, applies the
     * shared flat styling and runs action on click.
     */
    private Button button(String value, Runnable action) {
        Button button = new Button(ThemedDialogs.context(activity));
        button.setText(value);
        button.setAllCaps(false);
        styleAction(button, theme);
        button.setMinHeight(dp(44));
        button.setOnClickListener(view -> action.run());
        if (theme.terminal) button.setTypeface(Typeface.MONOSPACE);
        return button;
    }

    /** Styles a button as a flat, accent-coloured action with a translucent ripple. */
    public static void styleAction(Button button, MobileTheme theme) {
        // The ripple uses the accent colour at alpha 48 of 255, about 19%, over a transparent
        // background; the white mask only bounds where the ripple draws. Clearing the tint list
        // and the state list animator removes the platform's default button tint, shadow and press
        // lift.
        int accent = Color.parseColor(theme.accent);
        button.setTextColor(accent);
        button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Color.argb(
                        48, Color.red(accent), Color.green(accent), Color.blue(accent))),
                new ColorDrawable(Color.TRANSPARENT),
                new ColorDrawable(Color.WHITE)));
        button.setElevation(0f);
        button.setStateListAnimator(null);
        int padding = Math.round(8 * button.getResources().getDisplayMetrics().density);
        button.setPadding(padding, 0, padding, 0);
        // View's minimum height and TextView's min height are separate constraints, so both are
        // set to 44dp.
        button.setMinimumHeight(Math.round(44 * button.getResources().getDisplayMetrics().density));
        button.setMinHeight(Math.round(44 * button.getResources().getDisplayMetrics().density));
    }

    /**
     * Resets the body to a spinner and a loading line, then runs the request off the UI thread.
     * The retry button calls this again, which repeats the whole cycle.
     */
    private void load() {
        body.removeAllViews();
        ProgressBar loading = new ProgressBar(activity);
        loading.setIndeterminateTintList(ColorStateList.valueOf(accent));
        body.addView(loading, new LinearLayout.LayoutParams(dp(32), dp(32)));
        body.addView(text(word("Details laden…", "Loading details…", "Ładowanie szczegółów…"), 14));
        executor.execute(() -> {
            try {
                JSONObject response = transport.call(new JSONObject()
                        .put("action", "details")
                        .put("threadId", thread)
                        .put("messageId", item));
                // The reply must echo the requested threadId and id. A mismatch is thrown, so it
                // takes the same error path as a failed call instead of showing another step's
                // details.
                if (!thread.equals(response.optString("threadId"))
                        || !item.equals(response.optString("id"))) {
                    throw new IllegalArgumentException("activity_binding_mismatch");
                }
                // The sheet may have been dismissed or the activity destroyed while the request
                // ran, so rendering is skipped in either case.
                activity.runOnUiThread(() -> { if (dialog.isShowing() && !activity.isDestroyed()) render(response); });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    if (!dialog.isShowing() || activity.isDestroyed()) return;
                    body.removeAllViews();
                    body.addView(text(word("Details konden niet worden opgehaald. "
                                    + "Controleer de verbinding of werk Creator bij.",
                            "Could not load details. Check the connection or update Creator.",
                            "Nie można wczytać szczegółów. Sprawdź połączenie lub zaktualizuj Creator."), 15));
                    body.addView(button(word("Opnieuw proberen", "Try again", "Spróbuj ponownie"), this::load));
                });
            }
        });
    }

    /**
     * optString yields an empty string for a missing key, so each absent section is simply left
     * out. any records whether a command, output, error, file or notice was shown. The exit code
     * and the truncation note do not count, so a reply with only an exitCode still gets the
     * no-details line.
     */
    private void render(JSONObject details) {
        body.removeAllViews();
        String command = details.optString("command");
        String output = details.optString("output");
        String error = details.optString("error");
        String notice = details.optString("notice");
        boolean any = false;
        if (!command.isEmpty()) {
            any = true;
            codeBlock(word("Opdrachtuitvoering", "Command execution", "Wykonanie polecenia"), command);
        }
        if (!output.isEmpty()) {
            any = true;
            codeBlock(word("Uitvoer", "Output", "Wynik"), output);
        }
        if (!error.isEmpty()) {
            any = true;
            codeBlock(word("Fout", "Error", "Błąd"), error);
        }
        // isNull is true for a missing key or a JSON null, so the exit code line appears only when
        // a value was sent.
        if (!details.isNull("exitCode")) {
            body.addView(text(word("Afsluitcode", "Exit code", "Kod zakończenia") + ": "
                    + details.optInt("exitCode"), 12));
        }
        JSONArray files = details.optJSONArray("files");
        // A missing files array skips the loop, and entries that are not objects are ignored.
        for (int index = 0; files != null && index < files.length(); index++) {
            JSONObject file = files.optJSONObject(index);
            if (file != null) {
                any = true;
                file(file);
            }
        }
        if (!notice.isEmpty()) {
            any = true;
            TextView noticeText = text(notice, 13);
            noticeText.setTextColor(muted);
            body.addView(noticeText);
        }
        if (details.optBoolean("truncated")) {
            body.addView(text(word("De gereedschapsbron heeft deze uitvoer ingekort.",
                    "The tool source shortened this output.",
                    "Narzędzie skróciło ten wynik."), 12));
        }
        if (!any) {
            body.addView(text(word("Voor deze stap zijn geen uitvoerdetails bewaard.",
                    "No execution details were saved for this step.",
                    "Nie zapisano szczegółów tego kroku."), 14));
        }
    }

    /**
     * Adds a framed section with a label, a copy button that places the full value on the
     * clipboard under that label, and the value as selectable monospace text. Corners are 2dp on
     * terminal themes and 12dp otherwise, with a 1dp accent border at alpha 80.
     */
    private void codeBlock(String label, String value) {
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(dp(12), dp(8), dp(12), dp(10));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(theme.bg));
        drawable.setCornerRadius(dp(theme.terminal ? 2 : 12));
        drawable.setStroke(dp(1), Color.argb(80, Color.red(accent), Color.green(accent), Color.blue(accent)));
        block.setBackground(drawable);
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text(label, 15), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button copy = button("⧉", () -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
            Toast.makeText(activity, word("Gekopieerd", "Copied", "Skopiowano"), Toast.LENGTH_SHORT).show();
        });
        copy.setContentDescription(word("Kopiëren", "Copy", "Kopiuj") + " · " + label);
        top.addView(copy, new LinearLayout.LayoutParams(dp(48), dp(44)));
        block.addView(top);
        TextView content = text(value, 13);
        content.setTypeface(Typeface.MONOSPACE);
        content.setTextIsSelectable(true);
        block.addView(content);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        body.addView(block, params);
    }

    /**
     * Adds a collapsible diff for one file, headed by a button such as "src/App.java   +3  −1"
     * that toggles the line view, which starts visible.
     */
    private void file(JSONObject file) {
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        String label = file.optString("path") + "   +" + file.optInt("added") + "  −" + file.optInt("removed");
        HorizontalScrollView lines = new HorizontalScrollView(activity);
        TextView content = text("", 12);
        content.setTypeface(Typeface.MONOSPACE);
        content.setTextIsSelectable(true);
        SpannableStringBuilder diff = new SpannableStringBuilder();
        JSONArray diffLines = file.optJSONArray("lines");
        for (int index = 0; diffLines != null && index < diffLines.length(); index++) {
            JSONObject line = diffLines.optJSONObject(index);
            if (line == null) continue;
            String type = line.optString("type");
            // A line number that is missing or null on one side, as for pure additions or
            // removals, becomes a blank column.
            String before = line.isNull("oldLine") ? "" : line.optString("oldLine");
            String after = line.isNull("newLine") ? "" : line.optString("newLine");
            // Each number is right-aligned in five characters, e.g. old 12, no new number and type
            // remove give "   12       − "; longer numbers widen the column instead of being cut.
            String prefix = String.format(Locale.ROOT, "%5s %5s %s ", before, after,
                    type.equals("add") ? "+" : type.equals("remove") ? "−" : " ");
            // Recorded before appending so that the colour spans cover the whole line, including
            // its newline.
            int start = diff.length();
            diff.append(prefix).append(line.optString("text")).append('\n');
            if (type.equals("add") || type.equals("remove")) {
                // Added and removed lines get fixed background and text colours that ignore the
                // theme; context lines keep the default text colour.
                diff.setSpan(new BackgroundColorSpan(Color.parseColor(
                                type.equals("add") ? "#153a29" : "#422125")),
                        start, diff.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                diff.setSpan(new ForegroundColorSpan(Color.parseColor(
                                type.equals("add") ? "#d3f3de" : "#f9d6d6")),
                        start, diff.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        content.setText(diff);
        content.setPadding(dp(5), dp(8), dp(12), dp(8));
        lines.addView(content);
        Button expand = button("▾ " + label, () ->
                lines.setVisibility(lines.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        expand.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        expand.setContentDescription(word("Verschillen van ", "Changes in ", "Zmiany w ") + file.optString("path"));
        block.addView(expand);
        // exact defaults to true, so the simplified-diff note appears only when the reply sets it
        // to false.
        if (!file.optBoolean("exact", true)) {
            block.addView(text(word("Vereenvoudigd verschil voor een groot gewijzigd tekstblok.",
                    "Simplified diff for a large changed block.",
                    "Uproszczona różnica dla dużego bloku."), 12));
        }
        block.addView(lines);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        body.addView(block, params);
    }

}
