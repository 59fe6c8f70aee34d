/*
 * Runs MainActivity under Robolectric against one site that startSite launches through Stubs for
 * the whole class, with three accounts and a folder holding report.pdf. It checks the web shell
 * around the WebView: role tiles, navigation, link rules, the offline view, downloads, the file
 * chooser and camera, page permissions, dialogs, popups and back handling. signIn logs in over
 * HTTPS and puts the session cookie into CookieManager, and the activity only picks the session up
 * when pageFinished calls onPageFinished and the lookup is allowed to settle. Tests reach the
 * WebView's clients and listeners through Robolectric shadows and call their callbacks by hand,
 * then read what the activity did from started intents, toasts and the shown views. Timing is
 * explicit: idle() runs what is due now, settle() also sleeps real time for background threads,
 * and idleFor advances the looper clock for timeouts.
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    /**
     * Handle of the site started in startSite and closed in stopSite, so every test in the class
     * talks to the same running site and accounts.
     */
    private static Stubs stubs;
    /**
     * Temporary folder given to the site with --files; the report.pdf written there is the file
     * the trusted download test expects to get back byte for byte.
     */
    private static File files;

    @BeforeClass
    public static void startSite() throws Exception {
        files = Files.createTempDirectory("site-files").toFile();
        // The 11 bytes of "%PDF report" match the content length the download test passes to
        // onDownloadStart.
        Files.write(new File(files, "report.pdf").toPath(), "%PDF report".getBytes(StandardCharsets.UTF_8));
        ArrayList<String> args = new ArrayList<>(java.util.List.of("--files", files.getPath()));
        // Each account string is handed to the site as written; bulky's last field of 12 000
        // characters makes its session reply larger than the app accepts, which the first test
        // checks leaves that user a guest.
        for (String account : new String[]{"commander:op-pass:operator:acc-op", "anna:cu-pass:customer:acc-cu:creator,documenten",
                "bulky:bu-pass:customer:acc-bu:" + "x".repeat(12_000)}) {
            args.add("--account");
            args.add(account);
        }
        stubs = Stubs.start(args.toArray(new String[0]));
    }

    @AfterClass
    public static void stopSite() { stubs.close(); }

    @Test
    public void finishedPageAsksTheSessionAndShowsTheRolesTiles() throws Exception {
        // Started before any sign-in, so the first session lookup sees a guest.
        MainActivity activity = start();
        assertNull("guest: no admin tile", tile(activity, "Administration"));
        // The new cookie is only picked up when pageFinished asks for the session again, which is
        // why each sign-in here is followed by it.
        signIn("commander", "op-pass");
        pageFinished(activity);
        assertNotNull(tile(activity, "Administration"));
        assertNotNull(tile(activity, "Creator"));
        signIn("anna", "cu-pass");
        pageFinished(activity);
        // A customer gets no Administration tile, and the assert message says the Creator tile is
        // missing because it is disabled for this account.
        assertNull(tile(activity, "Administration"));
        assertNull("disabled", tile(activity, "Creator"));
        assertNotNull(tile(activity, "Research"));
        // bulky's oversized session reply is refused, so even the Research tile a customer saw
        // above is gone.
        signIn("bulky", "bu-pass");
        pageFinished(activity);
        assertNull("over 12 000 bytes stays guest", tile(activity, "Research"));
    }

    @Test
    public void tabsTilesAndCentreRowsOpenTheirTargets() throws Exception {
        // Signing in before start lets the first pageFinished load the operator's tiles.
        signIn("commander", "op-pass");
        MainActivity activity = start();
        pageFinished(activity);
        // Walks every menu key the operator role gets with an empty set; keys with no route are
        // not pages and are skipped here.
        for (String key : AppNavigation.menu("operator", Set.of())) {
            if (AppNavigation.route(key) == null) continue;
            // A tile that is not on screen sits behind the More tab, so that tab is opened first;
            // after a page loads, the next key may need it opened again.
            if (tag(activity, "app-menu-" + key) == null) activity.findViewById(R.id.app_more_tab).performClick();
            tag(activity, "app-menu-" + key).performClick();
            // The key is the assert message, so a failure names the tile whose route loaded the
            // wrong address.
            assertEquals(key, "https://webchat.example" + AppNavigation.route(key), url(activity));
        }
        // The bottom tabs map to fixed paths: projects to /resultaten, account to /account and
        // chat to /werkruimte.
        activity.findViewById(R.id.app_projects_tab).performClick();
        assertEquals("https://webchat.example/resultaten", url(activity));
        activity.findViewById(R.id.app_account_tab).performClick();
        assertEquals("https://webchat.example/account", url(activity));
        activity.findViewById(R.id.app_chat_tab).performClick();
        assertEquals("https://webchat.example/werkruimte", url(activity));
        activity.findViewById(R.id.app_more_tab).performClick();
        tag(activity, "app-menu-nexusworld").performClick();
        Intent world = shadowOf(activity).getNextStartedActivity();
        assertEquals(NexusWorldActivity.class.getName(), world.getComponent().getClassName());
        // No page has set a language yet, so the world activity is started with English.
        assertEquals("en", world.getStringExtra("language"));
        activity.findViewById(R.id.app_updates).performClick();
        assertEquals(UpdatesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Automatic updates start on, so a job under AppUpdates.JOB is already pending; the toggle
        // below stores false, cancels the job, and a second click schedules it again.
        JobScheduler jobs = activity.getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(AppUpdates.JOB));
        tag(activity, "app-menu-automatic-toggle").performClick();
        assertFalse(activity.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE).getBoolean("automaticUpdates", true));
        assertNull(jobs.getPendingJob(AppUpdates.JOB));
        tag(activity, "app-menu-automatic-toggle").performClick();
        assertNotNull(jobs.getPendingJob(AppUpdates.JOB));
        // The theme choice is saved, sent to the site as the hive_theme cookie and also changes
        // the static AppShell.CANVAS colour, which is checked after each switch.
        tag(activity, "app-theme-light").performClick();
        assertEquals("light", AppTheme.get(activity));
        assertTrue(CookieManager.getInstance().getCookie("https://webchat.example").contains("hive_theme=light"));
        assertEquals(Color.parseColor("#f5f7fa"), AppShell.CANVAS);
        tag(activity, "app-theme-dark").performClick();
        assertEquals("dark", AppTheme.get(activity));
        assertEquals(Color.parseColor("#0a101b"), AppShell.CANVAS);
    }

    @Test
    public void linksStayOpenOutsideOrAreBlocked() {
        MainActivity activity = start();
        activity.findViewById(R.id.app_chat_tab).performClick();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false keeps a same-site main-frame link inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://webchat.example/resultaten", true)));
        // The site's updates page is not loaded in the WebView; true means the app handled it by
        // opening UpdatesActivity.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://webchat.example/installatie/chat/updates", true)));
        assertEquals(UpdatesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A main-frame link to another host goes to a browser through an ACTION_VIEW intent in the
        // BROWSABLE category.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/page", true)));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        // An off-site subframe and a javascript: URL are both blocked; since the earlier intents
        // were already taken from the queue, the null below shows neither started an activity.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/frame", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("javascript:alert(1)", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A page that starts loading at a foreign origin hides the WebView and shows the offline
        // view with its retry button.
        client.onPageStarted(web, "https://example.org/", null);
        idle();
        assertEquals(View.GONE, web.getVisibility());
        assertNotNull(text(activity, "↻ Retry website"));
    }

    @Test
    public void offlineViewShowsOnMainFrameFailuresAndItsButtonsWork() {
        MainActivity activity = start();
        activity.findViewById(R.id.app_chat_tab).performClick();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A failed image is a subresource and must not replace the page with the offline view.
        client.onReceivedHttpError(web, request("https://webchat.example/x.png", false), new WebResourceResponse("text/html", "utf-8", 500, "Error", Map.of(), null));
        idle();
        assertNull(text(activity, "↻ Retry website"));
        // A 404 on the main frame does show the offline view.
        client.onReceivedHttpError(web, request("https://webchat.example/werkruimte", true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        idle();
        // Loading another address first proves that Retry reloads the failed page rather than
        // repeating the last load.
        web.loadUrl("about:blank");
        text(activity, "↻ Retry website").performClick();
        assertEquals("https://webchat.example/werkruimte", url(activity));
        text(activity, "◎ NEXUS World Center").performClick();
        assertEquals(NexusWorldActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        text(activity, "↓ App updates").performClick();
        assertEquals(UpdatesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A new page start and finish clears the offline view and asks the page for its language.
        client.onPageStarted(web, "https://webchat.example/werkruimte", null);
        client.onPageFinished(web, "https://webchat.example/werkruimte");
        assertNull(text(activity, "↻ Retry website"));
        assertEquals("document.documentElement.lang", shadowOf(web).getLastEvaluatedJavascript());
        // evaluateJavascript hands its result over as JSON, so the string arrives quoted; after
        // "nl" the offline view is drawn in Dutch.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"nl\"");
        // onReceivedError with a null error still counts for a main-frame request.
        client.onReceivedError(web, request("https://webchat.example/werkruimte", true), null);
        idle();
        assertNotNull("the page set Dutch", text(activity, "↻ Opnieuw verbinden"));
    }

    @Test
    public void trustedDownloadIsFetchedWithTheSessionAndSavedWhereChosen() throws Exception {
        // The download is fetched with anna's session cookie; the transport test shows the site
        // answering 401 when no session is sent.
        signIn("anna", "cu-pass");
        MainActivity activity = start();
        WebView web = web(activity);
        shadowOf(web).getDownloadListener().onDownloadStart("https://webchat.example/downloads/report.pdf", "", "", "application/pdf", 11);
        // A second start while the first is still being fetched is refused with a toast.
        shadowOf(web).getDownloadListener().onDownloadStart("https://webchat.example/downloads/report.pdf", "", "", "application/pdf", 11);
        assertEquals("Rond eerst je huidige download af.", ShadowToast.getTextOfLatestToast());
        // settle lets the fetch finish on its background thread before the save dialog is looked
        // for.
        settle();
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("application/pdf", save.getType());
        // The proposed file name is the last segment of the URL.
        assertEquals("report.pdf", save.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri target = Uri.parse("content://documents/report.pdf");
        // Bytes the activity writes to the chosen document land in saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(target));
        // The copy runs in the background again, so it must settle before the bytes are compared.
        settle();
        assertEquals("%PDF report", saved.toString(StandardCharsets.UTF_8));
        // A download from another host is not fetched; the user is told to use the browser.
        shadowOf(web).getDownloadListener().onDownloadStart("https://other.example/file.zip", "", "", "application/zip", 1);
        assertEquals("Open de externe download in je browser.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobDownloadStreamsThroughTheMessageChannelAndOnlyItsOwnTimerEndsIt() throws Exception {
        MainActivity activity = start();
        WebView web = web(activity);
        // Even a data: URL is read through the page's message channel, and port 0 of the first
        // created pair is the one the app listens on.
        shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain;base64,aGk=", "", "", "text/plain", 2);
        RoboWebMessagePort first = shadowOf(web).getCreatedPorts().get(0)[0];
        // The page side sends base64 chunks prefixed with chunk: and ends with done; only then is
        // the save dialog opened with the given MIME type.
        first.getWebMessageCallback().onMessage(first, new WebMessage("chunk:" + Base64.encodeToString("hi".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        first.getWebMessageCallback().onMessage(first, new WebMessage("done"));
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("text/plain", save.getType());
        shadowOf(activity).receiveResult(save, Activity.RESULT_CANCELED, null);
        // Sixty seconds pass after the first download ends and forty more after the second begins,
        // so a timer the first left pending would come due while the second waits for data; the
        // second must still reach its save dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://webchat.example/5f0e", "", "", "", 0);
        RoboWebMessagePort second = shadowOf(web).getCreatedPorts().get(1)[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        second.getWebMessageCallback().onMessage(second, new WebMessage("chunk:" + Base64.encodeToString("ok".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        second.getWebMessageCallback().onMessage(second, new WebMessage("done"));
        save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("the first download's timer left the second alone", Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        shadowOf(activity).receiveResult(save, Activity.RESULT_CANCELED, null);
        // The third gets no message at all; after 91 seconds its port is closed and the timeout
        // toast shown.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://webchat.example/77aa", "", "", "", 0);
        RoboWebMessagePort third = shadowOf(web).getCreatedPorts().get(2)[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertTrue(third.isClosed());
        assertEquals("Download afgebroken na te lang wachten.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = FileChooserResult.class)
    public void fileChooserAndCameraHandBackContentUris() throws Exception {
        MainActivity activity = start();
        WebView web = web(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Single-slot array so the lambda can store the last result the chooser delivered.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        // The comma-joined accept string is split into separate MIME types for
        // ACTION_OPEN_DOCUMENT.
        assertTrue(chrome.onShowFileChooser(web, callback, chooser(false, "image/png,application/pdf")));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[]{"image/png", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/0"));
        // Twenty-five documents are picked, but only the first 20 reach the page; the picked
        // intent carries ClipData only, so the shadowed parseResult gives null and the activity
        // must read the clip itself.
        for (int i = 1; i < 25; i++) clip.addItem(new ClipData.Item(Uri.parse("content://docs/" + i)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        assertEquals(20, chosen[0].length);

        // With capture enabled the activity first asks for the CAMERA permission.
        assertTrue(chrome.onShowFileChooser(web, callback, chooser(true, "image/*")));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Answered as granted (0); the request code must be the one the activity used for this
        // capture.
        activity.onRequestPermissionsResult(3203, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera is told to write to a content URI under the app's captures authority, named
        // photo-...
        Uri photo = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.class);
        assertTrue(photo.toString().startsWith("content://eu.galvivo.creator.mobile.captures/media/photo-"));
        // Bytes are written into the photo as a camera app would before returning.
        try (OutputStream output = activity.getContentResolver().openOutputStream(photo, "w")) { output.write(new byte[]{1, 2, 3}); }
        // The camera result has no data intent, so the page gets the EXTRA_OUTPUT URI it was
        // given.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, chosen[0]);
    }

    @Test
    public void pagePermissionsDialogsPopupsVideoBackAndLaunchState() {
        // The manifest's enableOnBackInvokedCallback, which Robolectric's package parser doesn't read.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView web = web(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        String[][] granted = new String[1][];
        // The page asks for video capture and a protected media id from its own origin; once
        // CAMERA is granted, only video capture is passed on.
        PermissionRequest camera = permission("https://webchat.example", granted, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        chrome.onPermissionRequest(camera);
        idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(3204, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted[0]);
        // Audio from another origin is denied and leaves an empty grant.
        chrome.onPermissionRequest(permission("https://example.org", granted, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        idle();
        assertArrayEquals("other origins are denied", new String[0], granted[0]);

        boolean[] confirmed = new boolean[2];
        // true means the app shows its own dialog; its positive button completes the JsResult.
        assertTrue(chrome.onJsConfirm(web, "https://webchat.example/werkruimte", "Sure?", new JsResult(result -> confirmed[0] = true)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(confirmed[0]);
        // An alert from another origin is not handled by the app (false).
        assertFalse(chrome.onJsAlert(web, "https://example.org/", "Hi", new JsResult(result -> confirmed[1] = true)));

        Message popup = Message.obtain(new Handler(Looper.getMainLooper()));
        popup.obj = web.new WebViewTransport();
        // Without a user gesture no popup window is made.
        assertFalse(chrome.onCreateWindow(web, false, false, popup));
        assertTrue(chrome.onCreateWindow(web, false, true, popup));
        // The temporary WebView handed back only catches the popup's first URL, which then loads
        // in the main WebView.
        WebView temporary = ((WebView.WebViewTransport) popup.obj).getWebView();
        shadowOf(temporary).getWebViewClient().shouldOverrideUrlLoading(temporary, request("https://webchat.example/resultaten", true));
        assertEquals("https://webchat.example/resultaten", url(activity));

        View video = new FrameLayout(activity);
        boolean[] hidden = new boolean[1];
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, web.getVisibility());
        // Back is driven through the top OnBackInvokedCallback, which needs the flag set at the
        // start of this test.
        android.window.OnBackInvokedCallback back = activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
        // Each press undoes one layer, in this order: the full-screen video, the open centre, one
        // step of WebView history, and with no history left the centre opens again.
        back.onBackInvoked();
        assertTrue("video first", hidden[0]);
        assertNotNull(activity.findViewById(R.id.app_updates));
        back.onBackInvoked();
        assertNull("then the centre", activity.findViewById(R.id.app_updates));
        shadowOf(web).setCanGoBack(true);
        back.onBackInvoked();
        assertEquals("then history", 1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        back.onBackInvoked();
        assertNotNull("then the menu", activity.findViewById(R.id.app_updates));

        // Closes the centre again before saving, so the saved state says it is closed.
        back.onBackInvoked();
        android.os.Bundle saved = new android.os.Bundle();
        controller.saveInstanceState(saved);
        assertFalse(saved.getBoolean("nexusCenterOpen"));
        assertNull("a closed centre stays closed", Robolectric.buildActivity(MainActivity.class).setup(saved).get().findViewById(R.id.app_updates));
        // An openUpdates extra starts UpdatesActivity shortly after launch; one second of looper
        // time is enough for it.
        MainActivity updates = Robolectric.buildActivity(MainActivity.class, new Intent(activity, MainActivity.class).putExtra("openUpdates", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(UpdatesActivity.class.getName(), shadowOf(updates).getNextStartedActivity().getComponent().getClassName());
    }

    /** Signs in at the stand-in as the site's login form does and keeps its cookie for the WebView. */
    static void signIn(String name, String password) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://webchat.example/api/public-login").openConnection();
        // Redirects are not followed, so the 303 and its Set-Cookie header are read from the login
        // reply itself.
        connection.setInstanceFollowRedirects(false);
        connection.setReadTimeout(10_000);
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            // Form-encoded body; the names and passwords used here need no escaping.
            output.write(("log=" + name + "&pwd=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(303, connection.getResponseCode());
        // The session cookie goes into the CookieManager that the activity's session lookup and
        // trusted downloads read.
        CookieManager.getInstance().setCookie("https://webchat.example", connection.getHeaderField("Set-Cookie"));
    }

    /** Runs onPageFinished as the WebView calls it, then waits for the session lookup. */
    static void pageFinished(MainActivity activity) throws Exception {
        WebView web = web(activity);
        // Passes the WebView's current URL, as the WebView itself would.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        settle();
    }

    @Test
    public void websiteTransportGivesTheStatusOfAFailedReplyAndStopsPastTheLimit() throws Exception {
        try {
            // The assert message says no session is sent here; the 401 reply surfaces as
            // HttpStatus carrying its code.
            WebsiteTransport.open("https://webchat.example/downloads/report.pdf", null);
            throw new AssertionError("no session");
        } catch (WebsiteTransport.HttpStatus status) {
            assertEquals(401, status.code);
        }
        // The guest session reply is 38 bytes: a limit of 38 reads it whole, and a limit of 37
        // fails with a plain IOException, so the limit is inclusive and going past it is not
        // reported as an HTTP status.
        assertEquals(38, WebsiteTransport.read("https://webchat.example/api/auth/session", 38).length);
        try {
            WebsiteTransport.read("https://webchat.example/api/auth/session", 37);
            throw new AssertionError("past the limit");
        } catch (java.io.IOException expected) {
            assertFalse(expected instanceof WebsiteTransport.HttpStatus);
        }
    }

    /** The WebView provider behind FileChooserParams.parseResult is absent here: the platform's rule, the data URI. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            // The multi-pick result carries only ClipData and no data URI, so this returns null
            // for it.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    /**
     * setup runs the activity through create, start and resume, so its views and WebView exist on
     * return.
     */
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static WebView web(MainActivity activity) { return MainActivityTest.find(activity.getWindow().getDecorView(), WebView.class); }

    /**
     * The last URL given to loadUrl as recorded by the shadow; it doesn't change when a test only
     * calls client callbacks.
     */
    static String url(MainActivity activity) { return shadowOf(web(activity)).getLastLoadedUrl(); }

    /**
     * Looks up by view tag, which the activity gives its menu tiles and theme buttons.
     */
    static View tag(MainActivity activity, String tag) { return activity.getWindow().getDecorView().findViewWithTag(tag); }

    static View text(Activity activity, String text) { return shown(activity, text, View.FIND_VIEWS_WITH_TEXT); }

    /** The first shown view whose text or content description (flags) holds label. */
    static View shown(Activity activity, String label, int flags) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, flags);
        // ViewGroup.findViewsWithText only descends into VISIBLE children and matches
        // case-insensitive substrings, so a hidden offline view gives null.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Runs only tasks already due on the main looper, without advancing its clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets background work against the stand-ins finish and post its results, frames included. */
    static void settle() throws InterruptedException {
        // Fifty rounds of 20 ms real sleep plus 20 ms of looper time, about a second of each, so
        // background threads can post and delayed frames come due.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /**
     * Every request claims a user gesture and GET; only the URL and the main-frame flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebChromeClient.FileChooserParams chooser(boolean capture, String... types) {
        return new WebChromeClient.FileChooserParams() {
            // createIntent gives null, so the intent the test checks is one the activity builds
            // itself from mode, accept types and capture.
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    static PermissionRequest permission(String origin, String[][] granted, String... resources) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return resources; }
            // grant records what was granted and deny records an empty array, so a null slot means
            // the request was never answered.
            @Override public void grant(String[] values) { granted[0] = values; }
            @Override public void deny() { granted[0] = new String[0]; }
        };
    }

    /**
     * Tiles are found by content description, not by text.
     */
    static View tile(MainActivity activity, String label) { return shown(activity, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION); }
}
