/*
 * Pairs the phone with a gateway through a one-time code and then drives a laptop-side assistant
 * from it: the connection status, a conversation polled every four seconds while visible, sending
 * with uploaded attachments, stopping or activating turns, reading replies aloud and saving
 * project files. Sections are switched by show, which closes the open workspace and calls
 * requests.enter, so replies for the section left are dropped. Network work runs on the io pool
 * and returns to the main thread through main.post, mostly guarded by destroyed and a
 * ScreenRequests ticket. One HiveHttp client is shared through http(); pairing and revoking set it
 * to null, and its observer keeps ConnectionState and the status line current.
 */
package eu.galvivo.creator.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Creator program on the user's laptop, reached through the paired HIVE gateway: pairing this
 * phone and the state of its connection, the laptop's conversation with its attachments, details,
 * project files and voice, and the hub, domain and mind-monitor workspaces. Every gateway call goes
 * through HiveHttp.
 */
public final class HiveCreatorActivity extends Activity {
    /**
     * Request codes: FILES for the document picker, SAVE for the create-document picker and CAMERA
     * for the permission request; onActivityResult and onRequestPermissionsResult tell them apart,
     * after capture.result has had its chance at each result.
     */
    private static final int FILES = 7403, SAVE = 7404, CAMERA = 7405;
    /** Attachments per message, by count and by bytes ("Maximaal 20 MB per bestand en 50 MB per bericht"). */
    private static final int MAX_ATTACHMENTS = 20;
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes per message; upload subtracts the sizes already attached
     * to get the budget for a new batch, so with 30 MiB attached the batch may use 20 MiB.
     */
    private static final long MESSAGE_BYTES = 50L * 1024 * 1024;
    /**
     * Views are only touched through this handler; background tasks post their outcome to it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Gateway calls run on this pool; onDestroy calls shutdownNow on it, and tasks that still
     * finish afterwards meet the destroyed flag in most of their posts.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    /**
     * Set by pairing, revoking, check and the observer; showState renders its label.
     */
    private final ConnectionState connection = new ConnectionState();
    /**
     * Hands out tickets per section; show calls enter, and refresh's replies are applied only
     * while accepts still holds their ticket.
     */
    private final ScreenRequests requests = new ScreenRequests();
    private SharedPreferences settings;
    private MobileTheme theme;
    private TextView state, message;
    private EditText address, code;
    private FrameLayout content;
    /**
     * Key of the shown section, empty before the first build; poll only runs while it is
     * "conversation".
     */
    private String section = "";
    /**
     * destroyed is set first in onDestroy and checked by posted work; resumed is true between
     * onResume and onPause and gates the poll loop.
     */
    private boolean destroyed, resumed;
    // The conversation: the thread viewed, the last model read of it, the composer's attachments.
    private String viewedId = "", modelThread = "", shownSignature = "";
    private ConversationModel model;
    private ConversationScrollView conversation;
    private LinearLayout messages, attachmentRow;
    private TextView activeLabel;
    private EditText composer;
    /**
     * Attachment objects returned by ChatAttachments.upload, read for "id", "size" and "name";
     * changed on the main thread only, and kept across section changes.
     */
    private final ArrayList<JSONObject> attached = new ArrayList<>();
    /**
     * Upload batches in flight; raised before the task starts and lowered in its main-thread post,
     * and send refuses while it is above zero.
     */
    private int uploading;
    private MediaCapture capture;
    private HiveVoice voice;
    /**
     * Bytes waiting for the SAVE result; one at a time, so a second save before the picker returns
     * replaces the first.
     */
    private byte[] pendingSave;
    /**
     * One Runnable instance, so removeCallbacks finds exactly what postDelayed queued; a fresh
     * method reference would never match it.
     */
    private final Runnable poll = this::poll;
    // The workspace shown, if any; the screen pauses, resumes and closes it.
    private HubWorkspace hub;
    private DomainWorkspace domain;
    private MindMonitorView monitors;
    /**
     * Volatile because io threads create and clear it (http, pair, revoke) while other threads
     * read it.
     */
    private volatile HiveHttp client;

    /** Feeds every gateway call's outcome into the visible connection state. */
    private final HiveHttp.Observer observer = new HiveHttp.Observer() {
        // Each callback stamps the connection state with the wall clock where it applies and then
        // posts the new label.
        @Override public void verified() { connection.verified(System.currentTimeMillis()); showState(); }
        @Override public void creatorVerified() { connection.creatorVerified(System.currentTimeMillis()); showState(); }
        @Override public void creatorUnavailable() { connection.creatorUnavailable(); showState(); }
        @Override public void transportFailure() { connection.failed(); showState(); }
        @Override public void unauthorized() { connection.unauthorized(); showState(); }
    };

    /**
     * t translates the Dutch source text through AppLanguage; language returns the selected code.
     */
    private String t(String text) { return AppLanguage.t(this, text); }
    private String language() { return AppLanguage.selected(this); }
    /**
     * Anything other than "en" or "pl" picks the Dutch text.
     */
    private String word(String nl, String en, String pl) { return language().equals("en") ? en : language().equals("pl") ? pl : nl; }
    /**
     * Rounds to whole pixels: 16 dp at density 2.625 gives 42 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private int color(String hex) { return Color.parseColor(hex); }

    /**
     * Adds a text line with 4 dp vertical padding; this overload does not translate, so spans from
     * ChatFormatting and already-translated text pass through unchanged.
     */
    private TextView text(LinearLayout parent, CharSequence value, int sp, String hex, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color(hex));
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(4), 0, dp(4)); parent.addView(view); return view;
    }

    /**
     * The cast chooses the CharSequence overload after translating, instead of calling this method
     * again.
     */
    private TextView text(LinearLayout parent, String value, int sp, String hex, boolean bold) { return text(parent, (CharSequence) t(value), sp, hex, bold); }

    /**
     * A full-width key (-1 is MATCH_PARENT, -2 WRAP_CONTENT) with accent fill, background-coloured
     * text and a 48 dp minimum height; the label is translated.
     */
    private Button button(LinearLayout parent, String label, Runnable action) {
        Button view = new Button(this); view.setText(t(label)); view.setAllCaps(false); view.setTextColor(color(theme.bg)); view.setMinHeight(dp(48));
        GradientDrawable fill = new GradientDrawable(); fill.setColor(color(theme.accent)); fill.setCornerRadius(dp(12)); view.setBackground(fill);
        view.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, dp(8), 0, 0); parent.addView(view, params); return view;
    }

    /** A small key beside others in a row; DESCRIPTION names it for accessibility. */
    private Button key(LinearLayout parent, String label, String description, Runnable action) {
        // Builds a full button, then replaces its layout so it wraps its width at 48 dp high with
        // a 4 dp left margin, letting several keys sit side by side in a row.
        Button view = button(parent, label, action);
        view.setContentDescription(t(description));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(48)); params.setMargins(dp(4), 0, 0, 0); view.setLayoutParams(params);
        return view;
    }

    /**
     * The hint is translated, the value is shown as given.
     */
    private EditText field(LinearLayout parent, String hint, String value, int type) {
        EditText view = new EditText(this); view.setHint(t(hint)); view.setText(value); view.setInputType(type);
        view.setTextColor(color(theme.ink)); view.setHintTextColor(color(theme.muted)); parent.addView(view, new LinearLayout.LayoutParams(-1, -2)); return view;
    }

    private LinearLayout column() { LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); return column; }

    /**
     * A rounded panel-coloured column, 12 dp below the previous child, already added to PARENT.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = column(); card.setPadding(dp(16), dp(14), dp(16), dp(16));
        GradientDrawable fill = new GradientDrawable(); fill.setColor(color(theme.panel)); fill.setCornerRadius(dp(18)); card.setBackground(fill);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, dp(12), 0, 0); parent.addView(card, params); return card;
    }

    @Override protected void onCreate(Bundle saved) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(AppTheme.style(this)); super.onCreate(saved);
        settings = getSharedPreferences("hive-mobile", MODE_PRIVATE);
        // A readable token decides paired or unpaired before any view exists.
        connection.initialize(!token().isEmpty(), settings.getString("deviceName", ""));
        capture = new MediaCapture(this, new MediaCapture.Listener() {
            @Override public void ready(String tag, ArrayList<Uri> uris) { upload(uris, tag); }
            @Override public void notice(String text) { HiveCreatorActivity.this.notice(text); }
        });
        capture.recover();
        // Speech requests go through the shared client as a POST; the second callback shows the
        // voice's notices as toasts.
        voice = new HiveVoice(this, settings, payload -> http().request("POST", "/v1/mobile/desktop/speech", payload, null).json(),
                text -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
        // An unpaired phone opens on the connection section; a paired one opens the conversation
        // and checks the status straight away with attempt 0.
        build(connection.state() == ConnectionState.State.UNPAIRED ? "connection" : "conversation");
        if (connection.state() != ConnectionState.State.UNPAIRED) check(0);
    }

    /** Builds the screen in the current theme and language and shows SECTION. */
    private void build(String section) {
        // Theme and language are read on every build, so the voice settings' language choice,
        // which calls build again, redraws the whole tree in the new language.
        theme = MobileTheme.select("hive-" + AppTheme.get(this));
        LinearLayout root = column(); root.setBackgroundColor(color(theme.bg)); root.setPadding(dp(16), dp(12), dp(16), dp(8));
        setContentView(root); AppTheme.window(this);
        // Content keeps clear of the system bars, the cutout and the keyboard, as in UpdatesActivity.
        if (Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener((v, insets) -> {
            // Including the IME keeps the composer above the keyboard.
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            v.setPadding(bars.left + dp(16), bars.top + dp(12), bars.right + dp(16), bars.bottom + dp(8));
            return insets;
        });
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); root.addView(header);
        key(header, "← " + t("Terug"), "Terug", this::finish);
        TextView title = text(header, "Creator op je laptop", 19, theme.ink, true); title.setPadding(dp(12), 0, 0, 0);
        // The tabs scroll sideways so they fit narrow screens.
        HorizontalScrollView scroller = new HorizontalScrollView(this); LinearLayout tabs = new LinearLayout(this); scroller.addView(tabs); root.addView(scroller);
        key(tabs, "Gesprek", "Gesprek met Hive", () -> show("conversation"));
        key(tabs, "Verbinding", "Verbinding", () -> show("connection"));
        key(tabs, "Hub", "Hub", () -> show("hub:plugins"));
        key(tabs, "Minecraft", "Minecraft", () -> show("minecraft"));
        key(tabs, "Website", "Website", () -> show("website"));
        key(tabs, "Monitors", "Monitors", () -> show("monitors"));
        // The status and notice lines sit outside content, so they survive section changes;
        // showState and notice write them.
        state = text(root, "", 13, theme.accent, true);
        message = text(root, "", 12, theme.muted, false);
        // Height 0 with weight 1 gives the section all remaining height.
        content = new FrameLayout(this); root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        showState();
        show(section);
    }

    /** Shows a section; replies that belong to the section left are dropped from here on, and its workspace is closed. */
    private void show(String next) {
        // Replies to tickets taken before this point are no longer accepted.
        requests.enter();
        // Stops the poll loop; only the conversation branch starts it again.
        main.removeCallbacks(poll);
        closeWorkspace();
        section = next;
        content.removeAllViews();
        // Cleared so the new message list is filled even when the data equals the last render.
        shownSignature = "";
        if (next.equals("conversation")) {
            content.addView(conversationView());
            // Renders at once and schedules the next read 4 seconds later.
            poll();
        } else if (next.startsWith("hub:")) {
            // The prefix is cut off: "hub:books" gives "books".
            content.addView(hubView(next.substring(4)));
        } else if (next.equals("minecraft") || next.equals("website")) {
            // The domain workspace posts through the domain path and can send the user to the
            // connection section.
            domain = new DomainWorkspace(this, io, main, next, language(), request -> call("/v1/mobile/desktop/domain", request), () -> show("connection"));
            content.addView(domain.view());
        } else if (next.equals("monitors")) {
            // No initial panel and no close action: the full monitor set.
            monitors = monitor("", null);
            content.addView(monitors);
        } else {
            content.addView(connectionView());
        }
    }

    private void closeWorkspace() {
        // Each open workspace is closed and then forgotten, so onPause and onResume skip it
        // afterwards.
        if (hub != null) hub.close();
        if (domain != null) domain.close();
        if (monitors != null) monitors.close();
        hub = null;
        domain = null;
        monitors = null;
    }

    /** The hub's page for one of its sections, with keys to the others. */
    private View hubView(String part) {
        LinearLayout layout = column();
        HorizontalScrollView scroller = new HorizontalScrollView(this); LinearLayout keys = new LinearLayout(this); scroller.addView(keys); layout.addView(scroller);
        key(keys, word("Plug-ins", "Plug-ins", "Wtyczki"), "plugins", () -> show("hub:plugins"));
        key(keys, word("Boeken", "Books", "Książki"), "books", () -> show("hub:books"));
        key(keys, word("Leren", "Learning", "Nauka"), "learning", () -> show("hub:learning"));
        key(keys, word("Gereedschap", "Tools", "Narzędzia"), "tools", () -> show("hub:tools"));
        // The light app theme maps to the "hive" style, any other to "dark".
        hub = new HubWorkspace(this, io, main, AppTheme.get(this).equals("light") ? "hive" : "dark", language(), part, payload -> call("/v1/mobile/hub", payload));
        layout.addView(hub.view(), new LinearLayout.LayoutParams(-1, 0, 1));
        return layout;
    }

    /** Mind monitors reading the gateway's snapshot; INITIAL names the one panel a fullscreen view shows. */
    private MindMonitorView monitor(String initial, Runnable close) {
        // The snapshot supplier is a GET, since call turns a null body into GET; a panel's
        // fullscreen key opens fullscreen.
        return new MindMonitorView(this, theme, language(), () -> call("/v1/mobile/desktop/monitors", null), this::fullscreen, initial, close);
    }

    /** A monitor panel ("mind" or "learning") on its own, dismissed by its close key. */
    private void fullscreen(String panel) {
        // A separate dialog with its own monitor view holding only PANEL.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        MindMonitorView view = monitor(panel, dialog::dismiss);
        dialog.setContentView(view);
        // The view is closed on any dismissal, by its close key or by Back.
        dialog.setOnDismissListener(closed -> view.close());
        dialog.show();
    }

    private View connectionView() {
        // The address field starts with the stored endpoint; the code field starts empty.
        ScrollView scroll = new ScrollView(this); LinearLayout body = column(); scroll.addView(body);
        LinearLayout pairing = card(body);
        text(pairing, "Koppel deze telefoon", 16, theme.ink, true);
        text(pairing, "Maak op de laptop een eenmalige koppelcode. De app bewaart de apparaatkoppeling versleuteld in Android Keystore.", 12, theme.muted, false);
        address = field(pairing, "https://…:8943", settings.getString("endpoint", ""), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        code = field(pairing, "Eenmalige koppelcode", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        button(pairing, "Koppelen", this::pair);
        LinearLayout link = card(body);
        text(link, "De laptop moet bereikbaar zijn via hetzelfde netwerk of een ingestelde beveiligde verbinding. Het adres en de certificaatcontrole blijven zichtbaar; geen abonnement op een AI-dienst nodig voor de lokale Hive-motor.", 12, theme.muted, false);
        button(link, "Controleer verbinding", () -> check(0));
        button(link, "Trek deze koppeling in", this::revoke);
        return scroll;
    }

    @Override protected void onResume() {
        super.onResume();
        // Set before poll, which returns early while resumed is false.
        resumed = true;
        if (section.equals("conversation")) poll();
        if (hub != null) hub.resume();
        if (domain != null) domain.resume();
    }

    @Override protected void onPause() {
        // Clears the flag and the queued poll so no reads run in the background; open workspaces
        // are paused too.
        resumed = false;
        main.removeCallbacks(poll);
        if (hub != null) hub.pause();
        if (domain != null) domain.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Set first so posts already queued do nothing, then workspaces, voice and capture are
        // closed and the pool is interrupted.
        destroyed = true;
        main.removeCallbacks(poll);
        closeWorkspace();
        voice.close();
        capture.close();
        io.shutdownNow();
        super.onDestroy();
    }

    /** The stored pairing token; one that can't be read counts as no pairing. */
    private String token() {
        // Any failure to read counts as unpaired: check and refresh then stop before calling the
        // gateway.
        try { return new SecretStore(this).read(); } catch (Exception unreadable) { return ""; }
    }

    /**
     * The paired gateway's client, reporting to the connection state: made once per pairing, so
     * polls don't read the token and set up TLS again for every call. Pairing and revoking drop it.
     */
    private HiveHttp http() throws Exception {
        // The local copy is what is returned, even if pairing or revoking sets the field to null
        // meanwhile.
        HiveHttp current = client;
        if (current == null) client = current = new HiveHttp(this, settings.getString("endpoint", ""), token(), observer);
        return current;
    }

    private JSONObject call(String path, JSONObject body) throws Exception {
        // GET when BODY is null, POST otherwise, without an idempotency key; the reply is parsed
        // as JSON.
        return http().request(body == null ? "GET" : "POST", path, body, null).json();
    }

    private void showState() {
        // Posted because callers run on io threads too; the label is translated when shown.
        main.post(() -> { if (!destroyed) state.setText(t(connection.label(System.currentTimeMillis()))); });
    }

    private void notice(String text) {
        // Same as showState: safe to call from any thread, translated on the main thread.
        main.post(() -> { if (!destroyed) message.setText(t(text)); });
    }

    /** A refusal's code through CreatorRecovery, any other failure by its message. */
    private void failed(Exception failure) {
        // A RemoteFailure's message is treated as a code for CreatorRecovery; any other failure
        // shows its message raw, "null" when it has none.
        notice(failure instanceof HiveHttp.RemoteFailure ? CreatorRecovery.message(failure.getMessage()) : String.valueOf(failure.getMessage()));
    }

    /** Trades the one-time code for a token at the address given; the address is stored only once paired. */
    private void pair() {
        // The code is trimmed; ClientPolicy checks and normalizes the address, and its refusal
        // message is shown without any request.
        String endpoint, pairingCode = code.getText().toString().trim();
        try {
            endpoint = ClientPolicy.endpoint(address.getText().toString());
        } catch (IllegalArgumentException refused) {
            notice(refused.getMessage());
            return;
        }
        io.execute(() -> {
            try {
                // A throwaway client with an empty token and no observer, so a failed pairing
                // leaves the connection state as it was.
                JSONObject reply = new HiveHttp(this, endpoint, "").request("POST", "/v1/mobile/pair",
                        new JSONObject().put("code", pairingCode).put("name", Build.MODEL), null).json();
                // The token is stored before the endpoint, and the client is then dropped so the
                // next http() builds one with both.
                new SecretStore(this).save(reply.getString("token"));
                settings.edit().putString("endpoint", endpoint).putString("deviceName", reply.optString("deviceName")).apply();
                client = null;
                connection.initialize(true, reply.optString("deviceName"));
                notice("Telefoon gekoppeld");
                // After the code field is cleared, check(0) confirms the new pairing at once.
                main.post(() -> { if (!destroyed) { code.setText(""); check(0); } });
            } catch (Exception failure) {
                failed(failure);
            }
        });
    }

    /** Asks the laptop's status; a temporary failure is retried as CreatorRecovery says. */
    private void check(int attempt) {
        // Without a token the state goes back to unpaired and no request is made.
        if (token().isEmpty()) {
            connection.initialize(false, "");
            showState();
            notice("Koppel eerst je telefoon via Koppelen");
            return;
        }
        // The state shows checking until the observer reports the outcome of the status call.
        connection.checking();
        showState();
        io.execute(() -> {
            try {
                call("/v1/mobile/desktop/status", null);
                notice("Verbinding gecontroleerd");
            } catch (HiveHttp.RemoteFailure failure) {
                failed(failure);
                // Only refusals may be retried, and only while paired and not destroyed; transport
                // and other failures end after the notice.
                if (CreatorRecovery.retry(true, !token().isEmpty(), !destroyed, attempt, failure.status, failure.getMessage())) {
                    // The delay grows with the attempt as CreatorRecovery decides; destroyed is
                    // checked again when it fires.
                    main.postDelayed(() -> { if (!destroyed) check(attempt + 1); }, CreatorRecovery.delay(attempt));
                }
            } catch (Exception failure) {
                failed(failure);
            }
        });
    }

    /** Tells the gateway, then forgets the token here whatever it answered. */
    private void revoke() {
        io.execute(() -> {
            // Any failure is ignored, so the token here is cleared even when the gateway can't be
            // reached.
            try { call("/v1/mobile/revoke", new JSONObject()); } catch (Exception unreachable) { }
            new SecretStore(this).clear();
            // The next http() builds a client from the cleared store.
            client = null;
            connection.initialize(false, "");
            showState();
            notice("Apparaatkoppeling ingetrokken");
        });
    }

    private View conversationView() {
        LinearLayout layout = column();
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); layout.addView(top);
        // Weight 1 lets the title take the row beside the options key.
        TextView title = text(top, "Gesprek met Hive", 16, theme.ink, true); title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        key(top, "⋮", "Meer gespreksopties", this::options);
        activeLabel = text(layout, "Gesprek ophalen…", 12, theme.muted, false);
        conversation = new ConversationScrollView(this);
        messages = column();
        conversation.addView(messages);
        // The message list takes all height left between the title and the composer.
        layout.addView(conversation, new LinearLayout.LayoutParams(-1, 0, 1));
        attachmentRow = column(); layout.addView(attachmentRow);
        LinearLayout composerRow = new LinearLayout(this); composerRow.setGravity(Gravity.CENTER_VERTICAL); layout.addView(composerRow);
        key(composerRow, "+", "Bestanden en foto’s toevoegen", this::attach);
        composer = new EditText(this); composer.setHint(t("Typ je bericht aan Hive…")); composer.setTextColor(color(theme.ink)); composer.setHintTextColor(color(theme.muted));
        // The composer grows to at most five lines.
        composer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); composer.setMaxLines(5);
        composerRow.addView(composer, new LinearLayout.LayoutParams(0, -2, 1));
        key(composerRow, "Verstuur", "Verstuur", this::send);
        key(composerRow, "Stop", "Stop", this::stop);
        // Shows attachments kept from before the section was left.
        renderAttachments();
        return layout;
    }

    /** Reads the status and the thread while the conversation shows. */
    private void poll() {
        // Removed first, so calls from onResume, show and the loop itself never leave two loops
        // queued.
        main.removeCallbacks(poll);
        if (destroyed || !resumed || !section.equals("conversation")) return;
        refresh();
        // The next read in 4000 ms; onPause and show cancel it.
        main.postDelayed(poll, 4000);
    }

    private void refresh() {
        // Unpaired: a notice instead of a request, and the loop keeps running.
        if (token().isEmpty()) { notice("Koppel eerst je telefoon via Koppelen"); return; }
        // The ticket ties the reply to this section visit; a reply arriving after show is dropped.
        ScreenRequests.Ticket ticket = requests.begin("conversation");
        // Captured on the main thread before the task runs.
        String viewing = viewedId;
        io.execute(() -> {
            try {
                JSONObject status = call("/v1/mobile/desktop/status", null);
                long now = System.currentTimeMillis();
                // The viewed thread is first the laptop's active one.
                String viewed = viewing.isEmpty() ? status.optString("threadId") : viewing;
                // No thread at all gives no reply, and render shows the hint to start one.
                JSONObject reply = viewed.isEmpty() ? null : call("/v1/mobile/desktop/thread", new JSONObject().put("threadId", viewed));
                ConversationModel read = reply == null ? null : ConversationModel.read(viewed, reply);
                // The same now is passed on so the label is judged at the time of the status read.
                main.post(() -> { if (!destroyed && requests.accepts(ticket)) render(viewed, status, now, read, reply); });
            } catch (Exception failure) {
                main.post(() -> { if (!destroyed && requests.accepts(ticket)) failed(failure); });
            }
        });
    }

    private void render(String viewed, JSONObject status, long now, ConversationModel read, JSONObject reply) {
        viewedId = viewed;
        activeLabel.setText(t(new ActiveConversation(viewed, status, now).label(now)));
        // Without a read the label is replaced by the start hint and the list is left as it was.
        if (read == null) { activeLabel.setText(t("Stuur een bericht om te beginnen.")); return; }
        // Told before model is replaced whether the last read was of the same thread.
        voice.observe(read, model != null && modelThread.equals(viewed));
        model = read;
        modelThread = viewed;
        // The reply text, the progress object and the language together: unchanged polls skip the
        // rebuild, keeping the scroll position and the rich views.
        String signature = reply + "|" + status.optJSONObject("progress") + "|" + language();
        if (signature.equals(shownSignature)) return;
        shownSignature = signature;
        // Brackets the rebuild; rich content that changes later calls endContentUpdate again
        // through changed().
        conversation.beginContentUpdate();
        messages.removeAllViews();
        List<ConversationModel.Message> list = read.messages;
        for (int index = 0; index < list.size(); index++) {
            ConversationModel.Message item = list.get(index);
            LinearLayout row = card(messages);
            text(row, item.role, 11, theme.accent, true);
            // One rich view per message; when bind declines it, the formatted text with clickable
            // links goes above it.
            ChatRichContent rich = new ChatRichContent(this, theme, language(), viewed, io,
                    request -> call("/v1/mobile/desktop/messages", request), new ChatRichContent.Actions() {
                        @Override public void save(byte[] bytes, String name) { HiveCreatorActivity.this.save(bytes, name); }
                        @Override public void changed() { conversation.endContentUpdate(); }
                    });
            if (!rich.bind(item)) {
                TextView body = text(row, ChatFormatting.format(item.text), 15, theme.ink, false);
                body.setMovementMethod(LinkMovementMethod.getInstance());
            }
            row.addView(rich);
            // A status block follows the last message of each turn: for turn ids a, a, b it
            // follows the second and the third message.
            boolean lastOfTurn = index + 1 == list.size() || !list.get(index + 1).turnId.equals(item.turnId);
            // Turns without a request status get no block.
            ConversationModel.RequestStatus request = lastOfTurn ? read.request(item.turnId) : null;
            if (request != null) renderRequest(viewed, status, request);
        }
        conversation.endContentUpdate();
    }

    /** A request's state, its steps in words (each with its details), and its raw steps on request. */
    private void renderRequest(String viewed, JSONObject status, ConversationModel.RequestStatus request) {
        LinearLayout block = card(messages);
        text(block, t("Opdrachtstatus: ") + t(request.liveLabel(viewed, status)), 12, theme.accent, true);
        for (int step = 0; step < request.friendlySteps.size(); step++) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); block.addView(row);
            text(row, request.friendlySteps.get(step), 12, theme.ink, false).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            // Steps are matched to operations by index; a step without one opens details with an
            // empty operation id.
            String operation = step < request.operations.size() ? request.operations.get(step).optString("id") : "";
            key(row, "Details", "Details", () -> ActivityDetails.show(this, theme, language(), viewed, operation, io,
                    envelope -> call("/v1/mobile/desktop/details", envelope)));
        }
        // With no steps, a busy request says tools are pending, an idle one that none were used.
        if (request.friendlySteps.isEmpty()) {
            text(block, request.busy() ? "Hive bereidt een antwoord of bewerking voor. Er zijn nog geen gereedschapsstappen ontvangen."
                    : "Voor dit antwoord zijn geen gereedschappen gebruikt.", 12, theme.muted, false);
        } else {
            // The aside describes the last tool, busy state and failure; the raw step names are
            // one key away.
            text(block, ToolDescriptions.aside(request.lastTool, request.busy(), request.failed), 12, theme.muted, false);
            key(block, "Technische namen", "Technische namen", () -> ThemedDialogs.builder(this)
                    .setTitle("Technische namen voor: " + request.question)
                    .setMessage(String.join("\n", request.steps)).setPositiveButton("Sluiten", null).show());
        }
    }

    /** Sends the typed text with its attachments to the viewed thread, once the laptop is free for it. */
    private void send() {
        // Text, thread and a fresh idempotency key are fixed at the tap, on the main thread.
        String text = composer.getText().toString(), viewed = viewedId, idempotency = UUID.randomUUID().toString();
        try {
            // A refused text is named in the notice and nothing is sent.
            ConversationModel.validateMessage(text);
        } catch (IllegalArgumentException refused) {
            notice(refused.getMessage());
            return;
        }
        // Waiting for uploads keeps the id list from missing attachments still on their way.
        if (uploading > 0) { notice("Wacht tot de upload klaar is"); return; }
        if (viewed.isEmpty()) { notice("Controleer of dit gesprek actief is; je tekst blijft bewaard"); return; }
        // Only the ids of the attachments are sent.
        JSONArray ids = new JSONArray();
        for (JSONObject attachment : attached) ids.put(attachment.optString("id"));
        notice("Versturen…");
        io.execute(() -> {
            try {
                JSONObject status = call("/v1/mobile/desktop/status", null);
                long now = System.currentTimeMillis();
                // The status is read again just before sending; when canSend says no, the text
                // stays in the composer.
                if (!new ActiveConversation(viewed, status, now).canSend(now)) {
                    notice("Hive is bezig of een ander gesprek is actief. Je tekst blijft bewaard; wacht of activeer dit gesprek.");
                    return;
                }
                JSONObject confirmation = http().request("POST", "/v1/mobile/desktop/message",
                        new JSONObject().put("threadId", viewed).put("text", text).put("attachments", ids), idempotency).json();
                // The confirmation must name the same thread; otherwise the composer and
                // attachments are kept.
                if (!viewed.equals(confirmation.optString("threadId"))) {
                    notice("Berichtbevestiging hoort bij een ander gesprek");
                    return;
                }
                main.post(() -> {
                    if (destroyed) return;
                    // Cleared only if unchanged since the tap, so text typed while sending stays.
                    if (composer.getText().toString().equals(text)) composer.setText("");
                    attached.clear();
                    renderAttachments();
                    notice("Bericht verstuurd");
                    // Scrolls to the newest message, and refresh reads the thread with the new
                    // message.
                    conversation.showNewest();
                    refresh();
                });
            } catch (HiveHttp.RemoteFailure failure) {
                failed(failure);
            } catch (IOException interrupted) {
                notice("Verbinding onderbroken · je bericht blijft bewaard. Opnieuw proberen…");
            } catch (Exception failure) {
                notice("Versturen niet bevestigd. Je tekst blijft bewaard. Controleer eerst het gesprek voordat je opnieuw verstuurt.");
            }
        });
    }

    /** Stops the laptop's running turn of the viewed thread. */
    private void stop() {
        // Stops the turn that the status names as active for the thread captured at the tap.
        String viewed = viewedId;
        io.execute(() -> {
            try {
                JSONObject status = call("/v1/mobile/desktop/status", null);
                long now = System.currentTimeMillis();
                ActiveConversation active = new ActiveConversation(viewed, status, now);
                // With nothing to stop, only a notice is shown and no stop is sent.
                if (!active.canStop(now)) { notice("Er is geen actieve taak in dit gesprek om te stoppen"); return; }
                call("/v1/mobile/desktop/stop", new JSONObject().put("threadId", viewed).put("turnId", active.activeTurn));
                notice("Stop aangevraagd");
                main.post(() -> { if (!destroyed) refresh(); });
            } catch (HiveHttp.RemoteFailure failure) {
                failed(failure);
            } catch (Exception failure) {
                notice("Stop niet bevestigd; vernieuw de actuele taak");
            }
        });
    }

    private void activate() {
        // The laptop may activate another thread than asked; the reply's threadId tells which
        // notice to show.
        String viewed = viewedId;
        io.execute(() -> {
            try {
                JSONObject reply = call("/v1/mobile/desktop/activate", new JSONObject().put("threadId", viewed));
                notice(viewed.equals(reply.optString("threadId")) ? "Gesprek geactiveerd" : "Een ander gesprek geactiveerd");
                main.post(() -> { if (!destroyed) refresh(); });
            } catch (Exception failure) {
                failed(failure);
            }
        });
    }

    private void options() {
        // The list order is the index checked below: 0 activate, 1 refresh, 2 files, 3 to 5
        // reading, and 6 the voice settings.
        String[] items = {"Activeer dit gesprek op de laptop", "Vernieuw gesprek", "Projectbestanden en resultaten",
                word("Laatste antwoord voorlezen", "Read the last reply aloud", "Odczytaj ostatnią odpowiedź"),
                word("Voorlezen pauzeren of hervatten", "Pause or resume reading", "Wstrzymaj lub wznów czytanie"),
                word("Voorlezen stoppen", "Stop reading", "Zatrzymaj czytanie"),
                word("Stem en voorlezen", "Voice and reading", "Głos i czytanie")};
        ThemedDialogs.builder(this).setTitle("Meer gespreksopties").setItems(items, (dialog, which) -> {
            if (which == 0) activate();
            else if (which == 1) refresh();
            else if (which == 2) projectFiles();
            else if (which == 3) voice.play(HiveVoice.last(model));
            else if (which == 4) voice.togglePause();
            else if (which == 5) voice.stop();
            else voiceSettings();
        }).show();
    }

    /** The voice's settings: on/off, language (also the screen's), voice, style, rate and volume. */
    private void voiceSettings() {
        // Languages and styles are picked by index, matching the labels shown.
        String[] languages = {"nl", "en", "pl"}, styles = {word("Natuurlijk", "Natural", "Naturalny"), word("Serieus", "Serious", "Poważny"), word("Speels", "Playful", "Zabawny")};
        // Voice names depend on the voice's language; voice() and style() index these arrays.
        String[] names = SpeechText.names(voice.language());
        String[] items = {word("Automatisch voorlezen: ", "Read replies aloud: ", "Czytaj odpowiedzi: ") + (voice.enabled() ? word("aan", "on", "wł.") : word("uit", "off", "wył.")),
                word("Taal: ", "Language: ", "Język: ") + voice.language(),
                word("Stem: ", "Voice: ", "Głos: ") + names[voice.voice()],
                word("Stijl: ", "Style: ", "Styl: ") + styles[voice.style()],
                word("Snelheid: ", "Rate: ", "Tempo: ") + voice.rate(),
                word("Volume: ", "Volume: ", "Głośność: ") + voice.volume()};
        ThemedDialogs.builder(this).setTitle(word("Stem en voorlezen", "Voice and reading", "Głos i czytanie")).setItems(items, (dialog, which) -> {
            // The language choice also rebuilds the screen in the shown section, since the screen
            // follows the voice's language.
            if (which == 0) voice.enabled(!voice.enabled());
            else if (which == 1) choose(languages, index -> { voice.language(languages[index]); build(section); });
            else if (which == 2) choose(names, voice::voice);
            else if (which == 3) choose(styles, voice::style);
            else if (which == 4) choose(new String[]{"0.8", "1.0", "1.2", "1.5"}, index -> voice.rate(new float[]{.8f, 1f, 1.2f, 1.5f}[index]));
            else choose(new String[]{"25%", "50%", "80%", "100%"}, index -> voice.volume(new float[]{.25f, .5f, .8f, 1f}[index]));
        }).show();
    }

    /**
     * Receives the index tapped in a choose list.
     */
    private interface Choice { void chosen(int index); }

    private void choose(String[] labels, Choice choice) {
        // An untitled list; choosing nothing leaves the setting unchanged.
        ThemedDialogs.builder(this).setItems(labels, (dialog, which) -> choice.chosen(which)).show();
    }

    /** The thread's project files on the laptop; a tapped one is downloaded and saved where the user chooses. */
    private void projectFiles() {
        String viewed = viewedId;
        io.execute(() -> {
            try {
                // A missing "files" array gives zero names and the "no files" notice.
                JSONArray files = ChatAttachments.call(http(), viewed, new JSONObject().put("action", "files")).optJSONArray("files");
                String[] names = new String[files == null ? 0 : files.length()];
                // Full relative paths are listed and downloaded; only the save name is cut down.
                for (int index = 0; index < names.length; index++) names[index] = files.getJSONObject(index).optString("relative");
                main.post(() -> {
                    if (destroyed) return;
                    if (names.length == 0) { notice("Nog geen projectbestanden"); return; }
                    // A tapped file is downloaded on the io pool.
                    ThemedDialogs.builder(this).setTitle("Bestanden op Hive-Mind").setItems(names, (dialog, which) -> io.execute(() -> {
                        try {
                            byte[] data = ChatAttachments.download(http(), viewed, names[which]);
                            // The save name is the part after the last '/': "out/clip.mp4" gives
                            // "clip.mp4", and a name without '/' is kept whole.
                            main.post(() -> save(data, names[which].substring(names[which].lastIndexOf('/') + 1)));
                        } catch (Exception failure) {
                            notice("Kan bestand niet opslaan");
                        }
                    })).show();
                });
            } catch (Exception failure) {
                failed(failure);
            }
        });
    }

    /** Asks where to save BYTES (ACTION_CREATE_DOCUMENT); onActivityResult writes them. */
    private void save(byte[] bytes, String name) {
        // Kept until the picker answers; the MIME type is guessed from the name, with octet-stream
        // as fallback.
        pendingSave = bytes;
        String type = URLConnection.guessContentTypeFromName(name);
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type == null ? "application/octet-stream" : type).putExtra(Intent.EXTRA_TITLE, name), SAVE);
    }

    /** The camera may be offered once its permission is asked; the files chooser is offered either way. */
    private void attach() {
        // A full message refuses before any permission is asked.
        if (attached.size() >= MAX_ATTACHMENTS) { notice("Maximaal twintig bijlagen per bericht"); return; }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The menu opens from onRequestPermissionsResult instead.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
        } else {
            captureMenu();
        }
    }

    private void captureMenu() {
        // Captures are tagged with the viewed thread; the files entry opens a multi-select
        // document picker for any type.
        capture.menu("chat:" + viewedId, language(), AppTheme.get(this), () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), FILES));
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // The menu opens whatever was granted.
        if (requestCode == CAMERA) captureMenu();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that belong to the capture are handled there alone.
        if (capture.result(requestCode, resultCode, data)) return;
        if (requestCode == FILES && resultCode == RESULT_OK && data != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            // A multiple pick arrives as ClipData, a single one as getData.
            if (data.getClipData() != null) for (int index = 0; index < data.getClipData().getItemCount(); index++) uris.add(data.getClipData().getItemAt(index).getUri());
            else if (data.getData() != null) uris.add(data.getData());
            upload(uris, null);
        } else if (requestCode == SAVE && resultCode == RESULT_OK && data != null && pendingSave != null) {
            // Cleared before writing, so the bytes are written at most once.
            byte[] bytes = pendingSave;
            pendingSave = null;
            try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
                output.write(bytes);
                // The toast names the saved file, falling back to the last path segment.
                Toast.makeText(this, t("Opgeslagen: ") + ChatAttachments.name(this, data.getData(), String.valueOf(data.getData().getLastPathSegment())), Toast.LENGTH_SHORT).show();
            } catch (Exception failure) {
                Toast.makeText(this, t("Kan bestand niet opslaan"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Uploads picked or captured files to the viewed thread, within the message's remaining count and bytes. */
    private void upload(List<Uri> uris, String tag) {
        if (uris.isEmpty()) return;
        // The whole batch is refused when it would pass the count: 18 attached plus 3 picked is
        // 21.
        if (attached.size() + uris.size() > MAX_ATTACHMENTS) { notice("Maximaal twintig bijlagen per bericht"); return; }
        long used = 0;
        for (JSONObject attachment : attached) used += attachment.optLong("size");
        long budget = MESSAGE_BYTES - used;
        String viewed = viewedId;
        // Counted on the main thread before the task, so send waits for this batch.
        uploading++;
        notice("Bijlagen naar Hive-Mind uploaden…");
        io.execute(() -> {
            ArrayList<JSONObject> done = new ArrayList<>();
            String failed = null;
            long left = budget;
            for (Uri uri : uris) {
                try {
                    // Each file gets the bytes left: with 10 MiB left, a 6 MiB file leaves 4 MiB
                    // for the next.
                    JSONObject attachment = ChatAttachments.upload(this, http(), viewed, uri, left);
                    left -= attachment.optLong("size");
                    done.add(attachment);
                } catch (Exception failure) {
                    // Later files still upload; the notice names only the last failure.
                    failed = ChatAttachments.name(this, uri, "bijlage") + " · " + failure.getMessage();
                }
            }
            String outcome = failed;
            main.post(() -> {
                // Lowered before the destroyed check so the count stays balanced.
                uploading--;
                if (destroyed) return;
                // Successful uploads are kept even when another file failed.
                attached.addAll(done);
                renderAttachments();
                // The capture is told of delivery whatever the outcome.
                if (tag != null) capture.delivered(tag);
                notice(outcome == null ? "Bijlagen opgeslagen op Hive-Mind" : t("Upload niet afgerond: ") + outcome);
            });
        });
    }

    private void renderAttachments() {
        attachmentRow.removeAllViews();
        // A copy is iterated because removal keys change attached and render again.
        for (JSONObject attachment : new ArrayList<>(attached)) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); attachmentRow.addView(row);
            text(row, (CharSequence) ("▤ " + attachment.optString("name")), 12, theme.ink, false).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            // Removes this very object from the message; nothing is sent to the gateway.
            key(row, "×", "Bijlage verwijderen", () -> { attached.remove(attachment); renderAttachments(); });
        }
    }
}
