/*
 * Drives the native home activity under Robolectric against the Stubs instance each test starts,
 * reading the screen as ComposeTree's list of texts and clicking nodes by label. A test opens the
 * activity as a guest through open(intent()), or already signed in through signedIn, which logs in
 * through NexusNativeApi before the activity starts. After each click or load, WebShellTest.settle
 * lets the pending work run before anything is asserted. Started intents are popped from the
 * activity's shadow, and the After hook idles the main looper so no frame carries over into the
 * next test. NexusStudioTest reuses these package-visible helpers.
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import java.util.List;

import org.junit.After;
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
    /**
     * Robolectric's setup() takes the activity through create, start and resume with the given
     * intent; one settle then lets the first load run before the caller reads the screen.
     */
    static NexusNativeActivity open(Intent intent) throws Exception {
        NexusNativeActivity activity = Robolectric.buildActivity(NexusNativeActivity.class, intent).setup().get();
        WebShellTest.settle();
        return activity;
    }

    /**
     * Compose keeps the first test's Choreographer for good (AndroidUiDispatcher.Main); a frame it
     * scheduled but never ran would stall every later recomposition, so each test runs its frames.
     */
    @After
    public void runPendingFrames() {
        // Advancing the main looper's clock by one second runs every message and frame due within
        // that span, including those a test posted just before it ended.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Settles until the screen shows TEXT (a profile load makes three requests), at most ten seconds. */
    static List<String> await(NexusNativeActivity activity, String text) throws Exception {
        // Stops as soon as TEXT shows and otherwise gives up after 20 rounds without failing, so
        // callers still assert on the returned list, which is read afresh after the loop.
        for (int i = 0; i < 20 && !texts(activity).contains(text); i++) WebShellTest.settle();

        return texts(activity);
    }

    /**
     * Every intent here carries language en, and homeKeysOpenTheirScreensAndSiteRoutes expects
     * native screens to receive that extra unchanged.
     */
    static Intent intent() { return new Intent(RuntimeEnvironment.getApplication(), NexusNativeActivity.class).putExtra("language", "en"); }

    /**
     * Only the activity window's decor view is searched; dialogs live in their own windows, so
     * signIn reaches the sign-in dialog through ShadowAlertDialog instead.
     */
    static List<String> texts(NexusNativeActivity activity) { return ComposeTree.texts(activity.getWindow().getDecorView()); }

    @Test
    public void guestHomeShowsTheBaseTiles() throws Exception {
        // A guest sees the base tiles but not Creator, which the signed-in tests below do show.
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
        // The account flag makes anna with password cu-pass known to Stubs; the test first enters
        // a wrong password for that name.
        try (Stubs stubs = Stubs.start("--account", "anna:cu-pass:customer:acc-cu:documenten")) {
            NexusNativeActivity activity = open(intent());
            // The click opens the sign-in dialog that signIn then fills.
            assertTrue(ComposeTree.click(activity.getWindow().getDecorView(), "Sign in"));
            signIn("anna", "wrong");
            // A failed login leaves only a toast and the guest home, and Sign in is clicked again
            // to get a new dialog for the second attempt.
            assertEquals("Sign-in failed. Check your details.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertTrue(texts(activity).contains("Not signed in"));
            assertTrue(ComposeTree.click(activity.getWindow().getDecorView(), "Sign in"));
            signIn("anna", "cu-pass");
            List<String> texts = texts(activity);
            assertTrue(texts.toString(), texts.contains("Creator"));
            assertTrue(texts.contains("Research"));
            // Even after a successful sign-in this account does not see Documents, while the
            // operator's home below does.
            assertFalse("disabled", texts.contains("Documents"));
        }
    }

    /**
     * Looks up the name and password fields of the latest AlertDialog by view tag, presses its
     * positive button, then settles twice so the work started by the click has two rounds to
     * finish before the caller reads the toast or the screen.
     */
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
            // With openResearch set, the activity starts MainActivity right away, carrying the
            // route in openRoute; building that MainActivity from the popped intent then checks
            // that the route reaches the web shell's URL.
            NexusNativeActivity activity = open(intent().putExtra("openResearch", true));
            Intent shell = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), shell.getComponent().getClassName());
            assertEquals("/onderzoek", shell.getStringExtra("openRoute"));
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shell).setup().get();
            assertEquals("https://webchat.example/onderzoek", WebShellTest.url(main));
        }
    }

    /** Starts the activity signed in as NAME through the site stand-in's login. */
    static NexusNativeActivity signedIn(String name, String password) throws Exception {
        // Logging in through the API first means the activity's first load already finds a
        // session, so no dialog is involved.
        NexusNativeApi.login(name, password, true);
        return open(intent());
    }

    @Test
    public void customerAccountShowsTheFourSections() throws Exception {
        // The temp file holds the unified data Stubs serves for acc-cu; since only its path is
        // passed, rewriting the file later changes what the next load returns without restarting
        // Stubs.
        java.io.File unified = java.io.File.createTempFile("unified", ".json");
        java.nio.file.Files.writeString(unified.toPath(), "{\"profile\":{\"name\":\"Anna Smit\",\"email\":\"anna@example.org\"},"
            + "\"products\":[{\"display_name\":\"HIVE Pro\",\"product_slug\":\"pro\",\"status\":\"active\"}],"
            + "\"artifacts\":[{\"title\":\"Manual\",\"file_name\":\"manual.pdf\",\"size_bytes\":\"1200\"}],\"tickets\":[]}");
        try (Stubs stubs = Stubs.start("--account", "anna:cu-pass:customer:acc-cu", "--unified", "acc-cu=" + unified)) {
            NexusNativeActivity activity = signedIn("anna", "cu-pass");
            assertTrue(ComposeTree.click(activity.getWindow().getDecorView(), "Account"));
            List<String> texts = await(activity, "Profile");
            // The four section titles appear together with one value each from profile, products
            // and artifacts, and the empty tickets array renders as the empty-list message.
            assertTrue(texts.toString(), texts.containsAll(List.of("Profile", "Products", "Files", "Support", "Anna Smit", "HIVE Pro", "manual.pdf", "No items available.")));
            // The rewritten file holds nothing but one ticket, so Invoice can only show up if
            // Refresh makes a new request; await then polls for it.
            java.nio.file.Files.writeString(unified.toPath(), "{\"tickets\":[{\"subject\":\"Invoice\",\"status\":\"open\"}]}");
            assertTrue(ComposeTree.click(activity.getWindow().getDecorView(), "Refresh"));
            assertTrue("a new composition loads again", await(activity, "Invoice").contains("Invoice"));
        }
    }

    @Test
    public void operatorHomeShowsTheAdminAndMediaTilesAndItsAccountTheCommanderProfile() throws Exception {
        try (Stubs stubs = Stubs.start("--account", "commander:op-pass:operator:acc-op")) {
            NexusNativeActivity activity = signedIn("commander", "op-pass");
            List<String> texts = texts(activity);
            // The operator's home adds tiles the customer's lacks, among them Documents and
            // Platform administration.
            assertTrue(texts.toString(), texts.containsAll(List.of("Commander / session verified", "Voice, video and avatars", "Creator", "Documents", "Platform administration")));
            assertTrue(ComposeTree.click(activity.getWindow().getDecorView(), "Account"));
            assertTrue(await(activity, "Commander profile").contains("Commander profile"));
        }
    }

    @Test
    public void signOutFromTheAccountShowsTheSignedOutHome() throws Exception {
        try (Stubs stubs = Stubs.start("--account", "anna:cu-pass:customer:acc-cu")) {
            NexusNativeActivity activity = signedIn("anna", "cu-pass");
            assertTrue(ComposeTree.click(activity.getWindow().getDecorView(), "Account"));
            WebShellTest.settle();
            assertTrue(ComposeTree.click(activity.getWindow().getDecorView(), "Sign out"));
            WebShellTest.settle();
            // Two settles let the sign-out work and the rebuilt home finish; the last check asks
            // NexusNativeApi.session() so the signed-out state is confirmed beyond the screen.
            WebShellTest.settle();
            assertTrue(texts(activity).contains("Not signed in"));
            assertFalse(NexusNativeApi.session().optBoolean("authenticated"));
        }
    }

    @Test
    public void homeKeysOpenTheirScreensAndSiteRoutes() throws Exception {
        try (Stubs stubs = Stubs.start("--account", "commander:op-pass:operator:acc-op")) {
            NexusNativeActivity activity = signedIn("commander", "op-pass");
            // Each row is a label, the expected activity class or null, and a route, a URL or
            // null. For example, Projects must start MainActivity with openRoute /resultaten, App
            // updates must start UpdatesActivity with language en, and Documents, having a null
            // class, must fire ACTION_VIEW with the URL as its data.
            String[][] cases = {
                {"App updates", UpdatesActivity.class.getName(), null}, {"World Intelligence", NexusWorldActivity.class.getName(), null},
                {"Projects", MainActivity.class.getName(), "/resultaten"}, {"Creator", MainActivity.class.getName(), "/creator"},
                {"Documents", null, "https://webchat.example/documenten"}, {"Platform administration", null, "https://webchat.example/beheer"},
                {"Evolution and learning", null, "https://webchat.example/evolutie"}, {"Website in browser", null, "https://webchat.example/"}};
            for (String[] expected : cases) {
                assertTrue(expected[0], ComposeTree.click(activity.getWindow().getDecorView(), expected[0]));
                // getNextStartedActivity removes the intent it returns, so each click is checked
                // against its own start and no earlier one lingers.
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (expected[1] == null) {
                    assertEquals(Intent.ACTION_VIEW, started.getAction());
                    assertEquals(expected[2], started.getDataString());
                } else {
                    assertEquals(expected[1], started.getComponent().getClassName());
                    // A null third value means a native screen, which is checked for the language
                    // extra; otherwise the third value must arrive as openRoute.
                    assertEquals(expected[2] == null ? "en" : expected[2], started.getStringExtra(expected[2] == null ? "language" : "openRoute"));
                }
            }
        }
    }

    @Test
    public void darkAndLightSaveTheThemeAndRebuildHome() throws Exception {
        try (Stubs stubs = Stubs.start()) {
            NexusNativeActivity activity = open(intent());
            // Each switch is stored through AppTheme, and the final Workspaces check shows home
            // was rebuilt with its content after the second switch.
            assertTrue(ComposeTree.click(activity.getWindow().getDecorView(), "Light"));
            WebShellTest.settle();
            assertEquals("light", AppTheme.get(activity));
            assertTrue(ComposeTree.click(activity.getWindow().getDecorView(), "Dark"));
            WebShellTest.settle();
            assertEquals("dark", AppTheme.get(activity));
            assertTrue(texts(activity).contains("Workspaces"));
        }
    }

    @Test
    public void backReturnsFromTheAccountToHomeThenFinishes() throws Exception {
        try (Stubs stubs = Stubs.start("--account", "anna:cu-pass:customer:acc-cu")) {
            NexusNativeActivity activity = signedIn("anna", "cu-pass");
            assertTrue(ComposeTree.click(activity.getWindow().getDecorView(), "Account"));
            WebShellTest.settle();
            // The first back press leaves the account screen for home without finishing; the
            // second, made from home, finishes the activity.
            activity.getOnBackPressedDispatcher().onBackPressed();
            WebShellTest.settle();
            assertTrue(texts(activity).contains("Workspaces"));
            assertFalse(activity.isFinishing());
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }
}
