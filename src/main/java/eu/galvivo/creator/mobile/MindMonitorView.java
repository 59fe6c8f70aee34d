/*
 * Shows monitor panels in a WebView by building one HTML page from bundled CSS and JS assets, then
 * feeding it JSON snapshots read from a Source. After the first page load, a poll runnable on the
 * main looper calls refresh every 3 seconds. refresh reads the source on a single background
 * thread and posts the result back to the main thread, where it goes to the page's
 * HiveMonitors.update or unavailable function. The page signals back by navigating to hive.local
 * paths, which the client turns into refresh, close or fullscreen callbacks while cancelling the
 * navigation. Polling pauses while the window is hidden and stops for good once close runs, which
 * detaching also triggers.
 */
package eu.galvivo.creator.mobile;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MindMonitorView extends LinearLayout {
    /**
     * Called on the worker thread; any exception it throws makes the page show its unavailable
     * state.
     */
    public interface Source {
        JSONObject read() throws Exception;
    }

    /**
     * Receives "mind" or "learning", the last segment of the fullscreen request path.
     */
    public interface Fullscreen {
        void open(String panel);
    }

    private final WebView web;
    private final Source source;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * closed is final once set, loaded is set once by the first finished page, and busy keeps at
     * most one read in flight so a slow source never queues reads; all three change only on the
     * main thread.
     */
    private boolean closed = false;
    private boolean loaded = false;
    private boolean busy = false;
    /**
     * Reschedules itself after every run until closed, so the 3-second chain keeps going even when
     * refresh skips because a read is still busy or the view is hidden.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (!closed) handler.postDelayed(this, 3000L);
        }
    };

    /**
     * When initial is non-empty, only the panel whose data-monitor equals it stays visible,
     * enlarged, and its header button runs close; close may be null.
     */
    public MindMonitorView(Context c, MobileTheme theme, String language, Source source, Fullscreen fullscreen, String initial, Runnable close) {
        super(c);
        this.source = source;
        setOrientation(VERTICAL);
        web = new WebView(c);
        web.setBackgroundColor(Color.parseColor(theme.bg));
        // JavaScript is needed for the inlined scripts, while file, content and DOM storage access
        // are switched off because the page uses none of them.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setDomStorageEnabled(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.getSettings().setSupportMultipleWindows(false);
        addView(web, new LayoutParams(-1, -1));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished may fire more than once, and the loaded guard keeps the poll
                // chain from being started twice.
                if (closed || loaded) return;
                loaded = true;
                handler.post(poll);
            }

            // Every resource is inlined into the page, so all outgoing requests are answered empty.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Only URLs on the hive.local origin count as commands, and the final true cancels
                // every navigation, so the page never leaves its generated HTML.
                if ("https".equals(uri.getScheme()) && "hive.local".equals(uri.getHost())) {
                    String path = uri.getPath();
                    if ("/refresh".equals(path)) refresh();
                    else if ("/close".equals(path) && close != null) close.run();
                    else if ("/fullscreen/mind".equals(path) || "/fullscreen/learning".equals(path))
                        fullscreen.open(path.substring(path.lastIndexOf('/') + 1));
                }
                return true;
            }
        });
        try {
            String css = asset(c, "mind-monitors.css");
            String js = asset(c, "mind-monitor-model.js") + "\n" + asset(c, "mind-monitors.js");
            // JSONObject.quote turns language into an escaped JS string literal; the refresh and
            // fullscreen callbacks navigate to hive.local so shouldOverrideUrlLoading receives
            // them.
            String mount = "HiveMonitors.mount(document.getElementById('monitors'),{language:" + JSONObject.quote(language)
                + ",refresh:()=>location.href='https://hive.local/refresh',fullscreen:kind=>location.href='https://hive.local/fullscreen/'+kind});";
            // Hides every panel except the one named by initial, which gets the full-width class
            // and a header button that navigates to the close command.
            if (!initial.isEmpty()) mount += "for(const c of document.querySelectorAll('[data-monitor]')){if(c.dataset.monitor!=="
                + JSONObject.quote(initial) + ")c.hidden=true;else{c.classList.add('native-monitor-full');c.querySelector('header button').onclick=()=>location.href='https://hive.local/close';}}";
            // Theme colours are injected both as the body background and as CSS custom properties
            // for the scripts' styles; terminal themes switch the font to monospace.
            String html = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><style>"
                + css + "body{margin:0;padding:6px;background:" + theme.bg + ";--monitor-bg:" + theme.bg + ";--monitor-panel:" + theme.panel
                + ";--monitor-ink:" + theme.ink + ";--monitor-accent:" + theme.accent + ";font-family:" + (theme.terminal ? "monospace" : "sans-serif")
                + "}#monitors{display:grid;grid-template-columns:1fr 1fr;gap:8px}.mind-monitor{padding:7px;font-size:11px}.mind-monitor canvas{height:126px}.mind-monitor strong{font-size:11px}.monitor-hint{display:none}.mind-monitor[hidden]{display:none}.native-monitor-full{grid-column:1/-1;min-height:93vh}.native-monitor-full canvas{height:60vh}</style></head><body><main id='monitors'></main><script>"
                + js + "\n" + mount + "</script></body></html>";
            // Using hive.local as the base URL puts the page on the same origin as its command
            // URLs.
            web.loadDataWithBaseURL("https://hive.local/", html, "text/html", "utf-8", null);
        } catch (Exception e) {
            web.loadData("Monitor assets unavailable", "text/plain", "utf-8");
        }
    }

    /**
     * Reads the whole asset in 8 KiB chunks and decodes it as UTF-8; try-with-resources closes
     * both streams even when a read throws.
     */
    private static String asset(Context c, String name) throws IOException {
        try (InputStream in = c.getAssets().open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private void refresh() {
        // Page-triggered refreshes pass through the same guard as the poll, so they are dropped
        // while closed, before the first load, during a pending read or while hidden.
        if (closed || !loaded || busy || getWindowVisibility() != VISIBLE) return;
        busy = true;
        worker.execute(() -> {
            String payload;
            // A thrown exception, including a null result whose toString fails, leaves payload
            // null.
            try { payload = source.read().toString(); } catch (Exception e) { payload = null; }
            String result = payload;
            handler.post(() -> {
                // busy is cleared before the closed check; once closed the WebView has been
                // destroyed, so it must not be scripted.
                busy = false;
                if (closed) return;
                // The JSON text is spliced in directly as a JavaScript object literal argument.
                web.evaluateJavascript(result == null ? "HiveMonitors.unavailable()" : "HiveMonitors.update(" + result + ")", null);
            });
        });
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // web is a final field, but this guard returns early if the callback runs before the
        // constructor has assigned it.
        if (web == null) return;
        if (visibility != VISIBLE) {
            web.onPause();
            handler.removeCallbacks(poll);
        } else {
            web.onResume();
            if (loaded && !closed) {
                // Removing the pending poll before posting keeps repeated visibility changes from
                // starting a second chain.
                handler.removeCallbacks(poll);
                handler.post(poll);
            }
        }
    }

    /**
     * Runs only once: it drops every pending poll and result callback, interrupts the worker and
     * destroys the WebView, so the instance cannot be reused.
     */
    public void close() {
        if (closed) return;
        closed = true;
        handler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        web.stopLoading();
        web.destroy();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching closes the view permanently; attaching the same instance again does not
        // restart polling.
        close();
        super.onDetachedFromWindow();
    }
}
