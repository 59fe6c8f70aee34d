/*
 * Hosts a WebView that shows the hub page from the app's assets and bridges its requests to a
 * native Transport. The page has no network, file or DOM storage access, link taps never load
 * inside the view, and theme, language and section are checked against allow-lists before they go
 * into the URL fragment. The page calls HiveHubNative.request with a numeric id and a JSON
 * payload, the Transport runs on the executor, and the result is posted back through the handler
 * to window.HiveHubReceive. After close, requests are ignored and late replies are dropped.
 */
package eu.galvivo.creator.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

public final class HubWorkspace {
    public interface Transport { Object request(JSONObject payload) throws Exception; }
    private final ExecutorService executor;
    private final Handler handler;
    private final Transport transport;
    private WebView view;
    /**
     * Volatile because it is read on the JavaScript bridge thread and the executor thread, and
     * written by close.
     */
    private volatile boolean closed;

    public HubWorkspace(Activity activity, ExecutorService executor, Handler handler, String theme, String language,
            String section, Transport transport) {
        this.executor = executor;
        this.handler = handler;
        this.transport = transport;
        view = new WebView(activity);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        view.setBackgroundColor(Color.parseColor(MobileTheme.select(theme).bg));
        view.addJavascriptInterface(new Bridge(), "HiveHubNative");
        view.setWebViewClient(new WebViewClient() {
            // Always returns true, so the WebView itself never navigates; only main-frame https
            // links with a host and no user info are handed to another app, and a missing handler
            // is ignored.
            @Override public boolean shouldOverrideUrlLoading(WebView host, WebResourceRequest request) {
                Uri target = request.getUrl();
                if (request.isForMainFrame() && "https".equals(target.getScheme()) && target.getHost() != null &&
                        target.getUserInfo() == null) {
                    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, target)); }
                    catch (Exception ignored) {}
                }
                return true;
            }
        });
        // Values outside each list fall back to a default, so dark, en and books give the fragment
        // #dark:en:books, while an unknown theme becomes hive.
        String safeTheme = Arrays.asList("hive", "dark", "wargames", "wopr1983", "minecraft", "website").contains(theme)
                ? theme
                : "hive";
        String safeLanguage = Arrays.asList("nl", "en", "pl").contains(language) ? language : "nl";
        String safeSection = Arrays.asList("plugins", "books", "learning", "tools").contains(section)
                ? section
                : "plugins";
        view.loadUrl("file:///android_asset/hub/index.html#" + safeTheme + ":" + safeLanguage + ":" + safeSection);
    }

    public WebView view() { return view; }

    public void pause() { if (view != null) { view.onPause(); view.pauseTimers(); } }
    public void resume() { if (view != null) { view.resumeTimers(); view.onResume(); } }
    public void close() {
        closed = true;
        if (view != null) {
            // The interface is removed before destroy so the page cannot reach the bridge during
            // teardown.
            view.removeJavascriptInterface("HiveHubNative");
            view.stopLoading();
            view.destroy();
            view = null;
        }
    }

    public final class Bridge {
        @JavascriptInterface public void request(String id, String payload) {
            // Bad ids or payloads over 23,000 characters are dropped silently, so the page gets no
            // reply for that id.
            if (closed || id == null || !id.matches("[0-9]{1,12}") || payload == null || payload.length() > 23000) return;
            executor.execute(() -> {
                JSONObject response = new JSONObject();
                try {
                    JSONObject request = new JSONObject(payload);
                    // The request may have at most two keys and needs a section from the list;
                    // anything else fails with invalid_hub_request.
                    if (request.length() > 2 || !request.has("section") || !Arrays.asList("plugins", "books", "learning",
                            "tools", "invoke", "invocation").contains(request.getString("section"))) {
                        throw new SecurityException("invalid_hub_request");
                    }
                    response.put("ok", true).put("value", transport.request(request));
                } catch (Exception exception) {
                    try {
                        // A null exception message becomes a generic Dutch text, so the page
                        // always gets an error string.
                        response.put("ok", false).put("error",
                                exception.getMessage() == null ? "Hive tijdelijk niet bereikbaar" : exception.getMessage());
                    } catch (Exception ignored) {}
                }
                // Both the id and the whole response are quoted as JavaScript strings, so the page
                // receives the response as JSON text to parse, not as a script.
                String script = "window.HiveHubReceive(" + JSONObject.quote(id) + "," +
                        JSONObject.quote(response.toString()) + ")";
                handler.post(() -> {
                    // Checked again on the handler thread because close may have run while the
                    // Transport was working.
                    if (!closed && view != null) view.evaluateJavascript(script, null);
                });
            });
        }
    }
}
