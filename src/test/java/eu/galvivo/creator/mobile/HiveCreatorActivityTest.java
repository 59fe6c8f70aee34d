/*
 * Exercises pairing and connection checks on HiveCreatorActivity under Robolectric, with
 * GatewayPin shadowing the CA pin and the gateway started through Stubs with one known pairing
 * code. The static helpers are shared by the other activity tests. gateway adds that code to any
 * options. open installs the key store stub and fixes the voice language before building the
 * activity. pair fills the first two text fields and presses Pair device. shows polls for a text
 * over a few settle rounds.
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.AndroidKeyStoreStub;
import stubs.Stubs;

/** Pairing and the connection through HiveCreatorActivity, behind the gateway's CA pin, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GatewayPin.class)
public class HiveCreatorActivityTest {
    /**
     * CODE is the one pairing code the gateway accepts, and GATEWAY is the HTTPS address the app
     * must be given.
     */
    static final String CODE = "482-913", GATEWAY = "https://127.0.0.1:8943";

    /** The stand-ins with one pairing code, plus the given options. */
    static Stubs gateway(String... more) throws Exception {
        List<String> args = new ArrayList<>(List.of("--gateway-code", CODE));
        args.addAll(List.of(more));
        return Stubs.start(args.toArray(new String[0]));
    }

    static SharedPreferences settings() { return RuntimeEnvironment.getApplication().getSharedPreferences("hive-mobile", Context.MODE_PRIVATE); }

    static HiveCreatorActivity open() throws Exception {
        // Installed before the activity is built; setting voiceLanguage to en keeps the screen
        // texts the tests look for in English.
        AndroidKeyStoreStub.install();
        settings().edit().putString("voiceLanguage", "en").apply();
        HiveCreatorActivity activity = Robolectric.buildActivity(HiveCreatorActivity.class).setup().get();
        WebShellTest.settle();
        return activity;
    }

    /** Pairs through the screen as a user would: address, code, "Pair device". */
    static void pair(HiveCreatorActivity activity, String address, String code) throws Exception {
        List<EditText> fields = new ArrayList<>();
        // Every EditText is collected in tree order: the first takes the address and the second
        // the code.
        MainActivityTest.find(activity.getWindow().getDecorView(), view -> view instanceof EditText && !fields.add((EditText) view));
        fields.get(0).setText(address);
        fields.get(1).setText(code);
        WebShellTest.text(activity, "Pair device").performClick();
        WebShellTest.settle();
    }

    static HiveCreatorActivity paired() throws Exception {
        HiveCreatorActivity activity = open();
        pair(activity, GATEWAY, CODE);
        assertTrue(shows(activity, "Creator online · " + Build.MODEL));
        return activity;
    }

    /** Waits up to about five seconds for a shown view holding TEXT. */
    static boolean shows(android.app.Activity activity, String text) throws Exception {
        for (int i = 0; i < 5 && WebShellTest.text(activity, text) == null; i++) WebShellTest.settle();
        // A final check after the loop counts a view that appeared on the last settle round.
        return WebShellTest.text(activity, text) != null;
    }

    @Test
    public void aWrongCodeOrAddressIsRefusedAndTheRightCodeStoresTokenAndAddress() throws Exception {
        try (Stubs stubs = gateway()) {
            HiveCreatorActivity activity = open();
            assertTrue(shows(activity, "Phone not paired · open Settings → Connection"));
            // An http address is refused with the HTTPS-only text, and a wrong code shows the raw
            // pairing_code_invalid, since message keeps unknown codes.
            pair(activity, "http://127.0.0.1:8943", CODE);
            assertTrue(shows(activity, "Gebruik alleen het HTTPS-adres van jouw Hive-gateway"));
            pair(activity, GATEWAY, "000-000");
            assertTrue(shows(activity, "pairing_code_invalid"));
            // After both refusals no token and no endpoint are stored.
            assertEquals("", new SecretStore(activity).read());
            assertFalse(settings().contains("endpoint"));
            pair(activity, GATEWAY, CODE);
            assertTrue("paired, then checked", shows(activity, "Creator online · " + Build.MODEL));
            // After a good pairing, the stored token is 43 characters and the endpoint is the
            // address used.
            assertEquals(43, new SecretStore(activity).read().length());
            assertEquals(GATEWAY, settings().getString("endpoint", null));
        }
    }

    @Test
    public void theCheckShowsAnErrorCodesMessageAndAsksAgainOnRequest() throws Exception {
        // The status endpoint fails with 409 creator_busy. Busy is not temporary, so the screen
        // stays at the checking text until the user asks again.
        try (Stubs stubs = gateway("--fail", "/v1/mobile/desktop/status:409:creator_busy:1")) {
            HiveCreatorActivity activity = open();
            pair(activity, GATEWAY, CODE);
            assertTrue(shows(activity, CreatorRecovery.message("creator_busy")));
            assertTrue("not temporary: not retried", shows(activity, "Checking connection to Hive…"));
            WebShellTest.text(activity, "Check connection").performClick();
            assertTrue(shows(activity, "Connection checked"));
            assertTrue(shows(activity, "Creator online · " + Build.MODEL));
        }
    }

    @Test
    public void aTemporaryFailureIsRetried() throws Exception {
        // A 503 with creator_channel_unavailable is temporary, so the app retries on its own and
        // ends with Connection checked.
        try (Stubs stubs = gateway("--fail", "/v1/mobile/desktop/status:503:creator_channel_unavailable:2")) {
            HiveCreatorActivity activity = paired();
            assertTrue(shows(activity, "Connection checked"));
        }
    }

    @Test
    public void revokingRefusesLaterCallsAndUnpairs() throws Exception {
        try (Stubs stubs = gateway()) {
            HiveCreatorActivity activity = paired();
            // The token is kept before revoking, to show that the gateway refuses it afterwards
            // with 401 and not only that the phone forgot it.
            String token = new SecretStore(activity).read();
            WebShellTest.text(activity, "Revoke this pairing").performClick();
            assertTrue(shows(activity, "Device pairing revoked"));
            assertTrue(shows(activity, "Phone not paired · open Settings → Connection"));
            assertEquals("", new SecretStore(activity).read());
            try {
                new HiveHttp(activity, GATEWAY, token).request("GET", "/v1/mobile/desktop/status", null, null);
                fail("a revoked token still works");
            } catch (HiveHttp.RemoteFailure refused) {
                assertEquals(401, refused.status);
            }
        }
    }
}
