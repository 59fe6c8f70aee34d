/*
 * Builds AlertDialogs that follow the app's selected theme and language. Each text handed to the
 * returned builder's overridden setters passes through AppLanguage first. After the dialog
 * appears, its whole view tree is recoloured from the MobileTheme picked by AppTheme's current
 * value. theme and context expose the same dialog style for code that creates its own themed
 * views.
 */
package eu.galvivo.creator.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/** Native dialogs are still dialogs. They just finally know they live in Hive. */
public final class ThemedDialogs {
    private ThemedDialogs() {}

    /**
     * The theme key is the AppTheme value with a "hive-" prefix, and MobileTheme.select resolves
     * it.
     */
    private static MobileTheme selected(Context context) {
        return MobileTheme.select("hive-" + AppTheme.get(context));
    }

    public static int theme(Context context) {
        return AppTheme.dialogStyle(context);
    }

    /**
     * Views inflated with the returned context take the dialog style, so custom dialog content
     * matches the dialog around it.
     */
    public static Context context(Context context) {
        return new ContextThemeWrapper(context, theme(context));
    }

    /** Builder that translates its texts and styles the shown dialog with the selected theme. */
    public static AlertDialog.Builder builder(Context context) {
        // The theme is resolved once, when the builder is made, so changing the theme later does
        // not alter a builder that already exists.
        MobileTheme theme = selected(context);
        return new AlertDialog.Builder(context, theme(context)) {
            @Override
            public AlertDialog.Builder setTitle(CharSequence title) {
                // Translation is done with the context given to builder, not with the themed
                // context of the dialog.
                return super.setTitle(AppLanguage.t(context, title));
            }

            @Override
            public AlertDialog.Builder setMessage(CharSequence message) {
                return super.setMessage(AppLanguage.t(context, message));
            }

            @Override
            public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
                // The whole item array is translated at once, and the positions passed to the
                // listener still match the original items.
                return super.setItems(AppLanguage.items(context, items), listener);
            }

            @Override
            public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                    DialogInterface.OnClickListener listener) {
                return super.setSingleChoiceItems(
                        AppLanguage.items(context, items), checkedItem, listener);
            }

            @Override
            public AlertDialog.Builder setPositiveButton(CharSequence text,
                    DialogInterface.OnClickListener listener) {
                return super.setPositiveButton(AppLanguage.t(context, text), listener);
            }

            @Override
            public AlertDialog.Builder setNegativeButton(CharSequence text,
                    DialogInterface.OnClickListener listener) {
                return super.setNegativeButton(AppLanguage.t(context, text), listener);
            }

            @Override
            public AlertDialog create() {
                AlertDialog dialog = super.create();
                // Styling waits for the show event because the dialog's title, message and button
                // views are only in place once it is showing, and a missing window is skipped.
                dialog.setOnShowListener(ignored -> {
                    if (dialog.getWindow() != null) style(dialog.getWindow().getDecorView(), theme);
                });
                return dialog;
            }
        };
    }

    /**
     * Walks the tree depth-first. Buttons, which are TextViews, get the accent colour and other
     * text gets ink. Fields also get a muted hint colour and an accent tint. Color.parseColor
     * throws if a theme colour string is not a valid colour.
     */
    private static void style(View view, MobileTheme theme) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(Color.parseColor(view instanceof Button ? theme.accent : theme.ink));
            // Terminal themes switch every text in the dialog, including buttons and fields, to a
            // monospace font.
            if (theme.terminal) text.setTypeface(Typeface.MONOSPACE);
            if (view instanceof EditText) {
                text.setHintTextColor(Color.parseColor(theme.muted));
                view.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(theme.accent)));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                style(group.getChildAt(index), theme);
            }
        }
    }
}
