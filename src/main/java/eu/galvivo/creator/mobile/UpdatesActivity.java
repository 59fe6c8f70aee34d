/*
 * Shows a page that lets the user check for, download and install a newer signed build, and that
 * lists the stored version history. Buttons call checkNow, downloadNow or installNow. The first
 * two hand a Callable to work, which runs it on one background thread and posts the
 * AppUpdates.Result back to the main thread, where it becomes pending. The fields busy, lastError
 * and pending drive refresh, which decides the visible buttons and the phase text. destroyed and a
 * per-task cancellation check stop late background results from touching views after a cancel or
 * onDestroy.
 */
package eu.galvivo.creator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdatesActivity extends Activity {
    /**
     * Request codes for startActivityForResult; onActivityResult matches them to tell the
     * install-permission screen from the system installer.
     */
    private static final int PERMISSION = 704, INSTALL = 705;
    /**
     * A single thread, so checks and downloads run one after another and never in parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The most recently submitted operation; the cancel button and onDestroy interrupt it through
     * this reference.
     */
    private Future<?> task;
    private TextView status, checked, available, phase, sourceNote; private Button check, download, install, cancel; private ProgressBar progress;
    /**
     * Both fields null means no newer version is known. A manifest alone means an update can be
     * downloaded. A manifest with an apk means it is ready to install.
     */
    private LinearLayout history; private AppUpdates.Result pending = new AppUpdates.Result(null, null);
    /**
     * busy blocks new work and is cleared only by message. destroyed is set first in onDestroy so
     * that posted callbacks return early. busyRetries counts automatic retries after
     * AppUpdates.Busy and resets only on a successful result.
     */
    private boolean busy, lastError, destroyed; private int busyRetries;
    private String language = "nl";

    /**
     * Converts density-independent units to pixels with rounding; at density 2.625, dp(15) is
     * 39.375, which rounds to 39.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private String t(String key) { return AppLanguage.translate(language, key); }
    private GradientDrawable surface(int fill) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(15)); d.setStroke(dp(1), AppShell.LINE); return d; }

    private GradientDrawable heroSurface() {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF173446, 0xFF0C1B2C});
        d.setCornerRadius(dp(20)); d.setStroke(dp(1), 0xFF386777); return d;
    }
    /**
     * Every label passes through t, so callers pass the untranslated key.
     */
    private TextView text(String value, int sp, int color) { TextView v = new TextView(this); v.setText(t(value)); v.setTextSize(sp); v.setTextColor(color); v.setLineSpacing(dp(3), 1f); v.setPadding(0, dp(5), 0, dp(7)); return v; }
    private Button button(String value, int id, LinearLayout parent) { Button b = new Button(this); b.setId(id); b.setText(t(value)); b.setTextSize(14); b.setAllCaps(false); b.setMinHeight(dp(48)); b.setTextColor(AppShell.TEXT); b.setBackground(surface(AppShell.CANVAS)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(50)); p.setMargins(0, dp(8), 0, 0); parent.addView(b, p); b.setContentDescription(t(value)); return b; }

    @Override public void onCreate(Bundle state) {
        // The language comes from the launching intent's extra; when that extra is absent, the
        // next statement replaces it with the device locale's language.
        setTheme(AppTheme.style(this)); super.onCreate(state); AppTheme.palette(this); language = AppNavigation.language(getIntent().getStringExtra("language"));
        if (!getIntent().hasExtra("language")) language = AppNavigation.language(Locale.getDefault().getLanguage());
        LinearLayout root = new LinearLayout(this); root.setId(R.id.updates_page); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(AppShell.CANVAS); setContentView(root); AppTheme.window(this);
        // From API 30 the root pads itself by the system bar and display cutout insets, so content
        // is not drawn beneath them.
        if (Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener((v, insets) -> { Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); v.setPadding(i.left, i.top, i.right, i.bottom); return insets; });

        LinearLayout header = new LinearLayout(this); header.setPadding(dp(16), dp(10), dp(16), dp(10)); header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = new Button(this); back.setAllCaps(false); back.setText("← " + t("Terug")); back.setTextSize(13); back.setTextColor(AppShell.MINT); back.setBackground(surface(AppShell.PANEL)); back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(96), dp(48))); TextView title = text("App-updates", 21, AppShell.TEXT); title.setTypeface(null, Typeface.BOLD); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1); tp.setMargins(dp(12), 0, 0, 0); header.addView(title, tp); root.addView(header);

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(20), dp(8), dp(20), dp(24)); scroll.addView(body);
        TextView signed = text("HIVE  /  " + t("BEVEILIGD UPDATECENTRUM"), 11, AppShell.MINT); signed.setLetterSpacing(0.13f); body.addView(signed);
        LinearLayout current = new LinearLayout(this); current.setOrientation(LinearLayout.HORIZONTAL); current.setGravity(Gravity.CENTER_VERTICAL); current.setPadding(dp(14), dp(12), dp(14), dp(12)); current.setBackground(heroSurface()); LinearLayout.LayoutParams hero = new LinearLayout.LayoutParams(-1, -2); hero.bottomMargin = dp(14); body.addView(current, hero);
        LinearLayout copy = new LinearLayout(this); copy.setOrientation(LinearLayout.VERTICAL); current.addView(copy, new LinearLayout.LayoutParams(0, -2, 1)); copy.addView(text(t("GEÏNSTALLEERDE VERSIE"), 10, AppShell.MUTED)); TextView versionLabel = text("HIVE Chat  " + AppUpdates.version(this), 19, AppShell.TEXT); versionLabel.setTypeface(null, Typeface.BOLD); copy.addView(versionLabel);
        TextView verifiedBadge = text("✓ ONDERTEKEND", 10, AppShell.MINT); verifiedBadge.setPadding(dp(8), dp(7), dp(8), dp(7)); verifiedBadge.setBackground(surface(0xFF133C38)); current.addView(verifiedBadge);

        LinearLayout statusCard = new LinearLayout(this); statusCard.setOrientation(LinearLayout.VERTICAL); statusCard.setPadding(dp(16), dp(13), dp(16), dp(16)); statusCard.setBackground(heroSurface()); body.addView(statusCard);
        phase = text("● VERBINDING CONTROLEREN", 10, AppShell.MINT); phase.setTypeface(Typeface.DEFAULT, Typeface.BOLD); phase.setLetterSpacing(0.09f); statusCard.addView(phase);
        status = text("Controleer op beschikbare updates.", 16, AppShell.TEXT);
        status.setId(R.id.updates_status); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); status.setTypeface(Typeface.DEFAULT, Typeface.BOLD); statusCard.addView(status);
        available = text("", 13, AppShell.MINT); statusCard.addView(available); checked = text("", 11, AppShell.MUTED); checked.setId(R.id.updates_checked_at); statusCard.addView(checked); sourceNote = text(t("Updates worden pas geïnstalleerd na je Android-bevestiging."), 11, AppShell.MUTED); statusCard.addView(sourceNote);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setProgressTintList(ColorStateList.valueOf(AppShell.MINT)); progress.setVisibility(View.GONE); LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, dp(5)); pp.topMargin = dp(12); pp.bottomMargin = dp(8); statusCard.addView(progress, pp);
        check = button("Controleren op updates", R.id.updates_check, statusCard); check.setTextColor(AppShell.CANVAS); check.setBackground(surface(AppShell.MINT)); check.setOnClickListener(v -> checkNow());
        download = button("Update downloaden", R.id.updates_download, statusCard); download.setOnClickListener(v -> downloadNow());
        install = button("Update installeren", R.id.updates_install, statusCard); install.setOnClickListener(v -> installNow());
        // message clears busy at once, so the buttons return before the interrupted task ends.
        // That task's own report is dropped because its Future is cancelled.
        cancel = button("Annuleren", View.generateViewId(), statusCard); cancel.setOnClickListener(v -> { if (task != null) task.cancel(true); message("Download geannuleerd. Je kunt opnieuw proberen.", false); });
        Button help = button("ⓘ  Verbindingshulp", View.generateViewId(), statusCard); help.setOnClickListener(v -> new AlertDialog.Builder(this, AppTheme.dialogStyle(this)).setTitle(t("HIVE updateverbinding")).setMessage(t("Als hive-intelligence.nl niet bereikbaar is, kun je een update ophalen via een eerder gekoppelde HIVE-MIND gateway. Hiervoor moet je op hetzelfde netwerk zijn en moet de pairing geldig zijn. Je kunt een ondertekend APK-bestand ook handmatig installeren. Verwijder je bestaande app niet.")).setPositiveButton(t("Sluiten"), null).show());

        // Saves the choice as automaticUpdates in the hive-mobile preferences, then reschedules
        // through AppUpdates.schedule.
        CheckBox auto = new CheckBox(this); auto.setId(R.id.updates_automatic); auto.setText(t("Updates automatisch controleren en downloaden")); auto.setTextColor(AppShell.TEXT); auto.setTextSize(14); auto.setButtonTintList(ColorStateList.valueOf(AppShell.MINT)); auto.setPadding(0, dp(16), 0, dp(8)); auto.setChecked(AppUpdates.enabled(this)); auto.setOnCheckedChangeListener((button, on) -> { SharedPreferences prefs = getSharedPreferences("hive-mobile", MODE_PRIVATE); prefs.edit().putBoolean("automaticUpdates", on).apply(); AppUpdates.schedule(this); }); body.addView(auto);
        body.addView(text("Android controleert op de achtergrond. Beveiligde updates installeren nooit zonder jouw bevestiging. Je account en instellingen blijven behouden.", 11, AppShell.MUTED));
        TextView historyTitle = text("Versiegeschiedenis", 18, AppShell.TEXT); historyTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD); historyTitle.setPadding(0, dp(21), 0, dp(10)); body.addView(historyTitle);
        history = new LinearLayout(this); history.setId(R.id.updates_history); history.setOrientation(LinearLayout.VERTICAL); body.addView(history); renderHistory();
        body.addView(text("Open een versie om de wijzigingen te lezen. Oude versies zijn ter informatie; de app installeert uitsluitend een gecontroleerde nieuwere versie.", 12, AppShell.MUTED));
        Button website = button("Hive Chat op de website", View.generateViewId(), body); website.setOnClickListener(v -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/content/chat"))); } catch (ActivityNotFoundException missing) { message("Geen browser beschikbaar.", true); } });
        // refresh first draws the stored state, then a check starts as soon as the page opens.
        refresh(); checkNow();
    }

    /**
     * Recomputes every state-dependent view from busy, lastError, pending and the stored
     * updateCheckAt time. Callers change those fields and then call this.
     */
    private void refresh() {
        if (destroyed) return;
        // A stored time of 0 means no check has succeeded yet.
        SharedPreferences prefs = getSharedPreferences("hive-mobile", MODE_PRIVATE); long at = prefs.getLong("updateCheckAt", 0);
        checked.setText(at == 0 ? t("Nog geen geslaagde controle") : t("Laatste controle: ") + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(at)));
        boolean hasUpdate = pending.manifest != null, ready = hasUpdate && pending.apk != null;
        available.setText(hasUpdate ? t("Beschikbare versie: ") + pending.manifest.optString("versionName") : ""); available.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
        // Download shows only while a manifest exists without an apk, and install only when both
        // exist. All three actions are disabled while busy.
        check.setEnabled(!busy); download.setEnabled(!busy && hasUpdate && !ready); install.setEnabled(!busy && ready); download.setVisibility(hasUpdate && !ready ? View.VISIBLE : View.GONE); install.setVisibility(ready ? View.VISIBLE : View.GONE);
        // Cancel appears only during work when an update is already known, which covers downloads
        // but not a first check.
        cancel.setVisibility(busy && hasUpdate ? View.VISIBLE : View.GONE); if (!busy) progress.setVisibility(View.GONE);
        // The order is busy, then error, then ready, then found, so an error hides a ready
        // download until the next successful action.
        phase.setText(busy ? t("● CONTROLE ACTIEF") : lastError ? t("● VERBINDING NODIG") : ready ? t("● GEREED VOOR INSTALLATIE") : hasUpdate ? t("● UPDATE GEVONDEN") : t("● LAATSTE STATUS"));
        phase.setTextColor(lastError ? 0xFFF7BF7B : AppShell.MINT);
        sourceNote.setText(lastError ? t("De openbare server of gekoppelde HIVE-gateway antwoordt niet. Je bestaande app blijft werken.") : t("Beveiligde, ondertekende updates · installatie na Android-bevestiging."));
    }

    /**
     * busy is cleared even after destroy, and a non-error message also clears lastError. The
     * status text is translated and recoloured, then refresh updates everything else.
     */
    private void message(String value, boolean error) { busy = false; if (destroyed) return; lastError = error; status.setText(t(value)); status.setTextColor(error ? 0xFFEEC37B : AppShell.TEXT); refresh(); }

    /**
     * Ignores the request while another operation runs or after the page is destroyed. measured
     * selects a determinate bar, used for downloads that report progress.
     */
    private void work(String start, boolean measured, Callable<AppUpdates.Result> operation) {
        if (busy || destroyed) return; busy = true; lastError = false; status.setText(t(start)); status.setTextColor(AppShell.MINT); progress.setIndeterminate(!measured); progress.setProgress(0); progress.setVisibility(View.VISIBLE); refresh();
        // A task cancelled meanwhile reports nothing, so it can't end a later check or download.
        Future<?>[] self = new Future<?>[1];
        // The Future is kept in a one-element array because the lambda needs it, but it exists
        // only after submit returns. work runs on the main thread and the callbacks are posted to
        // that thread, so self[0] is set before any of them reads it. Failures map to messages:
        // interruption reads as a cancel, SecurityException as a rejected file, anything else as
        // an unreachable server. AppUpdates.Busy schedules checkNow again unless the page is
        // destroyed or busy by then.
        task = self[0] = worker.submit(() -> {
            // On success the result replaces pending, the retry counter resets and history is
            // redrawn from preferences. The status text depends on which parts of the result are
            // present.
            try { AppUpdates.Result result = operation.call(); main.post(() -> { if (destroyed || self[0].isCancelled()) return; pending = result; busyRetries = 0; renderHistory(); message(result.manifest == null ? "Geen nieuwere update gevonden." : result.apk == null ? "Er is een nieuwe versie beschikbaar." : "Download gecontroleerd. Klaar om te installeren.", false); }); }
            // Een andere controle loopt al: maximaal twee keer na drie seconden opnieuw proberen.
            catch (AppUpdates.Busy busyCheck) { main.post(() -> { if (self[0].isCancelled()) return; message("Een andere updatecontrole is bezig. Even wachten…", false); if (++busyRetries <= 2) main.postDelayed(() -> { if (!destroyed && !busy) checkNow(); }, 3000); }); }
            catch (Exception failure) { boolean cancelled = Thread.currentThread().isInterrupted(); main.post(() -> { if (destroyed || self[0].isCancelled()) return; message(cancelled ? "Download geannuleerd. Je kunt opnieuw proberen." : failure instanceof SecurityException ? "Update afgewezen: het bestand of de ondertekening klopt niet. Controleer opnieuw." : "De updateserver is tijdelijk niet bereikbaar. Je app en instellingen blijven behouden; probeer opnieuw wanneer de verbinding is hersteld.", !cancelled); }); }
        });
    }

    /**
     * After a positive check the result is replaced by AppUpdates.pending; when that carries an
     * apk, the page goes straight to the install step. A negative result is shown as it is.
     */
    private void checkNow() { work("Controleren op app-updates…", false, () -> { AppUpdates.Result checked = AppUpdates.check(this, false); return checked.manifest == null ? checked : AppUpdates.pending(this); }); }
    /**
     * The manifest and its byte count are captured before work starts, so a later change to
     * pending does not affect this download. Progress is value*100/bytes, capped at 100, with a
     * divisor of at least 1. For 4,000,000 bytes with 1,000,000 received that gives 25; a manifest
     * without bytes reads 0, divides by 1 and shows 100. Progress reports that arrive after a
     * cancel or destroy, when busy is false, are skipped.
     */
    private void downloadNow() { if (pending.manifest == null) return; JSONObject manifest = pending.manifest; long bytes = manifest.optLong("bytes"); work("Update downloaden en controleren…", true, () -> AppUpdates.download(this, manifest, value -> main.post(() -> { if (destroyed || !busy) return; progress.setIndeterminate(false); progress.setProgress((int) Math.min(100L, value * 100L / Math.max(1L, bytes))); status.setText(t("Downloaden: ") + (int) Math.min(100L, value * 100L / Math.max(1L, bytes)) + "%" + (value == bytes ? " · " + t("Bestand controleren…") : "")); }))); }

    /**
     * The apk is verified against the manifest again right before each install. Without install
     * permission the system permission screen opens and onActivityResult retries. On any exception
     * the apk is dropped but the manifest is kept, so the download button returns.
     */
    private void installNow() {
        if (busy || pending.manifest == null || pending.apk == null) return;
        try { MobileUpdater updater = new MobileUpdater(this); updater.verifyAPK(pending.apk, pending.manifest); if (!updater.installPermission()) { message("Sta Hive Chat toe om deze update te installeren. Android vraagt daarna om bevestiging.", false); startActivityForResult(updater.permissionIntent(), PERMISSION); return; } message("Bevestig de installatie in Android. Je account en instellingen blijven behouden.", false); startActivityForResult(updater.installIntent(pending.apk, pending.manifest), INSTALL); }
        catch (Exception invalid) { message("Installatie niet gestart. Controleer opnieuw of download de update opnieuw.", true); pending = new AppUpdates.Result(pending.manifest, null); refresh(); }
    }

    /**
     * Permission is checked again instead of trusting the response code. The installer's response
     * code is not inspected, and the same note is shown either way.
     */
    @Override protected void onActivityResult(int request, int response, Intent data) { super.onActivityResult(request, response, data); if (request == PERMISSION) { if (new MobileUpdater(this).installPermission()) installNow(); else message("Installatietoestemming niet verleend. Je kunt het later opnieuw proberen.", true); } else if (request == INSTALL) message("Android-installatie gesloten. Als de app niet is bijgewerkt, kies opnieuw Installeren.", false); }

    /**
     * Rebuilds the list from the updateHistory JSON as merged for the current language by
     * UpdateHistory.merge. The installed version code comes from getLongVersionCode on API 28 and
     * later, and from the older int field before that; if the lookup fails it stays 0. Entries
     * that are not objects are skipped. An entry whose versionCode equals the installed code is
     * labelled installed, and tapping a card toggles its notes and the show or hide caption.
     */
    private void renderHistory() {
        history.removeAllViews(); SharedPreferences prefs = getSharedPreferences("hive-mobile", MODE_PRIVATE); JSONArray versions = UpdateHistory.merge(prefs.getString("updateHistory", "[]"), language); long installed = 0; try { PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0); installed = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; } catch (Exception ignored) { }
        for (int index = 0; index < versions.length(); index++) { JSONObject entry = versions.optJSONObject(index); if (entry == null) continue; LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(14), dp(8), dp(14), dp(10)); card.setBackground(surface(AppShell.PANEL)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, 0, 0, dp(10)); history.addView(card, p); String label = "HIVE Chat " + entry.optString("versionName") + (entry.optLong("versionCode") == installed ? "  ·  " + t("Geïnstalleerd") : ""); TextView labelView = text(label, 14, AppShell.TEXT); labelView.setTypeface(null, Typeface.BOLD); card.addView(labelView); TextView date = text(entry.optString("date") + "  ·  " + t("Wijzigingen bekijken"), 11, AppShell.MINT); card.addView(date); TextView notes = text(entry.optString("notes", t("Geen aanvullende release-informatie.")), 13, AppShell.MUTED); notes.setVisibility(View.GONE); card.addView(notes); card.setClickable(true); card.setFocusable(true); card.setContentDescription(label + ", " + t("Wijzigingen bekijken")); card.setOnClickListener(v -> { boolean expanded = notes.getVisibility() == View.VISIBLE; notes.setVisibility(expanded ? View.GONE : View.VISIBLE); date.setText(entry.optString("date") + " · " + t(expanded ? "Wijzigingen bekijken" : "Wijzigingen verbergen")); }); }
    }

    /**
     * destroyed is set before cancelling so that callbacks already queued return early. Removing
     * all Handler callbacks also drops any pending three-second retry.
     */
    @Override protected void onDestroy() { destroyed = true; if (task != null) task.cancel(true); worker.shutdownNow(); main.removeCallbacksAndMessages(null); super.onDestroy(); }
}
