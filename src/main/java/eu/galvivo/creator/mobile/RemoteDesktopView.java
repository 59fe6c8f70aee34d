/*
 * Shows a bundled HTML page in a WebView and relays its remote-desktop requests to the native
 * Requester on one worker thread. Once that page loads, the constructor passes the node, name,
 * colours and terminal flag to window.startHiveRemote. The page calls Bridge.send with a request
 * id and JSON. The worker checks the action, sets nodeId, calls the Requester and replies through
 * window.hiveRemoteReply on the UI thread. session holds the id from the latest open. close marks
 * the view closed, queues a final close for that session and destroys the WebView.
 */
package eu.galvivo.creator.mobile;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Remote-desktopweergave in een afgeschermde WebView; verzoeken lopen via de Requester. */
public final class RemoteDesktopView extends FrameLayout {
    /**
     * Called only on the worker thread and may block; any exception goes back to the page as an
     * error reply.
     */
    public interface Requester { JSONObject request(JSONObject payload) throws Exception; }
    private final Requester requester;
    private final String nodeId;
    private final String name;
    private final WebView web;
    /**
     * A single thread runs requests in arrival order, so an open completes before a later frame,
     * input or close is sent.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the JavaScript bridge thread, the worker and the UI thread all read it.
     */
    private volatile boolean closed = false;
    /**
     * Empty means no open remote session; the worker writes it on open and close replies, and
     * closeNative clears it.
     */
    private volatile String session = "";

    public RemoteDesktopView(Context context, String nodeId, String name, Requester requester,
        String background, String ink, String accent, boolean terminal) {
        super(context);
        this.nodeId = nodeId;
        this.name = name;
        this.requester = requester;
        web = new WebView(context);
        // -1 is MATCH_PARENT for width and height.
        addView(web, new LayoutParams(-1, -1));
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        // With network loads blocked, the page can reach the remote only through the bridge.
        web.getSettings().setBlockNetworkLoads(true);
        web.getSettings().setDomStorageEnabled(false);
        web.addJavascriptInterface(new Bridge(), "HiveRemoteTransport");
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels every navigation away from the loaded page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Ignores other URLs and a page that finishes after close.
                if (closed || !url.equals("file:///android_asset/remote-desktop.html")) return;
                try {
                    JSONObject config = new JSONObject()
                        .put("nodeId", RemoteDesktopView.this.nodeId).put("name", RemoteDesktopView.this.name)
                        .put("background", background).put("ink", ink).put("accent", accent)
                        .put("terminal", terminal);
                    // The config is inserted as a JSON literal, so the page receives it as a
                    // JavaScript object; if building it throws, the view closes.
                    web.evaluateJavascript("window.startHiveRemote(" + config.toString() + ")", null);
                } catch (Exception ignored) { close(); }
            }
        });
        web.loadUrl("file:///android_asset/remote-desktop.html");
    }

    /**
     * Clears session before sending, so a second call finds it empty and sends no second close. It
     * blocks on the Requester and runs on the worker.
     */
    private void closeNative() {
        String current = session; session = "";
        if (!current.isEmpty()) try {
            requester.request(new JSONObject().put("nodeId", nodeId).put("action", "close")
                .put("sessionId", current));
        } catch (Exception ignored) {}
    }

    public void close() {
        if (closed) return;
        closed = true;
        // Queued behind pending requests, so the final close goes out after them; shutdown still
        // lets queued tasks finish.
        try { worker.execute(this::closeNative); } catch (Exception ignored) {}
        worker.shutdown();
        web.removeJavascriptInterface("HiveRemoteTransport");
        web.stopLoading();
        web.destroy();
    }

    private final class Bridge {
        @JavascriptInterface
        public void send(String requestId, String jsonPayload) {
            // Ids longer than 80 characters or payloads over 45000 characters are dropped without
            // any reply.
            if (closed || requestId == null || requestId.length() > 80
                || jsonPayload == null || jsonPayload.length() > 45000) return;
            worker.execute(() -> {
                JSONObject response = new JSONObject();
                try {
                    JSONObject payload = new JSONObject(jsonPayload);
                    String action = payload.optString("action");
                    if (!Arrays.asList("open", "frame", "input", "close").contains(action))
                        throw new Exception("Ongeldige bediening");
                    // Always overwritten, so any nodeId the page puts in the payload is replaced
                    // by this view's node.
                    payload.put("nodeId", nodeId);
                    JSONObject result = requester.request(payload);
                    // An open result without sessionId leaves session empty, so close then sends
                    // nothing.
                    if (action.equals("open")) session = result.optString("sessionId", "");
                    if (action.equals("close")) session = "";
                    response.put("ok", true).put("result", result);
                } catch (Exception error) {
                    try { response.put("ok", false).put("error", error.getMessage()); }
                    catch (Exception ignored) {}
                }
                // If the view closed while the request ran, the reply is dropped and a session
                // that was just opened is closed.
                if (closed) { closeNative(); return; }
                String callback = "window.hiveRemoteReply(" + JSONObject.quote(requestId) + "," + response.toString() + ")";
                // Posted to the UI thread for evaluateJavascript; closed is checked again because
                // close may run before the post executes.
                web.post(() -> { if (!closed) web.evaluateJavascript(callback, null); });
            });
        }
    }
}
