/*
 * Stores the interface theme as either "light" or "dark" in the "hive-mobile" preferences and
 * turns that choice into style resources, the shared colour fields on AppShell and system bar
 * styling. Every reader goes through get, so any stored value other than "light" behaves as dark.
 * palette has to run before window, because window paints the system bars from AppShell.CANVAS.
 */
package eu.galvivo.creator.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowInsetsController;

public final class AppTheme {
    private AppTheme() { }

    public static String normalize(String value) {
        // Null, empty and unknown values all become dark; the check is case-sensitive, so "Light"
        // also gives dark.
        return "light".equals(value) ? "light" : "dark";
    }

    public static String get(Context context) {
        return normalize(context.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE)
                .getString("interface_theme", "dark"));
    }

    public static void save(Context context, String value) {
        // Normalized before writing, so the preference only ever holds one of the two values.
        context.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE).edit()
            .putString("interface_theme", normalize(value)).apply();
    }

    public static int style(Context context) {
        return get(context).equals("light") ? R.style.HiveChatLight : R.style.HiveChatTheme;
    }

    public static int dialogStyle(Context context) {
        return get(context).equals("light") ? R.style.HiveChatDialogLight : R.style.HiveChatDialog;
    }

    public static void palette(Context context) {
        boolean light = get(context).equals("light");
        AppShell.CANVAS = Color.parseColor(light ? "#f5f7fa" : "#0a101b");
        AppShell.PANEL = Color.parseColor(light ? "#ffffff" : "#141e2e");
        AppShell.LINE = Color.parseColor(light ? "#dce4ed" : "#3a4e63");
        AppShell.MINT = Color.parseColor(light ? "#194a70" : "#90f4da");
        AppShell.MUTED = Color.parseColor(light ? "#64748b" : "#abbacc");
        AppShell.TEXT = Color.parseColor(light ? "#252525" : "#edf4f5");
    }

    public static void window(Activity activity) {
        boolean light = get(activity).equals("light");
        activity.getWindow().setStatusBarColor(AppShell.CANVAS);
        activity.getWindow().setNavigationBarColor(AppShell.CANVAS);
        // From API 30 the controller call passes both flags as the mask, so light sets both
        // light-bar appearances and dark clears both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = activity.getWindow().getDecorView().getWindowInsetsController();
            if (controller != null) {
                int appearance = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                controller.setSystemBarsAppearance(light ? appearance : 0, appearance);
            }
        } else {
            // Older versions edit the same two bits in the existing visibility value and keep
            // every other flag as it was.
            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            int lightFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            activity.getWindow().getDecorView().setSystemUiVisibility(
                light ? flags | lightFlags : flags & ~lightFlags);
        }
    }
}
