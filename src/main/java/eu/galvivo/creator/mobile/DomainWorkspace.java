/*
 * Shows a bundled workspace page for one of two domains in a WebView and lets that page send
 * requests to the app. The page calls the HiveDomainNative bridge, where request checks the id and
 * size. An executor thread then parses the payload, checks domain and action, and calls the
 * transport, and the result is posted back through the handler into window.HiveDomainReceive.
 * close sets the closed flag and destroys the view, after which pending replies and settings calls
 * are dropped.
 */
package eu.galvivo.creator.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/** Hosts one domain workspace page in a WebView and relays its checked requests to the transport. */
public final class DomainWorkspace {
    /**
     * Performs one checked request. Its return value is sent to the page as value, and any
     * exception becomes an error reply.
     */
    public interface Transport { Object request(JSONObject request) throws Exception; }

    private final Activity activity;
    private final ExecutorService executor;
    private final Handler handler;
    private final String domain;
    private final Transport transport;
    private final Runnable settings;
    private WebView view;
    /**
     * Volatile because bridge calls and executor tasks read it on other threads.
     */
    private volatile boolean closed;

    public DomainWorkspace(Activity activity, ExecutorService executor, Handler handler,
                           String domain, String locale, Transport transport, Runnable settings) {
        this.activity = activity;
        this.executor = executor;
        this.handler = handler;
        this.domain = domain;
        this.transport = transport;
        this.settings = settings;
        // Only minecraft and website are accepted; any other domain fails before a WebView is
        // created.
        if (!domain.equals("minecraft") && !domain.equals("website")) throw new IllegalArgumentException("invalid domain");
        view = new WebView(activity);
        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // With network loads blocked, the page works only with the bundled asset and the bridge.
        // android_asset URLs still load with file access turned off.
        s.setBlockNetworkLoads(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        view.setBackgroundColor(0);
        view.addJavascriptInterface(new Bridge(), "HiveDomainNative");
        view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Always returns true, so the WebView itself never navigates. Subframe requests
                // are dropped, and main-frame https links with a host and no user info are handed
                // to another app via ACTION_VIEW; failures, such as no matching app, are ignored.
                if (!request.isForMainFrame()) return true;
                String target = request.getUrl().toString();
                if (target.startsWith("https://")) try {
                    Uri parsed = Uri.parse(target);
                    if (parsed.getHost() != null && parsed.getUserInfo() == null)
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, parsed));
                } catch (Exception ignored) {}
                return true;
            }
        });
        // Any locale other than en or pl becomes nl, giving a fragment such as #website:pl.
        String normalizedLocale = locale.equals("en") || locale.equals("pl") ? locale : "nl";
        view.loadUrl("file:///android_asset/domain-workspace.html#" + domain + ":" + normalizedLocale);
    }

    /**
     * pauseTimers affects every WebView in the process, not only this one.
     */
    public void pause() { if (view != null) { view.onPause(); view.pauseTimers(); } }
    public void resume() { if (view != null) { view.resumeTimers(); view.onResume(); } }
    public void close() {
        // Set first so that bridge callbacks already queued see it and do nothing.
        closed = true;
        if (view != null) {
            view.removeJavascriptInterface("HiveDomainNative");
            view.stopLoading();
            view.destroy();
            view = null;
        }
    }

    public WebView view() { return view; }

    public final class Bridge {
        @JavascriptInterface
        public void settings() { handler.post(() -> { if (!closed) settings.run(); }); }

        @JavascriptInterface
        public void request(String id, String payload) {
            // Ids that are not one to twelve digits, and payloads over 380,000 characters, are
            // dropped without any reply.
            if (closed || id == null || !id.matches("[0-9]{1,12}") || payload == null
                    || payload.length() > 380_000) return;
            executor.execute(() -> {
                JSONObject message = new JSONObject();
                try {
                    JSONObject request = new JSONObject(payload);
                    // A payload for another domain, or an action outside the six listed, throws,
                    // and the catch turns it into an error reply.
                    if (!domain.equals(request.optString("domain"))) throw new SecurityException("wrong domain");
                    if (!Arrays.asList("manage", "operation", "chat", "read", "stop", "approve")
                            .contains(request.optString("action"))) throw new SecurityException("invalid action");
                    message.put("ok", true).put("value", transport.request(request));
                } catch (Exception e) {
                    try {
                        message.put("ok", false).put("error", e.getMessage() == null
                                ? "Beheer niet bereikbaar" : e.getMessage());
                    } catch (Exception ignored) {}
                }
                // The reply object is passed as a quoted JSON string, so the page receives text,
                // and the id arrives as a string.
                String script = "window.HiveDomainReceive("
                        + JSONObject.quote(id) + "," + JSONObject.quote(message.toString()) + ")";
                handler.post(() -> {
                    // view is checked again because close may have run between posting and
                    // execution.
                    if (!closed && view != null) view.evaluateJavascript(script, null);
                });
            });
        }
    }
}
