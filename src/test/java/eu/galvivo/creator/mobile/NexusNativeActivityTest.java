package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp")
public class NexusNativeActivityTest {
    static NexusNativeActivity open(Intent intent) throws Exception {
        NexusNativeActivity activity = Robolectric.buildActivity(NexusNativeActivity.class, intent).setup().get();
        WebShellTest.settle();
        return activity;
    }

    static Intent intent() { return new Intent(RuntimeEnvironment.getApplication(), NexusNativeActivity.class).putExtra("language", "en"); }

    static List<String> texts(NexusNativeActivity activity) { return ComposeTree.texts(activity.getWindow().getDecorView()); }

    @Test
    public void guestHomeShowsTheBaseTiles() throws Exception {
        try (Stubs stubs = Stubs.start()) {
            NexusNativeActivity activity = open(intent());
            List<String> texts = texts(activity);
            assertTrue(texts.contains("HIVE Chat"));
            assertFalse(texts.contains("Creator"));
            assertTrue(texts.contains("Not signed in"));
        }
    }

    @Test
    public void signInWithAWrongThenARightPasswordShowsTheCustomersHome() throws Exception {
        try (Stubs stubs = Stubs.start("--account", "anna:cu-pass:customer:acc-cu:documenten")) {
            NexusNativeActivity activity = open(intent());
            assertTrue(ComposeTree.click(activity.getWindow().getDecorView(), "Sign in"));
            signIn("anna", "wrong");
            assertEquals("Sign-in failed. Check your details.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertTrue(texts(activity).contains("Not signed in"));
            assertTrue(ComposeTree.click(activity.getWindow().getDecorView(), "Sign in"));
            signIn("anna", "cu-pass");
            List<String> texts = texts(activity);
            assertTrue(texts.toString(), texts.contains("Creator"));
            assertTrue(texts.contains("Research"));
            assertFalse("disabled", texts.contains("Documents"));
        }
    }

    static void signIn(String name, String password) throws Exception {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) dialog.getWindow().getDecorView().findViewWithTag("sign-in-name")).setText(name);
        ((android.widget.EditText) dialog.getWindow().getDecorView().findViewWithTag("sign-in-password")).setText(password);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        WebShellTest.settle();
        WebShellTest.settle();
    }

    @Test
    public void openResearchOpensTheResearchRouteInTheWebShell() throws Exception {
        try (Stubs stubs = Stubs.start()) {
            NexusNativeActivity activity = open(intent().putExtra("openResearch", true));
            Intent shell = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), shell.getComponent().getClassName());
            assertEquals("/onderzoek", shell.getStringExtra("openRoute"));
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shell).setup().get();
            assertEquals("https://webchat.example/onderzoek", WebShellTest.url(main));
        }
    }
}
