/*
 * Wraps an activity's content view in a vertical layout with a bottom navigation bar and an
 * overlay control-center page, and keeps both in step with language, session role, disabled
 * routes, the automatic-update flag and the colour theme. The constructor stacks three views: a
 * host frame holding the content, a divider, and a bar with one button per entry of
 * AppNavigation.TABS. Tab clicks go out through the Actions callback. showMenu hides the content
 * and places a NexusControlCenter page in the host, and close removes it again. Setters re-render
 * that page only when a value changed while it is open, and refresh repaints every tab from the
 * shared static colour fields that AppTheme.palette writes.
 */
package eu.galvivo.creator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class AppShell {
    private final Activity activity;
    private final LinearLayout layout;
    private final View content;
    private final FrameLayout host;
    private final LinearLayout bar;
    /**
     * Tab buttons keyed by tab name; refresh walks this map, so repaint order does not depend on
     * insertion order.
     */
    private final Map<String, LinearLayout> buttons = new HashMap<>();
    private final Actions actions;
    private String language = AppNavigation.language(Locale.getDefault().getLanguage());
    /**
     * Tab marked active while the control center is closed; while it is open, "more" is shown as
     * active instead.
     */
    private String selected = "chat";
    private String role = "guest";
    /**
     * Held as a private copy made in session, so the caller changing its own set later has no
     * effect here.
     */
    private Set<String> disabled = Collections.emptySet();
    /**
     * True between showMenu and close; while true the content view is gone and centerPage sits in
     * the host.
     */
    private boolean centerOpen = false;
    private boolean automatic = true;
    private View centerPage;

    public AppShell(Activity activity, View content, Actions actions) {
        this.activity = activity;
        // The static colour fields must be loaded from the saved theme before any view below reads
        // CANVAS or LINE.
        AppTheme.palette(activity);
        this.actions = actions;
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(AppShell.CANVAS);
        this.content = content;
        host = new FrameLayout(activity);
        host.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 makes the host take all height left over after the divider and
        // the bar are measured.
        layout.addView(host, new LinearLayout.LayoutParams(-1, 0, 1));
        View divider = new View(activity);
        divider.setBackgroundColor(LINE);
        layout.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        bar = new LinearLayout(activity);
        bar.setId(R.id.app_navigation);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(AppShell.CANVAS);
        bar.setPadding(dp(8), dp(4), dp(8), dp(4));
        // Button ids are handed out in the order AppNavigation.TABS yields its names, so that
        // order decides which tab gets which id.
        int[] ids = {
            R.id.app_chat_tab,
            R.id.app_projects_tab,
            R.id.app_account_tab,
            R.id.app_more_tab
        };
        int i = 0;
        for (String name : AppNavigation.TABS) {
            LinearLayout button = new LinearLayout(activity);
            button.setId(ids[i++]);
            button.setOrientation(LinearLayout.VERTICAL);
            button.setGravity(Gravity.CENTER);
            button.setMinimumHeight(dp(56));
            button.setClickable(true);
            button.setFocusable(true);
            ImageView icon = new ImageView(activity);
            // The button itself carries the content description set in refresh, so the icon is
            // kept out of accessibility to avoid announcing it twice.
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            button.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
            TextView label = new TextView(activity);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, dp(3), 0, 0);
            button.addView(label, new LinearLayout.LayoutParams(-1, -2));
            button.setOnClickListener(view -> {
                // The "more" tab leaves opening the menu to the host through actions.menu(); every
                // other tab first closes any open control center and then asks for its route.
                if (name.equals("more")) {
                    this.actions.menu();
                } else {
                    close();
                    this.actions.open(AppNavigation.route(name));
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the bar width.
            bar.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
            buttons.put(name, button);
        }
        layout.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        // Paints labels, icons and the active state for the first time; the buttons are blank
        // until this runs.
        refresh();
    }

    public View view() { return layout; }

    public void keyboard(boolean open) {
        // The bar is hidden only while the keyboard is up over normal content; with the control
        // center open it stays visible.
        bar.setVisibility(open && !centerOpen ? View.GONE : View.VISIBLE);
    }

    public void page(String page) {
        // AppNavigation.selected maps the page name to a tab key before the tabs are repainted.
        selected = AppNavigation.selected(page);
        refresh();
    }

    public void language(String value) {
        String next = AppNavigation.language(value);
        // The change is measured after normalizing, so passing a different spelling that maps to
        // the current language does not trigger a re-render.
        boolean changed = !language.equals(next);
        language = next;
        if (changed && centerOpen) renderCenter();
        // refresh runs even without a change, so labels are always rewritten for the current
        // language.
        refresh();
    }

    public void session(String role, Set<String> disabled) {
        // Any role other than "operator" or "customer", including null, becomes "guest".
        String next = Arrays.asList("operator", "customer").contains(role) ? role : "guest";
        // Both comparisons run against the old values before they are overwritten, so the center
        // page is rebuilt only when the role or the disabled set really changed.
        boolean changed = !this.role.equals(next) || !this.disabled.equals(disabled);
        this.role = next;
        this.disabled = new HashSet<>(disabled);
        if (changed && centerOpen) renderCenter();
    }

    public String language() { return language; }

    public String role() { return role; }

    public void automatic(boolean value) {
        // Same pattern as language: store the new value and rebuild the open center page only when
        // the flag flipped.
        boolean changed = automatic != value;
        automatic = value;
        if (changed && centerOpen) renderCenter();
    }

    private int dp(int value) {
        // Converts density-independent units to pixels, e.g. dp(14) at density 2.75 is round(38.5)
        // = 39 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable surface(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(14));
        // A stroke colour of 0 means no border; refresh passes 0 for every tab background.
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private void refresh() {
        for (Map.Entry<String, LinearLayout> entry : buttons.entrySet()) {
            // While the control center is open, the "more" tab is highlighted regardless of which
            // tab is selected.
            boolean active = entry.getKey().equals(centerOpen ? "more" : selected);
            LinearLayout button = entry.getValue();
            button.setSelected(active);
            button.setContentDescription(AppNavigation.label(entry.getKey(), language));
            // Drawables are created anew on every refresh, so the active or inactive fill always
            // reflects the current palette after a theme change.
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22BCF5D1), surface(active ? PANEL : CANVAS, 0), null));
            ((ImageView) button.getChildAt(0)).setImageDrawable(new Symbol(entry.getKey(), active ? MINT : MUTED));
            TextView label = (TextView) button.getChildAt(1);
            label.setText(AppNavigation.label(entry.getKey(), language));
            label.setTextColor(active ? MINT : MUTED);
        }
    }

    public interface Actions {
        void menu();
        void open(String route);
        void update();
        void automatic(boolean enabled);
        /**
         * Hosts that do not handle theme changes get a no-op, so picking a theme in chooseTheme
         * then changes nothing.
         */
        default void theme(String value) {
        }
    }

    public void theme(String value) {
        // The order matters: the choice is saved first, palette then reloads the static colours
        // from it, and only after that are views recoloured and the system bars restyled.
        AppTheme.save(activity, value);
        AppTheme.palette(activity);
        layout.setBackgroundColor(CANVAS);
        // Child 1 is the divider above the bar, as added in the constructor.
        layout.getChildAt(1).setBackgroundColor(LINE);
        bar.setBackgroundColor(CANVAS);
        if (centerOpen) renderCenter();
        refresh();
        AppTheme.window(activity);
    }

    public void chooseTheme() {
        String[] values = {"dark", "light"};
        String[] labels = {"Hive Donker", "Hive Helder"};
        // Preselects index 1 when the saved theme is light and index 0 otherwise, matching the
        // order of values.
        int selected = AppTheme.get(activity).equals("light") ? 1 : 0;
        new AlertDialog.Builder(activity, AppTheme.dialogStyle(activity)).setTitle("Hive-thema")
            .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                dialog.dismiss();
                // The choice is sent to the host through actions.theme rather than applied here;
                // the host may call theme(String) in turn.
                actions.theme(values[which]);
            })
            .setNegativeButton("Sluiten", null)
            .show();
    }

    public boolean isCenterOpen() { return centerOpen; }

    public void showMenu() {
        centerOpen = true;
        // Hides the soft keyboard and drops focus from whatever field had it, so the keyboard does
        // not stay over the control center.
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
        content.setVisibility(View.GONE);
        // Forced visible because keyboard(true) may have hidden the bar just before the menu
        // opened.
        bar.setVisibility(View.VISIBLE);
        renderCenter();
        refresh();
    }

    private void renderCenter() {
        // Does nothing while closed, so callers may call it after any state change.
        if (!centerOpen) return;
        // Keep the scroll position of the page across re-renders.
        int scroll = 0;
        // Only direct children of the old page are inspected; if several are ScrollViews, the last
        // one's offset is kept.
        if (centerPage instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) centerPage;
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = group.getChildAt(index);
                if (child instanceof ScrollView) scroll = child.getScrollY();
            }
        }
        if (centerPage != null) host.removeView(centerPage);
        centerPage = NexusControlCenter.createPage(activity, language, role, disabled, automatic, new NexusControlCenter.Actions() {
            @Override public void open(String route) {
                // role and disabled here are the shell's current fields at click time, so a route
                // that is no longer allowed is ignored.
                if (!AppNavigation.menu(role, disabled).contains(route)) return;
                // "nexusworld" is passed on unmapped and leaves the control center open; any other
                // route is mapped first and dropped if it maps to null.
                if (!"nexusworld".equals(route)) {
                    route = AppNavigation.route(route);
                    if (route == null) return;
                    close();
                }
                actions.open(route);
            }
            @Override public void update() { actions.update(); }
            @Override public void automatic(boolean value) {
                // Only the field is updated, not the automatic(boolean) method, so the page is not
                // rebuilt under the user's own toggle.
                automatic = value;
                actions.automatic(value);
            }
            @Override public void theme(String value) {
                actions.theme(value);
            }
        });
        host.addView(centerPage, new FrameLayout.LayoutParams(-1, -1));
        int restoredScroll = scroll;
        View restoredPage = centerPage;
        // Scrolling is deferred until after layout, when the new ScrollView has content to scroll.
        restoredPage.post(() -> {
            // Skipped if the page was replaced or closed before the posted task ran.
            if (restoredPage != centerPage || !(restoredPage instanceof ViewGroup)) return;
            ViewGroup group = (ViewGroup) restoredPage;
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = group.getChildAt(index);
                if (child instanceof ScrollView) child.scrollTo(0, restoredScroll);
            }
        });
    }

    public void close() {
        // Calling it while already closed is a no-op, which is why tab clicks may call it
        // unconditionally.
        if (!centerOpen) return;
        centerOpen = false;
        if (centerPage != null) {
            host.removeView(centerPage);
            centerPage = null;
        }
        content.setVisibility(View.VISIBLE);
        refresh();
    }

    /**
     * Tab icon drawn as stroked line art from the tab key, in the colour given at construction.
     */
    private static final class Symbol extends Drawable {
        private final String key;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Symbol(String key, int color) {
            this.key = key;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // Drawing happens on a 24 by 24 grid scaled to the bounds; the stroke width is scaled
            // as well, so 1.6 is in grid units.
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            if (key.equals("chat")) {
                canvas.drawRoundRect(3, 4, 21, 18, 4, 4, paint);
                Path path = new Path();
                path.moveTo(7, 18); path.lineTo(5, 22); path.lineTo(12, 18);
                canvas.drawPath(path, paint);
            } else if (key.equals("projects")) {
                // Four 6-unit squares at x and y of 4 and 14, in a two-by-two grid.
                for (int x = 4; x <= 14; x += 10) for (int y = 4; y <= 14; y += 10) {
                    canvas.drawRoundRect(x, y, x + 6, y + 6, 1, 1, paint);
                }
            } else if (key.equals("account")) {
                canvas.drawCircle(12, 8, 4, paint);
                // A circle for the head and a 160-degree arc for the shoulders, partly beyond the
                // bottom of the grid.
                canvas.drawArc(4, 13, 20, 27, 190, 160, false, paint);
            } else {
                // Any key other than the three above, such as "more", gets three horizontal lines
                // at y 6, 12 and 18.
                for (int y = 6; y <= 18; y += 6) canvas.drawLine(4, y, 20, y, paint);
            }
            canvas.restore();
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Reported as translucent because only the strokes are painted and the rest stays
         * see-through.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Mutable and shared by the whole process: AppTheme.palette overwrites all six, and views read
     * them only when they are built or refreshed.
     */
    public static int CANVAS = Color.rgb(11, 14, 17);
    public static int PANEL = Color.rgb(18, 23, 28);
    public static int LINE = Color.rgb(41, 50, 57);
    public static int MINT = Color.rgb(188, 245, 209);
    public static int MUTED = Color.rgb(154, 167, 175);
    public static int TEXT = Color.rgb(237, 244, 245);
}
