/*
 * Hosts one WebView for the chat site inside a native shell, and handles what the page needs from
 * the platform: navigation, file picking and camera capture, camera and microphone grants,
 * downloads, the shared theme, and update checks. Each main-frame load increments pageEpoch. Most
 * asynchronous callbacks capture that value and drop their result if the page has changed since;
 * appearanceRevision does the same for theme reads. Requests that come back through
 * onActivityResult or onRequestPermissionsResult keep their pending state in fields (files,
 * cameraFile, mediaPermission, downloadFile), so at most one of each is open at a time. Background
 * work runs on two single-thread executors and posts results to the main-looper handler, where the
 * destroyed flag turns late posts into no-ops.
 */
package eu.galvivo.creator.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult tell apart. Camera
     * capture also returns under PICK, so its result takes the same path as the document picker.
     */
    private static final int PICK = 3201;
    private static final int SAVE = 3202;
    private static final int CAMERA = 3203;
    private static final int WEB_PERMISSION = 3204;
    private static final int INSTALL = 3205;

    private FrameLayout root;
    private FrameLayout webHolder;
    private WebView web;
    private AppShell appShell;
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;
    /**
     * The page's pending file-chooser callback. cancelFiles or onActivityResult answers it once
     * and then clears it, so the page is never left waiting.
     */
    private ValueCallback<Uri[]> files;
    /**
     * Session lookups run here; onDestroy calls shutdownNow, which drops queued lookups and
     * interrupts a running one.
     */
    private final ExecutorService sessions = Executors.newSingleThreadExecutor();
    /**
     * Downloads, saves and automatic update checks share this single thread, so they run one after
     * another; onDestroy calls shutdown, which lets queued work finish.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Incremented in onPageStarted. Async work captures it first and compares afterwards, so
     * results meant for an earlier page are ignored.
     */
    private int pageEpoch;
    private boolean destroyed;
    private Uri cameraUri;
    private File cameraFile;
    private PermissionRequest mediaPermission;
    private String[] mediaResources;
    /**
     * Temporary file holding a finished or in-progress download until the save target is chosen;
     * while it is set, or while fetchingDownload is true, download refuses to start another.
     */
    private File downloadFile;
    private String downloadName;
    private String downloadMime;
    private WebMessagePort[] downloadPorts;
    private OutputStream blobOutput;
    private int blobSize;
    private boolean fetchingDownload;
    private boolean checking;
    private View offlineView;
    private boolean mainFrameFailed;
    private boolean appearanceInitialized;
    private boolean appearanceActive;
    /**
     * Incremented by applyAppearance and onPause; a theme read started before the increment sees a
     * different value and discards its result.
     */
    private long appearanceRevision;
    // Periodically reads the theme stored by the website and mirrors changes into the app.
    private final Runnable appearanceSync = new Runnable() {
        @Override
        public void run() {
            if (destroyed || !appearanceActive) return;
            if (appearanceInitialized && web != null && WebChatPolicy.trusted(web.getUrl())) {
                final int epoch = pageEpoch;
                final long revision = appearanceRevision;
                // The expression returns null until the document has fully loaded, so a
                // half-loaded page is never read.
                web.evaluateJavascript("document.readyState==='complete'?(localStorage.getItem('hive_theme')||document.documentElement.dataset.hiveTheme):null", value -> {
                    if (destroyed || !appearanceActive || epoch != pageEpoch || revision != appearanceRevision) return;
                    try {
                        // evaluateJavascript delivers its result as JSON text; wrapping it in
                        // brackets lets JSONArray parse it, e.g. "\"dark\"" becomes dark. Any
                        // other value, or a parse failure, leaves the app theme unchanged.
                        String raw = new JSONArray("[" + value + "]").getString(0);
                        if (("light".equals(raw) || "dark".equals(raw)) && !raw.equals(AppTheme.get(MainActivity.this))) applyAppearance(raw, false);
                    } catch (Exception ignored) { }
                });
            }
            // Reschedules itself every 1.5 s even when the page is untrusted or not yet
            // initialized; the loop stops only when paused (onPause removes it) or destroyed.
            main.postDelayed(this, 1500);
        }
    };
    /**
     * Started from onCreate, it checks for updates in the background once a minute, but only while
     * the window has focus; the loop ends once destroyed is set.
     */
    private final Runnable automatic = new Runnable() {
        @Override
        public void run() {
            if (!destroyed) {
                if (hasWindowFocus()) checkUpdate(false);
                main.postDelayed(this, 60_000);
            }
        }
    };

    /**
     * Builds a self-invoking script that stores the mode in localStorage, sets the root element's
     * dataset and color-scheme, and fires hive-theme-change. The mode is placed between single
     * quotes as given; callers pass the result of AppTheme.get or AppTheme.normalize. The
     * try/catch keeps the other steps running when storage access throws.
     */
    private String appearanceScript(String mode) {
        String escaped = "'" + mode + "'";
        return "(()=>{try{localStorage.setItem('hive_theme'," + escaped + ");}catch(e){}" +
                "document.documentElement.dataset.hiveTheme=" + escaped + ";" +
                "document.documentElement.style.colorScheme=" + escaped + ";" +
                "window.dispatchEvent(new CustomEvent('hive-theme-change',{detail:" + escaped + "}));})()";
    }

    /**
     * Pushes the app's saved theme into a trusted page. appearanceSync reads the site theme only
     * after this has completed, so the app's choice is written before anything is read back. If
     * the page changes, or another theme is applied, before the callback runs, the flag stays
     * false and the next onPageFinished tries again.
     */
    private void initializeAppearance() {
        if (appearanceInitialized || destroyed || web == null || !WebChatPolicy.trusted(web.getUrl())) return;
        final int epoch = pageEpoch;
        final long revision = appearanceRevision;
        web.evaluateJavascript(appearanceScript(AppTheme.get(this)), ignored -> {
            if (!destroyed && epoch == pageEpoch && revision == appearanceRevision) {
                appearanceInitialized = true;
            }
        });
    }

    /**
     * Applies a theme everywhere. It normalizes the mode and bumps the revision so pending
     * appearanceSync reads are discarded, then saves the mode, updates the shell, backgrounds and
     * window, and recreates the offline view. syncWebsite is false when the change came from the
     * page itself (appearanceSync), so nothing is written back. The cookie's Max-Age of 31536000 s
     * is 365 days.
     */
    private void applyAppearance(String mode, boolean syncWebsite) {
        mode = AppTheme.normalize(mode);
        appearanceRevision++;
        AppTheme.save(this, mode);
        if (appShell != null) appShell.theme(mode);
        root.setBackgroundColor(AppShell.CANVAS);
        web.setBackgroundColor(AppShell.CANVAS);
        AppTheme.window(this);
        if (webHolder != null && offlineView != null) refreshOfflineView();
        if (syncWebsite) {
            CookieManager.getInstance().setCookie("https://webchat.example", "hive_theme=" + mode + "; Path=/; Max-Age=31536000; Secure; SameSite=Lax");
            if (WebChatPolicy.trusted(web.getUrl())) web.evaluateJavascript(appearanceScript(mode), null);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle state) {
        // The theme style is set before super.onCreate so it applies when the window is created.
        setTheme(AppTheme.style(this));
        super.onCreate(state);
        AppTheme.palette(this);
        // On API 30+ the content draws behind the system bars; the insets listener below adds the
        // padding.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) scheduler.cancel(ResearchNotifications.JOB);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).deleteNotificationChannel("hive-research");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        root = new FrameLayout(this);
        root.setBackgroundColor(AppShell.CANVAS);
        setContentView(root);
        if (Build.VERSION.SDK_INT >= 30) {
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                // Insets for the system bars and display cutout together.
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                // Bottom padding is the larger of the bar inset and the keyboard inset. For
                // example, a 48 px navigation bar with an 800 px keyboard gives 800, so the page
                // shrinks above the keyboard instead of being covered by it.
                v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
                if (appShell != null) appShell.keyboard(insets.isVisible(WindowInsets.Type.ime()));
                return insets;
            });
        }

        web = new WebView(this);
        web.setId(View.generateViewId());
        web.setBackgroundColor(AppShell.CANVAS);
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are on for the site. File and content access are off, and
        // mixed content is refused.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Multiple-window support makes WebView call onCreateWindow. Scripts can't open windows on
        // their own, and onCreateWindow refuses any popup that was not opened by a user gesture.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSafeBrowsingEnabled(true);
        // Appends the app name and version to the default user agent, which the server receives
        // with every request.
        settings.setUserAgentString(settings.getUserAgentString() + " HiveChatAndroid/" + AppUpdates.version(this));
        CookieManager.getInstance().setAcceptCookie(true);
        // The theme cookie is set before the first load, so the first request already carries it.
        CookieManager.getInstance().setCookie("https://webchat.example", "hive_theme=" + AppTheme.get(this) + "; Path=/; Max-Age=31536000; Secure; SameSite=Lax");
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // navigate returns true to stop WebView from loading the URL and false to let it
                // proceed.
                return navigate(request.getUrl().toString(), request.isForMainFrame());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A new epoch starts here, so session, error and theme callbacks from the previous
                // page are dropped. The shell falls back to guest with no disabled applications
                // until refreshSession answers.
                pageEpoch++;
                mainFrameFailed = false;
                if (appShell != null) {
                    appShell.session("guest", Collections.emptySet());
                    appShell.page(url);
                }
                // A blob download still being streamed belongs to the old page, so its ports and
                // stream are closed and its file is deleted. A finished download waiting in the
                // save dialog has blobOutput null, so its downloadFile is kept.
                boolean hadBlob = blobOutput != null;
                closeBlob();
                if (hadBlob && downloadFile != null) {
                    downloadFile.delete();
                    downloadFile = null;
                }
                // Pending chooser and media requests from the old page are answered with null or
                // deny.
                cancelFiles();
                cancelMedia();
                // An untrusted main-frame page is stopped and the offline view is shown instead.
                if (!WebChatPolicy.trusted(url)) {
                    view.stopLoading();
                    showError();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Writes cookies to storage.
                CookieManager.getInstance().flush();
                // mainFrameFailed is set by the error callbacks; it keeps the offline view visible
                // when an error page finishes loading.
                if (WebChatPolicy.trusted(url) && !mainFrameFailed) {
                    hideOffline();
                    initializeAppearance();
                    refreshSession();
                    // Reads the page's html lang as JSON text. If the shell's language actually
                    // changes (compared after appShell.language has taken the value), the offline
                    // view is rebuilt in the new language.
                    view.evaluateJavascript("document.documentElement.lang", value -> {
                        try {
                            Object language = new JSONArray("[" + value + "]").get(0);
                            if (language instanceof String && appShell != null) {
                                String before = appShell.language();
                                appShell.language((String) language);
                                if (!before.equals(appShell.language())) refreshOfflineView();
                            }
                        } catch (Exception ignored) { }
                    });
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Keeps the shell's page and session in step with every history entry, including
                // ones that do not start a new page load.
                if (appShell != null && WebChatPolicy.trusted(url)) {
                    appShell.page(url);
                    refreshSession();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only failures of the main document show the offline view; failed subresources
                // are ignored.
                if (request.isForMainFrame()) {
                    mainFrameFailed = true;
                    showError();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Any status of 400 or above on the main document, e.g. 404 or 503, counts as a
                // failure.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                    mainFrameFailed = true;
                    showError();
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // An untrusted page gets null at once; returning true tells WebView the app has
                // taken over the callback.
                if (!WebChatPolicy.trusted(view.getUrl())) {
                    callback.onReceiveValue(null);
                    return true;
                }
                // Any earlier chooser is answered with null before it is replaced.
                cancelFiles();
                files = callback;
                String[] mimeTypeArray = params.getAcceptTypes();
                String mimes = String.join(",", mimeTypeArray).toLowerCase(Locale.ROOT);
                if (params.isCaptureEnabled() && (mimes.contains("image") || mimes.contains("video"))) {
                    capture(mimes.contains("video"));
                    return true;
                }
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                ArrayList<String> types = new ArrayList<>();
                for (String accepted : mimeTypeArray) {
                    for (String mime : accepted.split(",")) {
                        if (mime.contains("/") && mime.length() < 100) types.add(mime.trim());
                    }
                }
                if (!types.isEmpty()) picker.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
                picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(picker, PICK);
                } catch (ActivityNotFoundException error) {
                    cancelFiles();
                    notice("Geen bestandskiezer beschikbaar.");
                }
                return true;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Handled through the main-looper handler, the thread where mediaPermission and
                // the other fields are used.
                main.post(() -> requestMedia(request));
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Only the request currently pending is cleared; a cancel for any other request is
                // ignored.
                if (mediaPermission == request) cancelMedia();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning false gives the dialog back to WebView's default handling. A dismissed
                // dialog calls cancel so the script resumes.
                if (!WebChatPolicy.trusted(url)) return false;
                dialog(message).setPositiveButton("OK", (d, w) -> result.confirm())
                        .setOnCancelListener(d -> result.cancel()).show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if (!WebChatPolicy.trusted(url)) return false;
                dialog(message).setPositiveButton("OK", (d, w) -> result.confirm())
                        .setNegativeButton("Annuleren", (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel()).show();
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message result) {
                // Popups opened without a user gesture are refused.
                if (!user) return false;
                // Popups only capture the target URL, which is then opened in the main view.
                WebView temporary = new WebView(MainActivity.this);
                temporary.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView transient_, WebResourceRequest request) {
                        String target = request.getUrl().toString();
                        // If navigate handled the URL (external link or updates page), nothing
                        // more happens. A trusted URL it passed on is loaded in the main view, and
                        // anything else is dropped. The temporary view is destroyed after its
                        // first navigation.
                        if (!navigate(target, true) && WebChatPolicy.trusted(target)) web.loadUrl(target);
                        transient_.destroy();
                        return true;
                    }
                });
                ((WebView.WebViewTransport) result.obj).setWebView(temporary);
                // Hands the temporary view to WebView, which then starts the popup's navigation in
                // it.
                result.sendToTarget();
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is showing is refused at once.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customCallback = callback;
                web.setVisibility(View.GONE);
                // -1 is MATCH_PARENT for both width and height.
                root.addView(view, new FrameLayout.LayoutParams(-1, -1));
            }

            @Override
            public void onHideCustomView() {
                hideVideo();
            }
        });
        // guessFileName combines the URL, the Content-Disposition header and the mime type;
        // download then passes the name through WebChatPolicy.filename.
        web.setDownloadListener((url, agent, disposition, mime, length) ->
                download(url, URLUtil.guessFileName(url, disposition, mime), mime));

        webHolder = new FrameLayout(this);
        webHolder.addView(web, new FrameLayout.LayoutParams(-1, -1));
        // The offline view is created hidden now, so showError has a view to show from the first
        // load on.
        refreshOfflineView();

        // The shell wraps webHolder, and these Actions are what its controls call back into.
        appShell = new AppShell(this, webHolder, new AppShell.Actions() {
            @Override public void open(String path) {
                if ("nexusworld".equals(path)) {
                    startActivity(new Intent(MainActivity.this, NexusWorldActivity.class)
                            .putExtra("language", appShell.language()));
                } else openAppPath(path);
            }
            @Override public void update() { checkUpdate(true); }
            @Override public void menu() {
                refreshSession();
                appShell.showMenu();
            }
            @Override public void theme(String mode) { applyAppearance(mode, true); }
            @Override public void automatic(boolean enabled) {
                // The preference is written first because AppUpdates.schedule and
                // AppUpdates.enabled read it.
                getSharedPreferences("hive-mobile", MODE_PRIVATE).edit().putBoolean("automaticUpdates", enabled).apply();
                AppUpdates.schedule(MainActivity.this);
            }
        });
        appShell.automatic(AppUpdates.enabled(this));
        root.addView(appShell.view(), new FrameLayout.LayoutParams(-1, -1));
        AppTheme.window(this);

        // On API 33+ back goes through the dispatcher; older versions reach back() through
        // onKeyUp.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        // restoreState returns null when nothing could be restored; in that case the workspace
        // page is loaded fresh.
        if (state == null || web.restoreState(state) == null) {
            web.loadUrl("https://webchat.example/werkruimte");
        }
        // The menu opens on a fresh start, and after a restore unless it was saved as closed; a
        // missing key counts as open.
        if (state == null || state.getBoolean("nexusCenterOpen", true)) appShell.showMenu();
        AppUpdates.schedule(this);
        // The first background check runs after 1.5 s; automatic then repeats every 60 s.
        main.postDelayed(automatic, 1500);
        // An openUpdates extra opens the update screen shortly after start.
        if (getIntent().getBooleanExtra("openUpdates", false)) main.postDelayed(() -> checkUpdate(true), 800);
        // A route from the intent is loaded after the start URL, so its load follows the workspace
        // load.
        openRoute(getIntent());
    }

    /**
     * refreshOfflineView runs in onCreate before appShell exists; until then the language comes
     * from the device locale through AppNavigation.language.
     */
    private String currentLang() {
        return appShell == null
                ? AppNavigation.language(Locale.getDefault().getLanguage())
                : appShell.language();
    }

    /**
     * Rebuilds the offline view and keeps its visibility. Its three actions retry the workspace
     * page, open NexusWorldActivity, and open UpdatesActivity, each in the current language.
     */
    private void refreshOfflineView() {
        if (webHolder == null) return;
        boolean shown = offlineView != null && offlineView.getVisibility() == View.VISIBLE;
        if (offlineView != null) webHolder.removeView(offlineView);
        offlineView = OfflineConnectionView.create(
                this,
                currentLang(),
                () -> {
                    web.stopLoading();
                    web.loadUrl("https://webchat.example/werkruimte");
                },
                () -> startActivity(new Intent(this, NexusWorldActivity.class)
                        .putExtra("language", currentLang())),
                () -> startActivity(new Intent(this, UpdatesActivity.class)
                        .putExtra("language", currentLang())));
        webHolder.addView(offlineView, new FrameLayout.LayoutParams(-1, -1));
        offlineView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void hideOffline() {
        if (offlineView != null) offlineView.setVisibility(View.GONE);
        if (web != null) web.setVisibility(View.VISIBLE);
    }

    /** The site route NexusNativeActivity asks for ("openRoute"); only a path on the site loads. */
    private void openRoute(Intent intent) {
        String route = intent.getStringExtra("openRoute");
        // The route must start with a slash, and the full URL built from the site origin and the
        // route must pass WebChatPolicy.trusted.
        if (route != null && route.startsWith("/") && WebChatPolicy.trusted("https://webchat.example" + route)) openAppPath(route);
    }

    private void openAppPath(String path) {
        if (path == null) return;
        // When the workspace is already open, a collapsed chat-expand button is clicked instead of
        // reloading, so the page keeps its state.
        if (path.equals("/werkruimte") && web.getUrl() != null && Uri.parse(web.getUrl()).getPath().equals(path)) {
            web.evaluateJavascript("(()=>{const b=document.querySelector('#chat-expand[aria-expanded=false]');if(b)b.click();})()", null);
            return;
        }
        // Fullscreen video is closed before navigating away.
        hideVideo();
        web.loadUrl("https://webchat.example" + path);
    }

    // Fetches the signed-in role and disabled applications for the current page.
    private void refreshSession() {
        final int epoch = pageEpoch;
        // Cookies are read on the main thread before the work moves to the sessions executor.
        final String cookies = CookieManager.getInstance().getCookie("https://webchat.example/api/auth/session");
        sessions.execute(() -> {
            String role = "guest";
            Set<String> disabled = new HashSet<>();
            try (InputStream stream = WebsiteTransport.open("https://webchat.example/api/auth/session", cookies);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                for (int count; (count = stream.read(buffer)) != -1;) {
                    // The body is limited to 12,000 bytes; a larger one throws, and the role stays
                    // guest.
                    if (out.size() + count > 12_000) throw new IOException("session too large");
                    out.write(buffer, 0, count);
                }
                JSONObject object = new JSONObject(out.toString("UTF-8"));
                String candidate = object.optString("role");
                // Only an authenticated operator or customer role is accepted; any other role, or
                // no role, stays guest.
                if (object.optBoolean("authenticated") && (candidate.equals("operator") || candidate.equals("customer"))) {
                    role = candidate;
                }
                JSONArray values = object.optJSONArray("disabledApplications");
                // At most the first 20 disabled names are taken.
                if (values != null) for (int i = 0; i < Math.min(20, values.length()); i++) disabled.add(values.optString(i));
            } catch (Exception ignored) { }
            // On any failure the guest role and an empty set are still posted, so the shell falls
            // back to guest.
            String finalRole = role;
            main.post(() -> {
                // Applied only if the page is still the same epoch and still trusted.
                if (!destroyed && epoch == pageEpoch && WebChatPolicy.trusted(web.getUrl())) {
                    appShell.session(finalRole, disabled);
                }
            });
        });
    }

    /**
     * Dialog text longer than 4000 characters is cut to the first 4000.
     */
    private AlertDialog.Builder dialog(String text) {
        return new AlertDialog.Builder(this, AppTheme.dialogStyle(this))
                .setTitle("Hive Chat").setMessage(text.length() > 4000 ? text.substring(0, 4000) : text);
    }

    private void notice(String message) {
        if (!destroyed) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void showError() {
        // The epoch is captured at call time, so an error from an earlier page is not shown over
        // the new one.
        final int epoch = pageEpoch;
        main.post(() -> {
            if (!destroyed && epoch == pageEpoch && offlineView != null) {
                web.setVisibility(View.GONE);
                offlineView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Returns true when the load is handled or blocked here. A trusted URL returns false and loads
     * normally, except the main-frame updates path, which opens the update screen instead. For an
     * untrusted URL, a main-frame link that WebChatPolicy.external accepts goes to an outside app;
     * every other untrusted URL is blocked without notice.
     */
    private boolean navigate(String target, boolean mainFrame) {
        if (WebChatPolicy.trusted(target)) {
            if (mainFrame && Uri.parse(target).getPath().equals("/installatie/chat/updates")) {
                checkUpdate(true);
                return true;
            }
            return false;
        }
        if (mainFrame && WebChatPolicy.external(target)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)).addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException error) {
                notice("Geen app beschikbaar om deze link te openen.");
            }
        }
        return true;
    }

    /**
     * Answers the chooser with null and deletes any capture file. When nothing is pending it only
     * resets the camera fields.
     */
    private void cancelFiles() {
        if (files != null) {
            files.onReceiveValue(null);
            files = null;
        }
        if (cameraFile != null) cameraFile.delete();
        cameraFile = null;
        cameraUri = null;
    }

    /**
     * Without camera permission, the requested kind is stored in preferences so
     * onRequestPermissionsResult can call capture again with it.
     */
    private void capture(boolean video) {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("captureVideo", video).apply();
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
            return;
        }
        File directory = CaptureProvider.directory(this);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            cancelFiles();
            return;
        }
        // A random UUID keeps each capture file name unique.
        cameraFile = new File(directory, (video ? "video-" : "photo-") + UUID.randomUUID() + (video ? ".mp4" : ".jpg"));
        try {
            // The empty file is created first so CaptureProvider can give it a uri; if the file is
            // still empty afterwards, nothing was captured.
            if (!cameraFile.createNewFile()) throw new IOException("capture");
            cameraUri = CaptureProvider.uri(this, cameraFile);
            Intent capture = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (video) {
                // Video is limited to 30 seconds, and quality 0 requests low quality.
                capture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            }
            // Putting the uri in ClipData makes the read and write grant flags apply to it.
            capture.setClipData(ClipData.newRawUri("Hive Chat", cameraUri));
            // Returns under PICK, so onActivityResult treats the captured file like a picked one.
            startActivityForResult(capture, PICK);
        } catch (Exception error) {
            cancelFiles();
            notice("Camera niet beschikbaar. Kies een bestaande foto of video.");
        }
    }

    private void cancelMedia() {
        if (mediaPermission != null) {
            mediaPermission.deny();
            mediaPermission = null;
        }
    }

    /**
     * Both the request's origin and the current page must pass WebChatPolicy.trusted. Only video
     * and audio capture are mapped to Android permissions, and other resources are left out, so a
     * request for video capture plus protected media, with camera already granted, grants video
     * capture alone.
     */
    private void requestMedia(PermissionRequest request) {
        cancelMedia();
        if (!WebChatPolicy.trusted(request.getOrigin().toString()) || !WebChatPolicy.trusted(web.getUrl())) {
            request.deny();
            return;
        }
        ArrayList<String> required = new ArrayList<>();
        ArrayList<String> resources = new ArrayList<>();
        for (String resource : request.getResources()) {
            String permission = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? Manifest.permission.CAMERA
                    : PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? Manifest.permission.RECORD_AUDIO : null;
            if (permission != null) {
                resources.add(resource);
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) required.add(permission);
            }
        }
        if (resources.isEmpty()) {
            request.deny();
            return;
        }
        // Stored only until the outcome is known; onRequestPermissionsResult grants or denies it.
        mediaPermission = request;
        mediaResources = resources.toArray(new String[0]);
        // When every needed permission is already held, the request is granted at once and nothing
        // is kept pending.
        if (required.isEmpty()) {
            request.grant(mediaResources);
            mediaPermission = null;
        } else requestPermissions(required.toArray(new String[0]), WEB_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // Granted only if at least one result came back and every result is a grant; an empty
        // result array counts as denied.
        boolean granted = results.length > 0;
        for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (code == CAMERA) {
            if (granted) capture(getPreferences(MODE_PRIVATE).getBoolean("captureVideo", false));
            else cancelFiles();
        }
        if (code == WEB_PERMISSION && mediaPermission != null) {
            // The page is checked again, since it may have navigated while the system dialog was
            // open.
            if (granted && WebChatPolicy.trusted(web.getUrl())) mediaPermission.grant(mediaResources);
            else mediaPermission.deny();
            mediaPermission = null;
        }
    }

    /**
     * Creates a uniquely named hive-*.download file in the web-downloads cache directory, creating
     * the directory if needed.
     */
    private File newDownload() throws IOException {
        File directory = new File(getCacheDir(), "web-downloads");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cache");
        return File.createTempFile("hive-", ".download", directory);
    }

    private void download(String url, String name, String mime) {
        // Only one download at a time: one still fetching, or one waiting for its save location,
        // blocks the next.
        if (downloadFile != null || fetchingDownload) {
            notice("Rond eerst je huidige download af.");
            return;
        }
        if (!WebChatPolicy.trusted(web.getUrl())) return;
        // Name and mime are passed through WebChatPolicy before the save dialog uses them.
        downloadName = WebChatPolicy.filename(name);
        downloadMime = WebChatPolicy.mime(mime);
        // Blob URLs from the site origin, and data URLs, are read inside the page; any other URL
        // must pass WebChatPolicy.trusted and is fetched natively with the page's cookies.
        if (url.startsWith("blob:https://webchat.example/") || url.startsWith("data:")) {
            downloadBlob(url);
            return;
        }
        if (!WebChatPolicy.trusted(url)) {
            notice("Open de externe download in je browser.");
            return;
        }
        // Set before the work is queued, so a second tap is refused right away.
        fetchingDownload = true;
        String cookie = CookieManager.getInstance().getCookie(url);
        io.execute(() -> {
            File temporary = null;
            try {
                temporary = newDownload();
                try (InputStream source = WebsiteTransport.open(url, cookie);
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[16384];
                    int total = 0;
                    for (int read; (read = source.read(buffer)) != -1;) {
                        total += read;
                        // 64 × 1024 × 1024 = 67,108,864 bytes; once the total passes that, the
                        // partial file is deleted and the failure notice shown.
                        if (total > 64 * 1024 * 1024) throw new IOException("too large");
                        output.write(buffer, 0, read);
                    }
                }
                File ready = temporary;
                // Back on the main thread the flag is cleared and the save picker opens.
                main.post(() -> {
                    fetchingDownload = false;
                    chooseSave(ready);
                });
            } catch (Exception error) {
                if (temporary != null) temporary.delete();
                main.post(() -> {
                    fetchingDownload = false;
                    notice("Download niet gelukt. Controleer je verbinding en toegang.");
                });
            }
        });
    }

    // Reads a blob or data URL inside the page and streams it back in base64 chunks over a message channel.
    private void downloadBlob(String source) {
        try {
            downloadFile = newDownload();
            // started keeps this stream so the timeout below can tell whether it is still the
            // active one.
            OutputStream started = blobOutput = new FileOutputStream(downloadFile);
            blobSize = 0;
            // Port 0 stays with the app; port 1 is handed to the page.
            downloadPorts = web.createWebMessageChannel();
            // A random token marks the message, so the page's listener reacts only to this
            // download's message.
            String token = UUID.randomUUID().toString();
            downloadPorts[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort port, WebMessage message) {
                    try {
                        String data = message.getData();
                        // Each message is limited to 100,000 characters. A full 49,152-byte slice
                        // encodes to 65,536 base64 characters, which fits.
                        if (data == null || data.length() > 100_000 || !WebChatPolicy.trusted(web.getUrl())) throw new IOException("invalid download");
                        // On done, the stream is closed and the file leaves downloadFile before
                        // closeBlob runs; chooseSave then takes ownership of it.
                        if (data.equals("done")) {
                            blobOutput.close();
                            blobOutput = null;
                            File copied = downloadFile;
                            downloadFile = null;
                            closeBlob();
                            chooseSave(copied);
                            return;
                        }
                        // Any other message, including the page's error, goes to the failure path.
                        if (!data.startsWith("chunk:")) throw new IOException("failed blob");
                        byte[] bytes = Base64.decode(data.substring(6), Base64.DEFAULT);
                        blobSize += bytes.length;
                        // The same 67,108,864-byte limit the script checks before it starts
                        // sending.
                        if (blobSize > 64 * 1024 * 1024) throw new IOException("too large");
                        blobOutput.write(bytes);
                        // Replying next resolves the promise the page is waiting on, so each chunk
                        // is sent only after the previous one has been written.
                        port.postMessage(new WebMessage("next"));
                    } catch (Exception error) {
                        closeBlob();
                        if (downloadFile != null) {
                            downloadFile.delete();
                            downloadFile = null;
                        }
                        notice("Dit bestand kon niet worden opgeslagen.");
                    }
                }
            });
            // The script's listener waits for the token message with a port, then removes itself
            // and fetches the source. It refuses blobs over 67,108,864 bytes, sends 49,152-byte
            // slices as base64 chunk messages while awaiting a reply to each, and ends with done
            // or error.
            String script = "(()=>{const listener=async e=>{if(e.data!==" + JSONObject.quote(token)
                    + "||!e.ports[0])return;window.removeEventListener('message',listener);const p=e.ports[0];try{const r=await fetch("
                    + JSONObject.quote(source) + ");if(!r.ok)throw Error('fetch');const b=await r.blob();if(b.size>67108864)throw Error('size');for(let i=0;i<b.size;i+=49152){const a=new Uint8Array(await b.slice(i,i+49152).arrayBuffer());let s='';for(const v of a)s+=String.fromCharCode(v);await new Promise(resolve=>{p.onmessage=resolve;p.postMessage('chunk:'+btoa(s));});}p.postMessage('done');}catch(_){p.postMessage('error');}};window.addEventListener('message',listener);})()";
            // The token is posted only after the script has run, so the listener is already in
            // place; the target origin limits delivery to the site origin.
            web.evaluateJavascript(script, ignored -> {
                if (downloadPorts != null) {
                    web.postWebMessage(new WebMessage(token, new WebMessagePort[]{downloadPorts[1]}), Uri.parse("https://webchat.example"));
                }
            });
            // This fires only if this download's blob stream is still open after 90 seconds. A
            // finished or failed one has closed it; a later download has a stream of its own.
            main.postDelayed(() -> {
                if (blobOutput == started) {
                    closeBlob();
                    if (downloadFile != null) {
                        downloadFile.delete();
                        downloadFile = null;
                    }
                    notice("Download afgebroken na te lang wachten.");
                }
            }, 90_000);
        } catch (Exception error) {
            // Any failure while setting up closes what was opened and deletes the file.
            closeBlob();
            if (downloadFile != null) {
                downloadFile.delete();
                downloadFile = null;
            }
            notice("Download niet beschikbaar.");
        }
    }

    /**
     * Closes both ports and the stream, ignoring close errors; deleting downloadFile is left to
     * the caller.
     */
    private void closeBlob() {
        if (downloadPorts != null) {
            for (WebMessagePort port : downloadPorts) {
                try { port.close(); } catch (Exception ignored) { }
            }
            downloadPorts = null;
        }
        if (blobOutput != null) {
            try { blobOutput.close(); } catch (Exception ignored) { }
            blobOutput = null;
        }
    }

    /**
     * Takes ownership of the temporary file: it stays in downloadFile until the SAVE result
     * arrives, and is deleted if the activity is already destroyed.
     */
    private void chooseSave(File temporary) {
        if (destroyed) {
            temporary.delete();
            return;
        }
        downloadFile = temporary;
        try {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(downloadMime).putExtra(Intent.EXTRA_TITLE, downloadName), SAVE);
        } catch (ActivityNotFoundException error) {
            temporary.delete();
            downloadFile = null;
            notice("Geen opslaglocatie beschikbaar.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PICK covers both the document picker and camera capture.
        if (requestCode == PICK) {
            Uri[] selected = null;
            if (resultCode == RESULT_OK) {
                // A non-empty capture file means the camera wrote to it, so its uri is used;
                // otherwise the picker's result is parsed.
                if (cameraUri != null && cameraFile != null && cameraFile.length() > 0) {
                    selected = new Uri[]{cameraUri};
                } else selected = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                // When the result carries ClipData, its items replace the parsed result, up to 20
                // of them.
                if (data != null && data.getClipData() != null) {
                    ClipData clip = data.getClipData();
                    int count = Math.min(20, clip.getItemCount());
                    selected = new Uri[count];
                    for (int i = 0; i < count; i++) selected[i] = clip.getItemAt(i).getUri();
                }
                if (selected != null) {
                    // A single non-content uri, such as a file uri, rejects the whole selection.
                    for (Uri uri : selected) {
                        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                            selected = null;
                            break;
                        }
                    }
                }
            }
            // The chooser is answered even on cancel, with null.
            if (files != null) {
                files.onReceiveValue(selected);
                files = null;
            }
            // An empty capture file (a cancelled camera) was never handed on.
            if (cameraFile != null && cameraFile.length() == 0) cameraFile.delete();
            cameraUri = null;
            cameraFile = null;
        }
        if (requestCode == SAVE && downloadFile != null) {
            // downloadFile is cleared before the copy, so a new download can begin; the single io
            // thread runs it after this copy.
            File temporary = downloadFile;
            downloadFile = null;
            Uri target = data == null ? null : data.getData();
            if (resultCode != RESULT_OK || target == null) {
                temporary.delete();
                return;
            }
            io.execute(() -> {
                try (InputStream input = new FileInputStream(temporary);
                     OutputStream output = getContentResolver().openOutputStream(target, "wt")) {
                    if (output == null) throw new IOException("save");
                    byte[] buffer = new byte[16384];
                    for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
                    main.post(() -> notice("Bestand opgeslagen."));
                } catch (Exception error) {
                    main.post(() -> notice("Opslaan niet gelukt."));
                } finally {
                    // The temporary copy is deleted whether the save worked or not.
                    temporary.delete();
                }
            });
        }
        // Returning from the install-permission screen opens the update screen again.
        if (requestCode == INSTALL) checkUpdate(true);
    }

    /**
     * A manual check opens UpdatesActivity and returns. An automatic check runs AppUpdates on the
     * io thread unless updates are disabled or a check is already running. checking is cleared on
     * the main thread after every outcome, and an Error is rethrown after that reset has been
     * posted.
     */
    private void checkUpdate(boolean manual) {
        if (destroyed) return;
        if (manual) {
            startActivity(new Intent(this, UpdatesActivity.class)
                    .putExtra("language", appShell != null
                            ? appShell.language() : Locale.getDefault().getLanguage()));
            return;
        }
        if (!AppUpdates.enabled(this) || checking) return;
        checking = true;
        io.execute(() -> {
            try {
                AppUpdates.Result result = AppUpdates.check(this, !manual);
                AppUpdates.notifyReady(this, result);
            } catch (Exception error) {
                main.post(() -> checking = false);
                return;
            } catch (Error error) {
                main.post(() -> checking = false);
                throw error;
            }
            main.post(() -> checking = false);
        });
    }

    /**
     * Shows the ready version and an install choice. Without install permission the permission
     * screen opens under INSTALL, and its result opens the update screen again.
     */
    private void offerInstall(AppUpdates.Result result) {
        dialog("Hive Chat " + result.manifest.optString("versionName") + " staat klaar. Je account en appinstellingen blijven behouden. Android vraagt toestemming om de update te installeren.")
                .setPositiveButton("Bijwerken", (d, w) -> {
                    try {
                        MobileUpdater updater = new MobileUpdater(this);
                        if (!updater.installPermission()) startActivityForResult(updater.permissionIntent(), INSTALL);
                        else startActivity(updater.installIntent(result.apk, result.manifest));
                    } catch (Exception error) {
                        notice("Installatie niet gestart. Controleer de Android-toestemming.");
                    }
                }).setNegativeButton("Later", null).show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);
        if (intent.getBooleanExtra("openUpdates", false)) checkUpdate(true);
        openRoute(intent);
    }

    /**
     * The view is removed and the WebView shown before the callback is told, so the page resumes
     * in a visible view.
     */
    private void hideVideo() {
        if (customView != null) {
            root.removeView(customView);
            customView = null;
            web.setVisibility(View.VISIBLE);
            customCallback.onCustomViewHidden();
            customCallback = null;
        }
    }

    /**
     * Back closes fullscreen video first, then an open center, then goes back in web history, and
     * otherwise shows the menu.
     */
    private void back() {
        if (customView != null) hideVideo();
        else if (appShell != null && appShell.isCenterOpen()) appShell.close();
        else if (web.canGoBack()) web.goBack();
        else appShell.showMenu();
    }

    @Override
    public boolean onKeyUp(int key, KeyEvent event) {
        // Below API 33 the back key is handled here; from 33 on, the dispatcher registered in
        // onCreate handles it. The menu key opens the update screen.
        if (key == KeyEvent.KEYCODE_BACK && Build.VERSION.SDK_INT < 33) {
            back();
            return true;
        }
        if (key == KeyEvent.KEYCODE_MENU) {
            checkUpdate(true);
            return true;
        }
        return super.onKeyUp(key, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Read again in onCreate to decide whether the menu reopens.
        out.putBoolean("nexusCenterOpen", appShell != null && appShell.isCenterOpen());
        web.saveState(out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // removeCallbacks before post keeps a single polling loop after repeated resumes.
        appearanceActive = true;
        main.removeCallbacks(appearanceSync);
        main.post(appearanceSync);
        if (web != null) web.onResume();
        if (appShell != null) appShell.automatic(AppUpdates.enabled(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        appearanceActive = false;
        // Bumping the revision discards theme reads still in flight.
        appearanceRevision++;
        main.removeCallbacks(appearanceSync);
        if (web != null) web.onPause();
        // Writes cookies to storage before the app may be stopped.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // Set first so posted callbacks and executor results that arrive later do nothing.
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        cancelFiles();
        cancelMedia();
        closeBlob();
        if (appShell != null) appShell.close();
        web.destroy();
        // shutdown lets queued saves and checks finish; shutdownNow drops pending session lookups.
        io.shutdown();
        sessions.shutdownNow();
        super.onDestroy();
    }
}
