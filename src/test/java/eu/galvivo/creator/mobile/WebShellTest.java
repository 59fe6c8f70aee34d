package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    private static Stubs stubs;

    @BeforeClass
    public static void startSite() throws Exception {
        ArrayList<String> args = new ArrayList<>();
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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull("guest: no admin tile", tile(activity, "Administration"));
        signIn("commander", "op-pass");
        pageFinished(activity);
        assertNotNull(tile(activity, "Administration"));
        assertNotNull(tile(activity, "Creator"));
        signIn("anna", "cu-pass");
        pageFinished(activity);
        assertNull(tile(activity, "Administration"));
        assertNull("disabled", tile(activity, "Creator"));
        assertNotNull(tile(activity, "Research"));
        signIn("bulky", "bu-pass");
        pageFinished(activity);
        assertNull("over 12 000 bytes stays guest", tile(activity, "Research"));
    }

    /** Signs in at the stand-in as the site's login form does and keeps its cookie for the WebView. */
    static void signIn(String name, String password) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://webchat.example/api/public-login").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setReadTimeout(10_000);
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(("log=" + name + "&pwd=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(303, connection.getResponseCode());
        CookieManager.getInstance().setCookie("https://webchat.example", connection.getHeaderField("Set-Cookie"));
    }

    /** Runs onPageFinished as the WebView calls it, then waits for the session lookup. */
    static void pageFinished(MainActivity activity) throws Exception {
        WebView web = MainActivityTest.find(activity.getWindow().getDecorView(), WebView.class);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static View tile(MainActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }
}
