package eu.galvivo.creator.mobile;

import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native workspace: a header, the current screen and the workspace's own keys in a
 * NexusAdaptiveHost. The screens are the Compose ones of NexusWorkspaceScreens; the session comes
 * from NexusNativeApi, which shares the WebView's cookies with MainActivity.
 */
public final class NexusNativeActivity extends ComponentActivity {
    private static final String[] KEYS = {"home", "chat", "studio", "rc", "account"};
    private static final int SAVE = 7431;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private FrameLayout content;
    private String screen = "home";
    private JSONObject session = new JSONObject();
    private boolean destroyed;
    private JSONObject studioState = new JSONObject();
    private String pendingSave;
    private MediaPlayer player;
    private JSONObject rcDevices = new JSONObject();
    private String rcSelected = "";
    private RemoteDesktopView desktop;

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private String language() {
        String given = getIntent().getStringExtra("language");
        return AppNavigation.language(given != null ? given : Locale.getDefault().getLanguage());
    }

    private NexusStrings strings() { return new NexusStrings(language()); }

    @Override protected void onCreate(Bundle state) {
        setTheme(AppTheme.style(this));
        super.onCreate(state);
        AppTheme.palette(this);
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        NexusAdaptiveHost host = new NexusAdaptiveHost(this);
        host.setBackgroundColor(AppShell.CANVAS);
        TextView header = new TextView(this);
        header.setText("HIVE  /  NEXUS");
        header.setTextColor(AppShell.MINT);
        header.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        header.setPadding(dp(16), dp(12), dp(16), dp(12));
        View edge = new View(this);
        edge.setBackgroundColor(AppShell.LINE);
        content = new FrameLayout(this);
        boolean wide = getResources().getConfiguration().screenWidthDp >= 600;
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(wide ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        nav.setBackgroundColor(AppShell.CANVAS);
        for (String key : KEYS) {
            ImageView button = new ImageView(this);
            // Commander's key is drawn with the computer glyph.
            button.setImageDrawable(NexusChatUi.icon(key.equals("rc") ? "computer" : key, AppShell.MUTED));
            button.setPadding(dp(14), dp(14), dp(14), dp(14));
            button.setContentDescription(key);
            button.setOnClickListener(view -> action(key));
            nav.addView(button, wide ? new LinearLayout.LayoutParams(-1, dp(64)) : new LinearLayout.LayoutParams(0, -1, 1));
        }
        host.install(header, edge, content, nav);
        host.setRail(wide);
        setContentView(host);
        if (Build.VERSION.SDK_INT >= 30) {
            host.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
                return insets;
            });
        }
        AppTheme.window(this);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (screen.equals("home")) finish();
                else if (screen.startsWith("studio:")) renderStudio(studioState, "overview");
                else if (screen.equals("rc:desktop")) showCommander();
                else showHome();
            }
        });
        showHome();
        if (getIntent().getBooleanExtra("openResearch", false)) action("research");
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("openResearch", false)) action("research");
    }

    @Override protected void onDestroy() {
        destroyed = true;
        if (player != null) player.release();
        if (desktop != null) desktop.close();
        io.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void show(String name, View view) {
        // Leaving the remote desktop closes it, and closing sends its close request.
        if (desktop != null && view != desktop) { desktop.close(); desktop = null; }
        screen = name;
        content.removeAllViews();
        content.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Asks the session off the main thread; a failed one shows the signed-out home. */
    private void showHome() {
        screen = "home";
        io.execute(() -> {
            JSONObject current;
            try { current = NexusNativeApi.session(); } catch (Exception failure) { current = new JSONObject(); }
            JSONObject result = current;
            main.post(() -> { if (!destroyed) renderHome(result); });
        });
    }

    private Set<String> disabled(JSONObject status) {
        Set<String> names = new HashSet<>();
        JSONArray values = status.optJSONArray("disabledApplications");
        if (values != null) for (int i = 0; i < values.length(); i++) names.add(values.optString(i));
        return names;
    }

    private void renderHome(JSONObject status) {
        session = status;
        boolean signedIn = status.optBoolean("authenticated");
        String role = signedIn ? status.optString("role", "guest") : "guest";
        Set<String> disabled = disabled(status);
        List<String> menu = AppNavigation.menu(role, disabled);
        show("home", NexusWorkspaceScreens.home(this, language(), AppTheme.get(this), status.optString("name"), role, signedIn,
            menu.contains("creator"), menu.contains("research"), menu.contains("documents"), media(status, disabled), AppUpdates.version(this), this::action));
    }

    /** As NexusNativeApi.requireStudioOwner rules it: an operator without media-studio disabled. */
    private boolean media(JSONObject status, Set<String> disabled) {
        return status.optBoolean("authenticated") && "operator".equals(status.optString("role")) && !disabled.contains("media-studio");
    }

    private void showAccount() {
        Set<String> disabled = disabled(session);
        List<String> menu = AppNavigation.menu(session.optString("role"), disabled);
        show("account", NexusWorkspaceScreens.account(this, language(), AppTheme.get(this), session.optString("accountKey"), session.optString("name"),
            session.optString("role"), menu.contains("creator"), media(session, disabled), AppUpdates.version(this), this::action));
    }

    private void action(String key) {
        switch (key) {
            case "home": showHome(); break;
            case "account":
                if (session.optBoolean("authenticated")) showAccount();
                else signIn();
                break;
            case "refresh": showAccount(); break;
            case "logout":
                io.execute(() -> {
                    try { NexusNativeApi.logout(); } catch (Exception failure) { main.post(() -> notice(failure)); }
                    main.post(() -> { if (!destroyed) showHome(); });
                });
                break;
            case "updates": startActivity(new Intent(this, UpdatesActivity.class).putExtra("language", language())); break;
            case "world": startActivity(new Intent(this, NexusWorldActivity.class).putExtra("language", language())); break;
            case "dark":
            case "light":
                AppTheme.save(this, key);
                AppTheme.palette(this);
                AppTheme.window(this);
                if (screen.equals("account")) showAccount(); else showHome();
                break;
            case "projects":
            case "creator":
            case "research":
                startActivity(new Intent(this, MainActivity.class).putExtra("openRoute", AppNavigation.route(key))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            case "documents":
            case "website":
            case "admin":
            case "evolution":
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(NexusNativeApi.ORIGIN + AppNavigation.route(key))).addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (Exception failure) { notice(failure); }
                break;
            case "studio": showStudio("overview"); break;
            case "rc": showCommander(); break;
            default:
                // chat leads to a screen that is not joined yet: home stays.
                if (!screen.equals("home")) showHome();
        }
    }

    /** Asks the studio's state off the main thread and shows KEY ("overview" or a studio screen). */
    private void showStudio(String key) {
        String owner = session.optString("accountKey");
        io.execute(() -> {
            try {
                JSONObject state = NexusNativeApi.studio(owner, "/hive-media-api/state", "GET", null);
                main.post(() -> { if (!destroyed) renderStudio(state, key); });
            } catch (Exception failure) {
                main.post(() -> { if (!destroyed) notice(failure); });
            }
        });
    }

    private void renderStudio(JSONObject state, String key) {
        studioState = state;
        if (key.equals("overview")) show("studio", NexusWorkspaceScreens.studio(this, language(), AppTheme.get(this), state, this::studioAction));
        else show("studio:" + key, NexusWorkspaceScreens.studioScreen(this, language(), AppTheme.get(this), state, key, studio));
    }

    /** The overview's keys: overview asks the state again; the others open their screen. */
    private void studioAction(String key) {
        if (key.equals("overview")) showStudio("overview");
        else renderStudio(studioState, key);
    }

    private final NexusStudioSurface.Host studio = new NexusStudioSurface.Host() {
        @Override public void open(String route) { renderStudio(studioState, route); }

        /** Downloads to the cache and plays in the app: a video in its preview, audio through MediaPlayer. */
        @Override public void play(String path, String mime, boolean video) {
            String owner = session.optString("accountKey");
            File file = new File(getCacheDir(), "studio-play." + (video ? "mp4" : mime.equals("audio/mpeg") ? "mp3" : "wav"));
            io.execute(() -> {
                try {
                    NexusNativeApi.studioDownload(owner, path, video ? "video/" : "audio/", file);
                    byte[] bytes = video ? Files.readAllBytes(file.toPath()) : null;
                    main.post(() -> { if (!destroyed) playFile(file, bytes); });
                } catch (Exception failure) { main.post(() -> notice(failure)); }
            });
        }

        @Override public void save(String path, String mime, String name) {
            pendingSave = path;
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime).putExtra(Intent.EXTRA_TITLE, name), SAVE);
        }

        @Override public void send(String path, JSONObject request) {
            String owner = session.optString("accountKey");
            io.execute(() -> {
                try {
                    NexusNativeApi.studio(owner, path, "POST", request);
                    JSONObject state = NexusNativeApi.studio(owner, "/hive-media-api/state", "GET", null);
                    main.post(() -> { if (!destroyed) renderStudio(state, "projects"); });
                } catch (Exception failure) { main.post(() -> notice(failure)); }
            });
        }
    };

    private void playFile(File file, byte[] video) {
        try {
            if (video != null) {
                MediaCapture.Preview preview = MediaCapture.preview(this, video);
                android.app.AlertDialog dialog = ThemedDialogs.builder(this).setView(preview.view)
                    .setPositiveButton(strings().t("Sluiten", "Close", "Zamknij"), null).create();
                dialog.setOnDismissListener(ignored -> preview.close());
                dialog.show();
                file.delete();
                return;
            }
            if (player != null) player.release();
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (Exception failure) { notice(failure); }
    }

    /** Save: the picked document gets the studio file, downloaded to the cache first. */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SAVE || resultCode != RESULT_OK || data == null || data.getData() == null || pendingSave == null) return;
        String path = pendingSave, owner = session.optString("accountKey");
        Uri target = data.getData();
        pendingSave = null;
        io.execute(() -> {
            File file = new File(getCacheDir(), "studio-save");
            try {
                NexusNativeApi.studioDownload(owner, path, path.contains("/videos/") ? "video/" : "audio/", file);
                try (OutputStream output = getContentResolver().openOutputStream(target)) { Files.copy(file.toPath(), output); }
                main.post(() -> Toast.makeText(this, strings().t("Opgeslagen.", "Saved.", "Zapisano."), Toast.LENGTH_SHORT).show());
            } catch (Exception failure) {
                main.post(() -> notice(failure));
            } finally { file.delete(); }
        });
    }

    /** Asks the account's devices and jobs off the main thread and shows the Commander. */
    private void showCommander() {
        io.execute(() -> {
            try {
                JSONObject devices = NexusNativeApi.get("/api/v1/remote/devices"), jobs = NexusNativeApi.get("/api/v1/remote/jobs");
                main.post(() -> {
                    if (destroyed) return;
                    rcDevices = devices;
                    show("rc", NexusWorkspaceScreens.commander(this, language(), AppTheme.get(this), devices, jobs, rcSelected, this::commanderAction));
                });
            } catch (Exception failure) { main.post(() -> notice(failure)); }
        });
    }

    private void commanderAction(String kind, String value) {
        switch (kind) {
            case "job": io.execute(() -> {
                try {
                    JSONObject job = NexusNativeApi.get("/api/v1/remote/jobs/" + NexusNativeApi.segment(value));
                    main.post(() -> { if (!destroyed) showJob(job); });
                } catch (Exception failure) { main.post(() -> notice(failure)); }
            }); break;
            case "run": io.execute(() -> {
                try {
                    JSONObject request = new JSONObject(value);
                    rcSelected = request.getString("device");
                    request.remove("device");
                    NexusNativeApi.json("/api/v1/remote/devices/" + NexusNativeApi.segment(rcSelected) + "/jobs", "POST", request);
                    main.post(() -> { if (!destroyed) showCommander(); });
                } catch (Exception failure) { main.post(() -> notice(failure)); }
            }); break;
            case "desktop":
                rcSelected = value;
                String name = "HIVE";
                for (JSONObject device : NexusStudioModelsKt.rows(rcDevices, "devices")) if (device.optString("id").equals(value)) name = device.optString("name", name);
                desktop = new RemoteDesktopView(this, value, name, this::desktopRequest, colour(AppShell.CANVAS), colour(AppShell.TEXT), colour(AppShell.MINT), false);
                show("rc:desktop", desktop);
                break;
            default:
        }
    }

    private static String colour(int value) { return String.format(Locale.ROOT, "#%06x", value & 0xffffff); }

    /** A job's output and whether it ended well. */
    private void showJob(JSONObject job) {
        JSONObject result = job.optJSONObject("result");
        String state = job.optString("state");
        String verdict = !NexusRcRules.terminal(state) ? strings().t("Nog bezig.", "Still running.", "Nadal w toku.")
            : NexusRcRules.terminalSuccess(job, result) ? strings().t("Goed afgerond.", "Ended well.", "Zakonczone pomyslnie.")
            : strings().t("Niet goed afgerond.", "Did not end well.", "Zakonczone niepowodzeniem.");
        ThemedDialogs.builder(this).setTitle(job.optString("title", "HIVE"))
            .setMessage(verdict + "\n\n" + NexusRcRules.bounded(result == null ? "" : result.optString("output")))
            .setPositiveButton(strings().t("Sluiten", "Close", "Zamknij"), null).show();
    }

    /**
     * The remote desktop's open, frame, input and close requests, each a job of the device's
     * desktop tool; a frame's image comes through desktopFrame and goes to the page as base64.
     */
    private JSONObject desktopRequest(JSONObject payload) throws Exception {
        String action = payload.getString("action");
        JSONObject job = NexusNativeApi.json("/api/v1/remote/devices/" + NexusNativeApi.segment(payload.getString("nodeId")) + "/jobs", "POST",
            new JSONObject(payload.toString()).put("operation", "desktop." + action));
        JSONObject result = job.optJSONObject("result") == null ? new JSONObject() : job.getJSONObject("result");
        if (action.equals("frame")) result.put("image", Base64.encodeToString(NexusNativeApi.desktopFrame(job.getString("id")), Base64.NO_WRAP));
        return result;
    }

    /** Asks for name and password in a themed dialog and signs in; a failure stays signed out. */
    private void signIn() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), 0);
        EditText name = new EditText(this);
        name.setHint(strings().t("Gebruikersnaam", "Username", "Nazwa uzytkownika"));
        name.setTag("sign-in-name");
        EditText password = new EditText(this);
        password.setHint(strings().t("Wachtwoord", "Password", "Haslo"));
        password.setTag("sign-in-password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(name);
        form.addView(password);
        ThemedDialogs.builder(this).setTitle(strings().t("Inloggen", "Sign in", "Zaloguj")).setView(form)
            .setPositiveButton(strings().t("Inloggen", "Sign in", "Zaloguj"), (dialog, which) -> {
                String user = name.getText().toString(), secret = password.getText().toString();
                io.execute(() -> {
                    try {
                        NexusNativeApi.login(user, secret, true);
                        main.post(() -> { if (!destroyed) showHome(); });
                    } catch (Exception failure) {
                        main.post(() -> { if (!destroyed) { notice(failure); showHome(); } });
                    }
                });
            })
            .setNegativeButton(strings().t("Annuleren", "Cancel", "Anuluj"), null).show();
    }

    private void notice(Exception failure) {
        int code = failure instanceof NexusNativeApi.Failure ? ((NexusNativeApi.Failure) failure).code : 0;
        String text = code == 401
            ? strings().t("Inloggen mislukt. Controleer je gegevens.", "Sign-in failed. Check your details.", "Logowanie nieudane. Sprawdz dane.")
            : code == 403 ? strings().t("Media Studio is alleen beschikbaar voor beheerders.", "Media Studio is available to operators only.", "Media Studio jest dostepne tylko dla administratorow.")
            : strings().t("Geen verbinding met HIVE. Probeer het opnieuw.", "No connection to HIVE. Try again.", "Brak polaczenia z HIVE. Sprobuj ponownie.");
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
