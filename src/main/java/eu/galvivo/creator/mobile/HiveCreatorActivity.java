package eu.galvivo.creator.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The Creator program on the user's laptop, reached through the paired HIVE gateway: pairing this
 * phone and the state of its connection. Every gateway call goes through HiveHttp.
 */
public final class HiveCreatorActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newCachedThreadPool();
    private final ConnectionState connection = new ConnectionState();
    private SharedPreferences settings;
    private MobileTheme theme;
    private TextView state, message;
    private EditText address, code;
    private boolean destroyed;

    /** Feeds every gateway call's outcome into the visible connection state. */
    private final HiveHttp.Observer observer = new HiveHttp.Observer() {
        @Override public void verified() { connection.verified(System.currentTimeMillis()); showState(); }
        @Override public void creatorVerified() { connection.creatorVerified(System.currentTimeMillis()); showState(); }
        @Override public void creatorUnavailable() { connection.creatorUnavailable(); showState(); }
        @Override public void transportFailure() { connection.failed(); showState(); }
        @Override public void unauthorized() { connection.unauthorized(); showState(); }
    };

    private String t(String text) { return AppLanguage.t(this, text); }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private int color(String hex) { return Color.parseColor(hex); }

    private TextView text(LinearLayout parent, String value, int sp, String hex, boolean bold) {
        TextView view = new TextView(this); view.setText(t(value)); view.setTextSize(sp); view.setTextColor(color(hex));
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(4), 0, dp(4)); parent.addView(view); return view;
    }

    private Button button(LinearLayout parent, String label, Runnable action) {
        Button view = new Button(this); view.setText(t(label)); view.setAllCaps(false); view.setTextColor(color(theme.bg)); view.setMinHeight(dp(48));
        GradientDrawable fill = new GradientDrawable(); fill.setColor(color(theme.accent)); fill.setCornerRadius(dp(12)); view.setBackground(fill);
        view.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, dp(8), 0, 0); parent.addView(view, params); return view;
    }

    private EditText field(LinearLayout parent, String hint, String value, int type) {
        EditText view = new EditText(this); view.setHint(t(hint)); view.setText(value); view.setInputType(type); view.setSingleLine(true);
        view.setTextColor(color(theme.ink)); view.setHintTextColor(color(theme.muted)); parent.addView(view, new LinearLayout.LayoutParams(-1, -2)); return view;
    }

    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(14), dp(16), dp(16));
        GradientDrawable fill = new GradientDrawable(); fill.setColor(color(theme.panel)); fill.setCornerRadius(dp(18)); card.setBackground(fill);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, dp(12), 0, 0); parent.addView(card, params); return card;
    }

    @Override protected void onCreate(Bundle saved) {
        setTheme(AppTheme.style(this)); super.onCreate(saved);
        settings = getSharedPreferences("hive-mobile", MODE_PRIVATE);
        theme = MobileTheme.select("hive-" + AppTheme.get(this));
        connection.initialize(!token().isEmpty(), settings.getString("deviceName", ""));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(color(theme.bg));
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(16), dp(16), dp(16), dp(24)); scroll.addView(body);
        setContentView(scroll); AppTheme.window(this);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); body.addView(header);
        button(header, "← " + t("Terug"), this::finish).setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        TextView title = text(header, "Creator op je laptop", 21, theme.ink, true); title.setPadding(dp(12), 0, 0, 0);
        state = text(body, "", 14, theme.accent, true);
        message = text(body, "", 12, theme.muted, false);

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
        showState();
        if (connection.state() != ConnectionState.State.UNPAIRED) check(0);
    }

    @Override protected void onDestroy() {
        destroyed = true;
        io.shutdownNow();
        super.onDestroy();
    }

    /** The stored pairing token; one that can't be read counts as no pairing. */
    private String token() {
        try { return new SecretStore(this).read(); } catch (Exception unreadable) { return ""; }
    }

    /** A client for the paired gateway, reporting to the connection state. */
    private HiveHttp http() throws Exception {
        return new HiveHttp(this, settings.getString("endpoint", ""), token(), observer);
    }

    private void showState() {
        main.post(() -> { if (!destroyed) state.setText(t(connection.label(System.currentTimeMillis()))); });
    }

    private void notice(String text) {
        main.post(() -> { if (!destroyed) message.setText(t(text)); });
    }

    /** Trades the one-time code for a token at the address given; the address is stored only once paired. */
    private void pair() {
        String endpoint, pairingCode = code.getText().toString().trim();
        try {
            endpoint = ClientPolicy.endpoint(address.getText().toString());
        } catch (IllegalArgumentException refused) {
            notice(refused.getMessage());
            return;
        }
        io.execute(() -> {
            try {
                JSONObject reply = new HiveHttp(this, endpoint, "").request("POST", "/v1/mobile/pair",
                        new JSONObject().put("code", pairingCode).put("name", Build.MODEL), null).json();
                new SecretStore(this).save(reply.getString("token"));
                settings.edit().putString("endpoint", endpoint).putString("deviceName", reply.optString("deviceName")).apply();
                connection.initialize(true, reply.optString("deviceName"));
                notice("Telefoon gekoppeld");
                main.post(() -> { if (!destroyed) { code.setText(""); check(0); } });
            } catch (Exception failure) {
                notice(CreatorRecovery.message(failure.getMessage()));
            }
        });
    }

    /** Asks the laptop's status; a temporary failure is retried as CreatorRecovery says. */
    private void check(int attempt) {
        if (token().isEmpty()) {
            connection.initialize(false, "");
            showState();
            notice("Koppel eerst je telefoon via Koppelen");
            return;
        }
        connection.checking();
        showState();
        io.execute(() -> {
            try {
                http().request("GET", "/v1/mobile/desktop/status", null, null);
                notice("Verbinding gecontroleerd");
            } catch (HiveHttp.RemoteFailure failure) {
                notice(CreatorRecovery.message(failure.getMessage()));
                if (CreatorRecovery.retry(true, !token().isEmpty(), !destroyed, attempt, failure.status, failure.getMessage())) {
                    main.postDelayed(() -> { if (!destroyed) check(attempt + 1); }, CreatorRecovery.delay(attempt));
                }
            } catch (Exception failure) {
                notice(failure.getMessage());
            }
        });
    }

    /** Tells the gateway, then forgets the token here whatever it answered. */
    private void revoke() {
        io.execute(() -> {
            try { http().request("POST", "/v1/mobile/revoke", new JSONObject(), null); } catch (Exception unreachable) { }
            new SecretStore(this).clear();
            connection.initialize(false, "");
            showState();
            notice("Apparaatkoppeling ingetrokken");
        });
    }
}
