/*
 * Hosts the native workspace in one activity: a header, a content frame and a row or rail of keys,
 * with show swapping each screen into the frame. Network work runs on a single-thread executor,
 * and its results are posted to the main handler, where the destroyed flag keeps late results away
 * from views. Keys and screen callbacks funnel into action, chatAction, commanderAction or the
 * studio host. Chat state lives in fields so the chat surface can be rebuilt on each visit, and
 * each streamed reply gets its own thread. Save requests park their source in a field until
 * onActivityResult answers.
 */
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
    /**
     * Sets the order of the nav keys; each key is passed to action on tap.
     */
    private static final String[] KEYS = {"home", "chat", "studio", "rc", "account"};
    /**
     * Request code for the studio save picker; onActivityResult tells the three picker results
     * apart by their codes.
     */
    private static final int SAVE = 7431;
    /**
     * One thread, so the tasks submitted here run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Posts results back to the UI thread; onDestroy clears all of its pending callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private FrameLayout content;
    /**
     * The back handler reads this name; any name starting with studio: returns to the studio
     * overview.
     */
    private String screen = "home";
    /**
     * Last status from the session call. The account screen, studio calls and document uploads
     * read the role and accountKey from it.
     */
    private JSONObject session = new JSONObject();
    /**
     * Set first in onDestroy; posted results check it before they touch views.
     */
    private boolean destroyed;
    /**
     * Studio state from the last fetch. Sub-screens and back navigation reuse it instead of asking
     * again.
     */
    private JSONObject studioState = new JSONObject();
    /**
     * Studio path waiting for the save picker's answer; cleared once used.
     */
    private String pendingSave;
    private MediaPlayer player;
    /**
     * Device list from the last Commander fetch; the desktop action looks up the device name here.
     */
    private JSONObject rcDevices = new JSONObject();
    /**
     * Device id of the last run or desktop action, passed back in so the Commander reopens with
     * that device selected.
     */
    private String rcSelected = "";
    /**
     * The open remote desktop view, if any; show closes it when another screen replaces it.
     */
    private RemoteDesktopView desktop;
    /**
     * Request codes for the attachment picker and the chat image save picker.
     */
    private static final int ATTACH = 7432, SAVE_IMAGE = 7433;
    private View header, nav;
    private NexusChatSurface chat;
    private EditText chatInput;
    private View chatSend, chatStop;
    /**
     * Conversation kept across chat visits. loadConversation and the new key replace it wholesale.
     */
    private JSONArray chatMessages = new JSONArray();
    /**
     * Ids of uploaded attachments for the next message. send empties the array in place after
     * copying the ids into its request.
     */
    private final JSONArray chatAttachments = new JSONArray();
    private String conversationId = "", chatModel = "";
    /**
     * chatLimit is how many of the latest messages loadConversation asks for, and it grows by 20
     * per older tap. chatOlder is the server's count of messages before them.
     */
    private int chatLimit = 20, chatOlder;
    private boolean chatSending, chatFocus;
    /**
     * Thread of the reply now streaming. live compares against it, so events from a stopped or
     * replaced thread are dropped.
     */
    private Thread chatStream;
    /**
     * Image bytes waiting for the image save picker.
     */
    private byte[] pendingImage;

    /**
     * Converts dp to pixels, rounded to the nearest; e.g. 16 at density 2.75 gives 44.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private String language() {
        String given = getIntent().getStringExtra("language");
        // The intent's language extra wins over the device locale, and AppNavigation.language
        // turns either one into the language used.
        return AppNavigation.language(given != null ? given : Locale.getDefault().getLanguage());
    }

    /**
     * Built fresh on each call, so a language changed by a new intent shows up in the next text.
     */
    private NexusStrings strings() { return new NexusStrings(language()); }

    @Override protected void onCreate(Bundle state) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(AppTheme.style(this));
        super.onCreate(state);
        AppTheme.palette(this);
        // From API 30 the content draws under the system bars, and the insets listener below pads
        // it itself.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        NexusAdaptiveHost host = new NexusAdaptiveHost(this);
        host.setBackgroundColor(AppShell.CANVAS);
        TextView title = new TextView(this);
        title.setText("HIVE  /  NEXUS");
        title.setTextColor(AppShell.MINT);
        title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        title.setPadding(dp(16), dp(12), dp(16), dp(12));
        header = title;
        View edge = new View(this);
        edge.setBackgroundColor(AppShell.LINE);
        content = new FrameLayout(this);
        // At 600dp or wider the keys form a vertical rail of fixed 64dp rows; narrower screens
        // share one horizontal row equally by weight.
        boolean wide = getResources().getConfiguration().screenWidthDp >= 600;
        LinearLayout keys = new LinearLayout(this);
        keys.setOrientation(wide ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        keys.setBackgroundColor(AppShell.CANVAS);
        nav = keys;
        for (String key : KEYS) {
            ImageView button = new ImageView(this);
            // Commander's key is drawn with the computer glyph.
            button.setImageDrawable(NexusChatUi.icon(key.equals("rc") ? "computer" : key, AppShell.MUTED));
            button.setPadding(dp(14), dp(14), dp(14), dp(14));
            button.setContentDescription(key);
            button.setOnClickListener(view -> action(key));
            keys.addView(button, wide ? new LinearLayout.LayoutParams(-1, dp(64)) : new LinearLayout.LayoutParams(0, -1, 1));
        }
        host.install(header, edge, content, nav);
        host.setRail(wide);
        setContentView(host);
        if (Build.VERSION.SDK_INT >= 30) {
            // Pads the host by the system bars and cutout, and at the bottom by the larger of the
            // bottom bar and the keyboard, so the composer stays above the keyboard. The chat also
            // learns whether the keyboard shows.
            host.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
                if (chat != null) chat.updateKeyboard(insets.isVisible(WindowInsets.Type.ime()));
                return insets;
            });
        }
        AppTheme.window(this);
        // Back finishes the activity only from home. A studio sub-screen returns to the overview
        // with the cached state, the remote desktop returns to the Commander, and any other screen
        // goes home.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (screen.equals("home")) finish();
                else if (screen.startsWith("studio:")) renderStudio(studioState, "overview");
                else if (screen.equals("rc:desktop")) showCommander();
                else showHome();
            }
        });
        showHome();
        // An openResearch extra goes straight on to the research route right after home is
        // requested.
        if (getIntent().getBooleanExtra("openResearch", false)) action("research");
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes language() and later extras read this newest intent.
        setIntent(intent);
        if (intent.getBooleanExtra("openResearch", false)) action("research");
    }

    @Override protected void onDestroy() {
        // The flag goes first so results already posted are dropped. Then the player, desktop,
        // stream thread and executor are stopped and pending callbacks removed.
        destroyed = true;
        if (player != null) player.release();
        if (desktop != null) desktop.close();
        if (chatStream != null) chatStream.interrupt();
        io.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void show(String name, View view) {
        // Leaving the remote desktop closes it, and closing sends its close request.
        if (desktop != null && view != desktop) { desktop.close(); desktop = null; }
        // Focus mode belongs to the chat: other screens get the header and keys back.
        if (!name.equals("chat")) setFocus(false);
        screen = name;
        // The frame holds one view at a time, sized to fill it.
        content.removeAllViews();
        content.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Work for the io thread whose result goes back to the main thread. */
    private interface Work<T> { T run() throws Exception; }

    /** Runs WORK off the main thread; its result goes to THEN unless the activity is gone, a failure to notice. */
    private <T> void background(Work<T> work, java.util.function.Consumer<T> then) {
        // A failure skips THEN entirely and surfaces through notice as a toast.
        io.execute(() -> {
            try {
                T result = work.run();
                main.post(() -> { if (!destroyed) then.accept(result); });
            } catch (Exception failure) { main.post(() -> notice(failure)); }
        });
    }

    /** Asks the session off the main thread; a failed one shows the signed-out home. */
    private void showHome() {
        // The name is set before the fetch, so back from here finishes the activity even while the
        // session is still loading.
        screen = "home";
        io.execute(() -> {
            JSONObject current;
            // Any failure counts as signed out, because an empty object has no authenticated flag
            // and renders as guest.
            try { current = NexusNativeApi.session(); } catch (Exception failure) { current = new JSONObject(); }
            JSONObject result = current;
            main.post(() -> { if (!destroyed) renderHome(result); });
        });
    }

    /**
     * Collects the disabledApplications names; a missing array gives an empty set.
     */
    private Set<String> disabled(JSONObject status) {
        Set<String> names = new HashSet<>();
        JSONArray values = status.optJSONArray("disabledApplications");
        if (values != null) for (int i = 0; i < values.length(); i++) names.add(values.optString(i));
        return names;
    }

    private void renderHome(JSONObject status) {
        session = status;
        boolean signedIn = status.optBoolean("authenticated");
        // A signed-out status is always treated as guest, whatever role it carries.
        String role = signedIn ? status.optString("role", "guest") : "guest";
        Set<String> disabled = disabled(status);
        // The role's menu decides which home tiles show; creator, research and documents appear
        // only when the menu lists them.
        List<String> menu = AppNavigation.menu(role, disabled);
        show("home", NexusWorkspaceScreens.home(this, language(), AppTheme.get(this), status.optString("name"), role, signedIn,
            menu.contains("creator"), menu.contains("research"), menu.contains("documents"), media(status, disabled), AppUpdates.version(this), this::action));
    }

    /** As NexusNativeApi.requireStudioOwner rules it: an operator without media-studio disabled. */
    private boolean media(JSONObject status, Set<String> disabled) {
        // All three must hold; e.g. an operator with media-studio in disabledApplications gets no
        // studio entry.
        return status.optBoolean("authenticated") && "operator".equals(status.optString("role")) && !disabled.contains("media-studio");
    }

    /**
     * Renders from the cached session without asking again, so the refresh key re-renders the same
     * data.
     */
    private void showAccount() {
        Set<String> disabled = disabled(session);
        List<String> menu = AppNavigation.menu(session.optString("role"), disabled);
        show("account", NexusWorkspaceScreens.account(this, language(), AppTheme.get(this), session.optString("accountKey"), session.optString("name"),
            session.optString("role"), menu.contains("creator"), media(session, disabled), AppUpdates.version(this), this::action));
    }

    /**
     * Single dispatcher for nav keys, home and account tiles, and the chat keys that chatAction
     * passes on; unknown keys do nothing.
     */
    private void action(String key) {
        switch (key) {
            case "home": showHome(); break;
            case "account":
                // A signed-out tap on account opens the sign-in dialog instead.
                if (session.optBoolean("authenticated")) showAccount();
                else signIn();
                break;
            case "refresh": showAccount(); break;
            case "logout":
                // Home is shown after logout even when the call fails, so the screen reflects
                // whatever session the server then reports.
                io.execute(() -> {
                    try { NexusNativeApi.logout(); } catch (Exception failure) { main.post(() -> notice(failure)); }
                    main.post(() -> { if (!destroyed) showHome(); });
                });
                break;
            case "updates": startActivity(new Intent(this, UpdatesActivity.class).putExtra("language", language())); break;
            case "world": startActivity(new Intent(this, NexusWorldActivity.class).putExtra("language", language())); break;
            case "dark":
            case "light":
                // Saves the theme, reapplies the palette and window colours, then rebuilds the
                // account or home screen so it picks them up.
                AppTheme.save(this, key);
                AppTheme.palette(this);
                AppTheme.window(this);
                if (screen.equals("account")) showAccount(); else showHome();
                break;
            case "projects":
            case "creator":
            case "research":
                // These routes open in MainActivity. CLEAR_TOP with SINGLE_TOP brings an existing
                // instance forward instead of stacking a new one.
                startActivity(new Intent(this, MainActivity.class).putExtra("openRoute", AppNavigation.route(key))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            case "documents":
            case "website":
            case "admin":
            case "evolution":
                try {
                    // These routes open in a browser at the server origin plus the route; a
                    // failure to start one goes to notice.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(NexusNativeApi.ORIGIN + AppNavigation.route(key))).addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (Exception failure) { notice(failure); }
                break;
            case "studio": showStudio("overview"); break;
            case "rc": showCommander(); break;
            case "chat": showChat(); break;
            default:
        }
    }

    /** The portal chat: a new surface each time, given the conversation kept here. */
    private void showChat() {
        // The surface and composer are rebuilt on each visit and fed the kept messages, sending
        // state and model. A reply still streaming then updates the new surface through the chat
        // field.
        chat = new NexusChatSurface(this, language(), AppTheme.get(this), composer(), this::renderMessage, this::chatAction);
        chat.setMessages(chatMessages, chatOlder, true);
        chat.setState(chatSending, false, false, chatModel, chatFocus);
        show("chat", chat.getView());
    }

    private ImageView glyph(String name, String description) {
        ImageView button = new ImageView(this);
        button.setImageDrawable(NexusChatUi.icon(name, AppShell.MINT));
        button.setPadding(dp(10), dp(10), dp(10), dp(10));
        button.setContentDescription(description);
        return button;
    }

    /** The composer: attach, the text field, and send or, while a reply streams, stop. */
    private View composer() {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        View attach = glyph("plus", "attach");
        // Opens a picker for any openable file; its answer returns under ATTACH.
        attach.setOnClickListener(view -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), ATTACH));
        chatInput = new EditText(this);
        chatInput.setTag("chat-input");
        chatInput.setHint(strings().t("Bericht aan HIVE", "Message HIVE", "Wiadomosc do HIVE"));
        chatInput.setTextColor(AppShell.TEXT);
        chatInput.setHintTextColor(AppShell.MUTED);
        chatInput.setBackground(null);
        chatInput.setMaxLines(6);
        chatSend = glyph("chat", "send");
        chatSend.setOnClickListener(view -> send());
        chatStop = glyph("stop", "stop");
        chatStop.setOnClickListener(view -> stopStream());
        bar.addView(attach, new LinearLayout.LayoutParams(dp(44), dp(44)));
        bar.addView(chatInput, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(chatSend, new LinearLayout.LayoutParams(dp(44), dp(44)));
        bar.addView(chatStop, new LinearLayout.LayoutParams(dp(44), dp(44)));
        // Shows send or stop according to whether a reply is still streaming.
        sending(chatSending);
        return bar;
    }

    private void sending(boolean value) {
        chatSending = value;
        // Send and stop swap visibility, so exactly one of them shows.
        chatSend.setVisibility(value ? View.GONE : View.VISIBLE);
        chatStop.setVisibility(value ? View.VISIBLE : View.GONE);
        if (chat != null) chat.setState(value, false, false, chatModel, chatFocus);
    }

    private void setFocus(boolean value) {
        chatFocus = value;
        // Focus hides the header and nav keys so the chat gets the whole screen.
        header.setVisibility(value ? View.GONE : View.VISIBLE);
        nav.setVisibility(value ? View.GONE : View.VISIBLE);
        if (chat != null) chat.updateFocus(value);
    }

    /** Sends the text (never an empty one) with the attachments and model; the reply streams in. */
    private void send() {
        String text = chatInput.getText().toString().trim();
        // Blank text, or a reply already streaming, ends here without a request.
        if (text.isEmpty() || chatSending) return;
        try {
            // The attachments are copied through their JSON text, so emptying the shared array
            // below leaves the request intact.
            JSONObject request = new JSONObject().put("message", text).put("attachments", new JSONArray(chatAttachments.toString()));
            if (!conversationId.isEmpty()) request.put("conversation_id", conversationId);
            if (!chatModel.isEmpty()) request.put("model", chatModel);
            // The user's message shows at once with a local id built from the list size; e.g. it
            // gets local-4 when four entries are already there.
            chatMessages.put(new JSONObject().put("id", "local-" + chatMessages.length()).put("role", "user").put("content", text));
            while (chatAttachments.length() > 0) chatAttachments.remove(0);
            chatInput.setText("");
            chat.updateError("");
            chat.setMessages(chatMessages, chatOlder, true);
            chat.setStream("", strings().t("HIVE schrijft...", "HIVE is writing...", "HIVE pisze..."));
            sending(true);
            StringBuilder reply = new StringBuilder();
            // Each reply gets its own thread. Its events are posted to the main thread, where live
            // drops them once stop or a later send has replaced this thread.
            chatStream = new Thread(() -> {
                Thread self = Thread.currentThread();
                try {
                    NexusNativeApi.stream(request, (name, data) -> {
                        // Checked on every event: an interrupted thread throws here, which ends
                        // the stream call. After stop the thread is no longer live, so no error
                        // text shows.
                        if (self.isInterrupted()) throw new java.io.InterruptedIOException();
                        streamEvent(self, name, data, reply);
                    });
                } catch (Exception failure) {
                    main.post(() -> { if (live(self)) { chat.updateError(strings().t("Geen verbinding met HIVE. Probeer het opnieuw.", "No connection to HIVE. Try again.", "Brak polaczenia z HIVE. Sprobuj ponownie.")); chat.setStream("", ""); } });
                } finally {
                    // Sending ends whether the stream finished or failed, but only for the thread
                    // still current.
                    main.post(() -> { if (live(self)) sending(false); });
                }
            });
            chatStream.start();
        } catch (Exception failure) { notice(failure); }
    }

    /** Whether STREAM is still the running one: a stopped stream's late events change nothing. */
    private boolean live(Thread stream) { return !destroyed && chatStream == stream; }

    /** delta grows the reply; done lands it as a row; error, holding and cancelled show their text. */
    private void streamEvent(Thread stream, String name, JSONObject data, StringBuilder reply) {
        // Message text used by the error and holding events; empty when absent.
        String text = data.optString("message");
        switch (name) {
            case "delta":
                // Each delta posts the whole reply so far as a string; e.g. deltas He and then llo
                // show He and then Hello.
                reply.append(data.optString("text"));
                String value = reply.toString();
                main.post(() -> { if (live(stream)) chat.setStream(value, ""); });
                break;
            case "done":
                JSONObject message = data.optJSONObject("message");
                main.post(() -> {
                    if (!live(stream)) return;
                    // The server's conversation id is adopted when it is given, so the next send
                    // continues this conversation; otherwise the current id stays.
                    conversationId = data.optString("conversation_id", conversationId);
                    // The finished message is added to the kept list, the list is re-rendered and
                    // the streaming row cleared.
                    if (message != null) chatMessages.put(message);
                    chat.setMessages(chatMessages, chatOlder, true);
                    chat.setStream("", "");
                });
                break;
            case "error":
                // An empty error message is replaced by a generic could-not-reply text.
                main.post(() -> { if (live(stream)) { chat.updateError(text.isEmpty() ? strings().t("HIVE kon niet antwoorden.", "HIVE could not reply.", "HIVE nie mogl odpowiedziec.") : text); chat.setStream("", ""); } });
                break;
            case "holding":
                // holding keeps the reply so far, shows its message beside it and marks the reply
                // as active on the server.
                main.post(() -> { if (live(stream)) { chat.updateServerActive(true); chat.setStream(reply.toString(), text); } });
                break;
            case "cancelled":
            // Both spellings are accepted.
            case "canceled":
                main.post(() -> { if (live(stream)) chat.setStream("", strings().t("Gestopt.", "Stopped.", "Zatrzymano.")); });
                break;
            default:
        }
    }

    /** Ends the running stream: its thread is interrupted and closes the connection at the next line. */
    private void stopStream() {
        // Clearing chatStream makes the old thread no longer live, so anything it posts later is
        // ignored.
        if (chatStream != null) chatStream.interrupt();
        chatStream = null;
        sending(false);
        chat.setStream("", strings().t("Gestopt.", "Stopped.", "Zatrzymano."));
    }

    private void chatAction(String key) {
        switch (key) {
            case "new":
                // With no id, the next send goes out without conversation_id; the messages, older
                // count and limit go back to their starting values.
                conversationId = "";
                chatMessages = new JSONArray();
                chatOlder = 0;
                chatLimit = 20;
                chat.setMessages(chatMessages, 0, true);
                chat.setStream("", "");
                chat.updateError("");
                break;
            case "focus": setFocus(!chatFocus); break;
            case "refresh":
                chat.updateError("");
                chat.updateServerActive(false);
                // Refresh reloads only when there is a conversation id.
                if (!conversationId.isEmpty()) loadConversation(conversationId);
                break;
            case "older":
                // Each older tap widens the window by 20, e.g. from 20 to 40, and reloads the last
                // 40 messages.
                chatLimit += 20;
                loadConversation(conversationId);
                break;
            // The picked model id goes with later messages and is shown in the chat state.
            case "model": choose("/api/v1/models", "models", "name", strings().t("AI-model", "AI model", "Model AI"), id -> {
                chatModel = id;
                chat.setState(chatSending, false, false, chatModel, chatFocus);
            }); break;
            case "library": choose("/api/v1/conversations", "conversations", "title", strings().t("Gesprekken", "Conversations", "Rozmowy"), id -> {
                // A picked conversation loads with the limit reset to 20.
                chatLimit = 20;
                loadConversation(id);
            }); break;
            case "image":
                chatInput.setText(strings().t("Maak een afbeelding van ", "Create an image of ", "Utworz obraz "));
                chatInput.setSelection(chatInput.length());
                chatInput.requestFocus();
                break;
            // Any other key, such as a nav key, goes to action.
            default: action(key);
        }
    }

    /** Lists what PATH gives under KEY in a themed dialog; the picked entry's id goes to PICKED. */
    private void choose(String path, String key, String label, String title, java.util.function.Consumer<String> picked) {
        // The fetch and row extraction run off the main thread. Each name falls back to the
        // entry's id when the label field is missing.
        background(() -> NexusStudioModelsKt.rows(NexusNativeApi.get(path), key), items -> {
            String[] names = new String[items.size()];
            for (int i = 0; i < names.length; i++) names[i] = items.get(i).optString(label, items.get(i).optString("id"));
            ThemedDialogs.builder(this).setTitle(title).setItems(names, (dialog, which) -> picked.accept(items.get(which).optString("id")))
                .setNegativeButton(strings().t("Annuleren", "Cancel", "Anuluj"), null).show();
        });
    }

    /** Asks the conversation again: its last chatLimit messages, how many are older, and whether a reply is active. */
    private void loadConversation(String id) {
        // Shows the loading state until the answer arrives.
        chat.setState(chatSending, false, true, chatModel, chatFocus);
        io.execute(() -> {
            try {
                // The id goes through segment as one path part, and chatLimit caps how many recent
                // messages come back.
                JSONObject state = NexusNativeApi.get("/api/v1/conversations/" + NexusNativeApi.segment(id) + "?limit=" + chatLimit);
                main.post(() -> {
                    if (destroyed) return;
                    // The id is adopted only on success, so a failed pick leaves the previous
                    // conversation in place.
                    conversationId = id;
                    // A missing messages array becomes an empty list.
                    chatMessages = state.optJSONArray("messages") == null ? new JSONArray() : state.optJSONArray("messages");
                    // before is the count of older messages, and 0 when absent.
                    chatOlder = state.optInt("before");
                    chat.setMessages(chatMessages, chatOlder, true);
                    chat.updateServerActive(state.optBoolean("active"));
                    chat.setState(chatSending, false, false, chatModel, chatFocus);
                });
            } catch (Exception failure) {
                main.post(() -> { if (!destroyed) chat.updateError(strings().t("Gesprek niet geladen.", "Conversation not loaded.", "Nie zaladowano rozmowy.")); });
            }
        });
    }

    /** A message as a View: its rich text, its images once ready, and for a reply copy and read aloud. */
    private View renderMessage(JSONObject message) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        String content = message.optString("content");
        TextView text = new TextView(this);
        text.setText(NexusChatUi.richText(content, AppShell.MINT, AppShell.LINE));
        text.setTextColor(AppShell.TEXT);
        text.setTextIsSelectable(true);
        box.addView(text);
        // Each image job found in the content gets its own hidden frame, polled under the current
        // conversation id.
        for (String image : NexusChatUi.imageJobs(content)) box.addView(chatImage(conversationId, message.optString("id"), image));
        // Copy and read aloud appear only under assistant replies.
        if ("assistant".equals(message.optString("role"))) {
            LinearLayout controls = new LinearLayout(this);
            View copy = glyph("copy", "copy");
            // Copies the visible text instead of the raw content.
            copy.setOnClickListener(view -> {
                ((android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText("HIVE", NexusChatUi.visibleText(content)));
                Toast.makeText(this, strings().t("Gekopieerd.", "Copied.", "Skopiowano."), Toast.LENGTH_SHORT).show();
            });
            View speak = glyph("sound", "read aloud");
            // Speech synthesis and the cache write run off the main thread. Only the first 240
            // characters of the visible text are spoken, so a 1000-character reply is cut at 240.
            speak.setOnClickListener(view -> background(() -> {
                String visible = NexusChatUi.visibleText(content);
                // The same cache file is overwritten by every read-aloud.
                File file = new File(getCacheDir(), "chat-speech.wav");
                Files.write(file.toPath(), NexusNativeApi.speak(visible.substring(0, Math.min(240, visible.length())), language()));
                return file;
            }, file -> playFile(file, null)));
            controls.addView(copy, new LinearLayout.LayoutParams(dp(40), dp(40)));
            controls.addView(speak, new LinearLayout.LayoutParams(dp(40), dp(40)));
            box.addView(controls);
        }
        return box;
    }

    /** An image of a reply: hidden until its job is ready (asked again every 1.5 s, at most 40 times), then shown with Save. */
    private View chatImage(String conversation, String messageId, String imageId) {
        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setVisibility(View.GONE);
        ImageView picture = new ImageView(this);
        picture.setAdjustViewBounds(true);
        picture.setContentDescription("image " + imageId);
        View save = glyph("download", "save image");
        frame.addView(picture, new LinearLayout.LayoutParams(-1, -2));
        frame.addView(save, new LinearLayout.LayoutParams(dp(40), dp(40)));
        // One-element arrays let the lambda call itself and keep a count, since captured locals
        // must be effectively final.
        Runnable[] poll = new Runnable[1];
        int[] attempts = {0};
        // Each poll makes its network calls on the executor. A status that is not yet ready
        // schedules the next poll on the main handler 1.5 s later.
        poll[0] = () -> io.execute(() -> {
            try {
                String status = NexusNativeApi.imageStatus(conversation, imageId, messageId).optString("status");
                if (status.equals("ready")) {
                    byte[] bytes = NexusNativeApi.imageContent(conversation, imageId);
                    android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    main.post(() -> {
                        picture.setImageBitmap(bitmap);
                        frame.setVisibility(View.VISIBLE);
                        // The bytes are kept for the image save picker, and the SAVE_IMAGE result
                        // writes them out.
                        save.setOnClickListener(view -> {
                            pendingImage = bytes;
                            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("image/png").putExtra(Intent.EXTRA_TITLE, "HIVE-Image-" + imageId.substring(0, 8) + ".png"), SAVE_IMAGE);
                        });
                    });
                } else if (!status.equals("failed") && ++attempts[0] < 40) main.postDelayed(() -> { if (!destroyed) poll[0].run(); }, 1500);
            } catch (Exception ignored) { }
        });
        // No conversation id means no polling, so the frame stays hidden.
        if (!conversation.isEmpty()) poll[0].run();
        return frame;
    }

    /** A picked file: a photo (at most 2 MiB) or a document (at most 20 MiB), sent with the next message. */
    private void attach(Uri uri) {
        // String.valueOf turns a null type or path segment into the text null instead of failing.
        String type = String.valueOf(getContentResolver().getType(uri)), name = ChatAttachments.name(this, uri, String.valueOf(uri.getLastPathSegment()));
        // A JPEG, known by its type or by a .jpg or .jpeg name, goes up as a photo. Anything else
        // goes up as a document under the account key.
        boolean photo = type.equals("image/jpeg") || name.toLowerCase(Locale.ROOT).matches(".*\\.jpe?g");
        String owner = session.optString("accountKey");
        io.execute(() -> {
            try (java.io.InputStream input = getContentResolver().openInputStream(uri)) {
                // The read is capped at 20 MiB plus one byte.
                byte[] bytes = NexusNativeApi.read(input, 20 * 1024 * 1024 + 1);
                JSONObject uploaded = photo ? NexusNativeApi.uploadPhoto(bytes) : NexusNativeApi.uploadDocument(name, bytes, owner);
                main.post(() -> {
                    if (destroyed) return;
                    // Only the id is kept; send takes it with the next message and then empties
                    // the list.
                    chatAttachments.put(uploaded.optString("id"));
                    chat.updateError("");
                    chat.setStream("", strings().t("Bijlage klaar: ", "Attachment ready: ", "Zalacznik gotowy: ") + name);
                });
            } catch (Exception failure) {
                main.post(() -> { if (!destroyed) chat.updateError(strings().t("Bijlage niet verstuurd: ", "Attachment not sent: ", "Nie wyslano zalacznika: ") + name); });
            }
        });
    }

    /** Asks the studio's state off the main thread and shows KEY ("overview" or a studio screen). */
    private void showStudio(String key) {
        // The owner is read on the main thread before the background call.
        String owner = session.optString("accountKey");
        background(() -> NexusNativeApi.studio(owner, "/hive-media-api/state", "GET", null), state -> renderStudio(state, key));
    }

    private void renderStudio(JSONObject state, String key) {
        studioState = state;
        // The overview and sub-screens use different screen names, studio and studio:key, and back
        // relies on that to return to the overview.
        if (key.equals("overview")) show("studio", NexusWorkspaceScreens.studio(this, language(), AppTheme.get(this), state, this::studioAction));
        else show("studio:" + key, NexusWorkspaceScreens.studioScreen(this, language(), AppTheme.get(this), state, key, studio));
    }

    /** The overview's keys: overview asks the state again; the others open their screen. */
    private void studioAction(String key) {
        // Only overview fetches fresh state; the other keys reuse the cached one.
        if (key.equals("overview")) showStudio("overview");
        else renderStudio(studioState, key);
    }

    /**
     * Callbacks from the studio sub-screens; open switches to another sub-screen with the cached
     * state.
     */
    private final NexusStudioSurface.Host studio = new NexusStudioSurface.Host() {
        @Override public void open(String route) { renderStudio(studioState, route); }

        /** Downloads to the cache and plays in the app: a video in its preview, audio through MediaPlayer. */
        @Override public void play(String path, String mime, boolean video) {
            String owner = session.optString("accountKey");
            // One cache name per kind: mp4 for video, mp3 for audio/mpeg, wav for other audio.
            // Each play overwrites the last.
            File file = new File(getCacheDir(), "studio-play." + (video ? "mp4" : mime.equals("audio/mpeg") ? "mp3" : "wav"));
            background(() -> {
                NexusNativeApi.studioDownload(owner, path, video ? "video/" : "audio/", file);
                // Video bytes are read into memory for the preview. Audio returns null, so
                // playFile plays the file with MediaPlayer.
                return video ? Files.readAllBytes(file.toPath()) : null;
            }, bytes -> playFile(file, bytes));
        }

        @Override public void save(String path, String mime, String name) {
            // Kept until the save picker answers under SAVE.
            pendingSave = path;
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime).putExtra(Intent.EXTRA_TITLE, name), SAVE);
        }

        @Override public void send(String path, JSONObject request) {
            String owner = session.optString("accountKey");
            background(() -> {
                // After the POST the state is asked again, and the projects screen shows it.
                NexusNativeApi.studio(owner, path, "POST", request);
                return NexusNativeApi.studio(owner, "/hive-media-api/state", "GET", null);
            }, state -> renderStudio(state, "projects"));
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
                // The video file is deleted once its bytes are in the preview.
                file.delete();
                return;
            }
            // Only one player at a time: the previous one is released first, and playback starts
            // once async preparation completes.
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
        // The three request codes are checked in turn; a cancelled picker or an empty result does
        // nothing.
        if (requestCode == ATTACH && resultCode == RESULT_OK && data != null && data.getData() != null) attach(data.getData());
        if (requestCode == SAVE_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null && pendingImage != null) {
            byte[] bytes = pendingImage;
            Uri target = data.getData();
            // Cleared before the write, so a second result cannot reuse the same bytes.
            pendingImage = null;
            background(() -> {
                try (OutputStream output = getContentResolver().openOutputStream(target)) { output.write(bytes); }
                return null;
            }, ignored -> { });
        }
        // The studio save needs the SAVE code, a chosen document and a pending path; the path is
        // cleared before the download starts.
        if (requestCode != SAVE || resultCode != RESULT_OK || data == null || data.getData() == null || pendingSave == null) return;
        String path = pendingSave, owner = session.optString("accountKey");
        Uri target = data.getData();
        pendingSave = null;
        background(() -> {
            File file = new File(getCacheDir(), "studio-save");
            try {
                // The path decides the download kind: one containing /videos/ is fetched as video,
                // any other as audio.
                NexusNativeApi.studioDownload(owner, path, path.contains("/videos/") ? "video/" : "audio/", file);
                try (OutputStream output = getContentResolver().openOutputStream(target)) { Files.copy(file.toPath(), output); }
            } finally { file.delete(); }
            return null;
        }, ignored -> Toast.makeText(this, strings().t("Opgeslagen.", "Saved.", "Zapisano."), Toast.LENGTH_SHORT).show());
    }

    /** Asks the account's devices and jobs off the main thread and shows the Commander. */
    private void showCommander() {
        // Devices and jobs are fetched one after the other in the same task. Either failure shows
        // a notice and keeps the current screen.
        background(() -> new JSONObject[]{NexusNativeApi.get("/api/v1/remote/devices"), NexusNativeApi.get("/api/v1/remote/jobs")}, lists -> {
            rcDevices = lists[0];
            // rcSelected is passed in, so the Commander reopens on the device last used.
            show("rc", NexusWorkspaceScreens.commander(this, language(), AppTheme.get(this), lists[0], lists[1], rcSelected, this::commanderAction));
        });
    }

    private void commanderAction(String kind, String value) {
        switch (kind) {
            // A job tap fetches that job fresh and shows its result.
            case "job": background(() -> NexusNativeApi.get("/api/v1/remote/jobs/" + NexusNativeApi.segment(value)), this::showJob); break;
            case "run": background(() -> {
                JSONObject request = new JSONObject(value);
                // The device id is taken out of the request, kept in rcSelected and used in the
                // path. The rest, e.g. operation and command, becomes the job body.
                rcSelected = request.getString("device");
                request.remove("device");
                return NexusNativeApi.json("/api/v1/remote/devices/" + NexusNativeApi.segment(rcSelected) + "/jobs", "POST", request);
            }, job -> showCommander()); break;
            case "desktop":
                rcSelected = value;
                String name = "HIVE";
                // The name comes from the cached device list; an unknown id or a missing name
                // keeps the default.
                for (JSONObject device : NexusStudioModelsKt.rows(rcDevices, "devices")) if (device.optString("id").equals(value)) name = device.optString("name", name);
                // The desktop gets the theme colours as hex strings and reaches the device through
                // desktopRequest.
                desktop = new RemoteDesktopView(this, value, name, this::desktopRequest, colour(AppShell.CANVAS), colour(AppShell.TEXT), colour(AppShell.MINT), false);
                show("rc:desktop", desktop);
                break;
            default:
        }
    }

    /**
     * Drops the alpha byte and formats six hex digits; e.g. 0xFF112233 becomes #112233.
     */
    private static String colour(int value) { return String.format(Locale.ROOT, "#%06x", value & 0xffffff); }

    /** A job's output and whether it ended well. */
    private void showJob(JSONObject job) {
        JSONObject result = job.optJSONObject("result");
        String state = job.optString("state");
        // Non-terminal states read as still running. Terminal ones are judged by terminalSuccess
        // on the job and its result.
        String verdict = !NexusRcRules.terminal(state) ? strings().t("Nog bezig.", "Still running.", "Nadal w toku.")
            : NexusRcRules.terminalSuccess(job, result) ? strings().t("Goed afgerond.", "Ended well.", "Zakonczone pomyslnie.")
            : strings().t("Niet goed afgerond.", "Did not end well.", "Zakonczone niepowodzeniem.");
        // The output passes through bounded before display; a missing result leaves an empty
        // output under the verdict.
        ThemedDialogs.builder(this).setTitle(job.optString("title", "HIVE"))
            .setMessage(verdict + "\n\n" + NexusRcRules.bounded(result == null ? "" : result.optString("output")))
            .setPositiveButton(strings().t("Sluiten", "Close", "Zamknij"), null).show();
    }

    /**
     * The remote desktop's open, frame, input and close requests, each a job of the device's
     * desktop tool; a frame's image comes through desktopFrame and goes to the page as base64.
     */
    private JSONObject desktopRequest(JSONObject payload) throws Exception {
        // The action names the operation, e.g. frame becomes desktop.frame. The payload is copied
        // through its text so the caller's object is not changed.
        String action = payload.getString("action");
        JSONObject job = NexusNativeApi.json("/api/v1/remote/devices/" + NexusNativeApi.segment(payload.getString("nodeId")) + "/jobs", "POST",
            new JSONObject(payload.toString()).put("operation", "desktop." + action));
        // A missing result becomes an empty object, so a frame can still carry its image.
        JSONObject result = job.optJSONObject("result") == null ? new JSONObject() : job.getJSONObject("result");
        // A frame request fetches the created job's image bytes and adds them as unwrapped base64.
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
                // The fields are read when the button is pressed, and sign-in runs off the main
                // thread.
                String user = name.getText().toString(), secret = password.getText().toString();
                io.execute(() -> {
                    try {
                        NexusNativeApi.login(user, secret, true);
                        main.post(() -> { if (!destroyed) showHome(); });
                    } catch (Exception failure) {
                        // A failure shows a notice and still reloads home, which then stays signed
                        // out.
                        main.post(() -> { if (!destroyed) { notice(failure); showHome(); } });
                    }
                });
            })
            .setNegativeButton(strings().t("Annuleren", "Cancel", "Anuluj"), null).show();
    }

    private void notice(Exception failure) {
        // Only the API failure type carries a status. Everything else counts as 0 and gets the
        // connection text.
        int code = failure instanceof NexusNativeApi.Failure ? ((NexusNativeApi.Failure) failure).code : 0;
        // 401 gets the sign-in text, 403 the operators-only studio text, and any other code the
        // connection text.
        String text = code == 401
            ? strings().t("Inloggen mislukt. Controleer je gegevens.", "Sign-in failed. Check your details.", "Logowanie nieudane. Sprawdz dane.")
            : code == 403 ? strings().t("Media Studio is alleen beschikbaar voor beheerders.", "Media Studio is available to operators only.", "Media Studio jest dostepne tylko dla administratorow.")
            : strings().t("Geen verbinding met HIVE. Probeer het opnieuw.", "No connection to HIVE. Try again.", "Brak polaczenia z HIVE. Sprobuj ponownie.");
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
