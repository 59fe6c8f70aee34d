/*
 * Tests the hub, domain and monitor web workspaces hosted in HiveCreatorActivity. workspaces
 * starts the gateway with a hub folder holding one plugin and a monitors snapshot, and open pairs
 * and taps a workspace. Each test calls the page's JavaScript bridge object directly, then reads
 * the reply the app evaluates back into the WebView through script and reply. The hub test also
 * checks that switching sections loads a new page and destroys the old WebView. The monitors test
 * drives the page callbacks by hand, since no page script runs.
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.Stubs;

/**
 * The hub, domain and monitor workspaces through HiveCreatorActivity, behind the gateway's CA pin,
 * against the gateway stand-in. Robolectric runs no page script: each test sends the page's
 * requests through its bridge and reads what the app hands back to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GatewayPin.class)
public class HiveWorkspacesTest {
    static Stubs workspaces(String... more) throws Exception {
        File hub = Files.createTempDirectory("hub").toFile();
        // One plugin, id p-sitemap, named Sitemap builder, which the hub test lists and then
        // invokes.
        Files.writeString(new File(hub, "plugins.json").toPath(), "[{\"id\":\"p-sitemap\",\"name\":\"Sitemap builder\"}]");
        File monitors = File.createTempFile("monitors", ".json");
        // In the snapshot, mind has three values and learning two; the monitors test counts the
        // three.
        Files.writeString(monitors.toPath(), "{\"collectedAt\":\"2026-12-16T10:00:00Z\",\"mind\":{\"values\":[1,2,3]},\"learning\":{\"values\":[4,5]}}");
        String[] base = {"--hub", hub.getPath(), "--monitors", monitors.getPath()};
        // copyOf pads the array with nulls, which arraycopy then fills with the extra options
        // after the base ones.
        String[] args = java.util.Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, args, base.length, more.length);
        return HiveCreatorActivityTest.gateway(args);
    }

    static HiveCreatorActivity open(String workspace) throws Exception {
        HiveCreatorActivity activity = HiveCreatorActivityTest.paired();
        WebShellTest.shown(activity, workspace, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        // Robolectric's window manager never reports the window shown, as a device's does; the monitors poll only then.
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity.getWindow().getDecorView(), "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
        WebShellTest.settle();
        return activity;
    }

    static WebView web(View root) { return MainActivityTest.find(root, WebView.class); }

    /** Waits for the script the app hands to the page that starts with PREFIX, and returns it. */
    static String script(WebView web, String prefix) throws Exception {
        // Polls up to 250 times 20 ms apart, over five seconds in all, idling the main looper each
        // round so posted evaluations run.
        for (int i = 0; i < 250; i++) {
            String script = shadowOf(web).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) return script;
            Thread.sleep(20);
            WebShellTest.idle();
        }
        // On timeout, the failure shows the last script seen.
        throw new AssertionError("no " + prefix + " in " + shadowOf(web).getLastEvaluatedJavascript());
    }

    /** The reply {ok, value|error} the app passed to window.FUNCTION for request ID. */
    static JSONObject reply(WebView web, String function, String id) throws Exception {
        String script = script(web, "window." + function + "(\"" + id + "\",");
        // A reply looks like window.HiveHubReceive("1","{\"ok\":true}"). The text between the
        // first '(' and the final ')' is wrapped in brackets and parsed as a JSON array, giving
        // ["1","{\"ok\":true}"]. Element 1 is then parsed again, into {"ok":true}.
        return new JSONObject(new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.length() - 1) + "]").getString(1));
    }

    @Test
    public void theHubListsASectionAndRunsAnItemAndRefusesAnUnknownSection() throws Exception {
        try (Stubs stubs = workspaces()) {
            HiveCreatorActivity activity = open("Hub");
            WebView web = web(activity.getWindow().getDecorView());
            // The page is loaded from assets with a fragment naming dark, en and the plugins
            // section.
            assertEquals("file:///android_asset/hub/index.html#dark:en:plugins", shadowOf(web).getLastLoadedUrl());
            HubWorkspace.Bridge bridge = (HubWorkspace.Bridge) shadowOf(web).getJavascriptInterface("HiveHubNative");
            // Each request carries its own id, and its reply is awaited by that id.
            bridge.request("1", "{\"section\":\"plugins\"}");
            assertEquals("Sitemap builder", reply(web, "HiveHubReceive", "1").getJSONObject("value").getJSONArray("items").getJSONObject(0).getString("name"));
            bridge.request("2", "{\"section\":\"invoke\",\"item\":\"p-sitemap\"}");
            // Invoking an item returns an invocation id, which a later invocation request reads
            // the result from.
            String invocation = reply(web, "HiveHubReceive", "2").getJSONObject("value").getString("id");
            bridge.request("3", new JSONObject().put("section", "invocation").put("id", invocation).toString());
            assertEquals("Sitemap builder ran", reply(web, "HiveHubReceive", "3").getJSONObject("value").getString("result"));
            // An unknown section is refused with ok false and invalid_hub_request.
            bridge.request("4", "{\"section\":\"secrets\"}");
            JSONObject refused = reply(web, "HiveHubReceive", "4");
            assertFalse(refused.getBoolean("ok"));
            assertEquals("invalid_hub_request", refused.getString("error"));
            // Tapping books loads a fresh WebView on the books section, and the one left must have
            // been destroyed.
            WebShellTest.shown(activity, "books", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
            assertEquals("file:///android_asset/hub/index.html#dark:en:books", shadowOf(web(activity.getWindow().getDecorView())).getLastLoadedUrl());
            assertTrue("the page left is closed", shadowOf(web).wasDestroyCalled());
        }
    }

    @Test
    public void aDomainsActionsChangeItsStateAndAnotherDomainOrActionIsRefused() throws Exception {
        try (Stubs stubs = workspaces()) {
            HiveCreatorActivity activity = open("Minecraft");
            WebView web = web(activity.getWindow().getDecorView());
            assertEquals("file:///android_asset/domain-workspace.html#minecraft:en", shadowOf(web).getLastLoadedUrl());
            DomainWorkspace.Bridge bridge = (DomainWorkspace.Bridge) shadowOf(web).getJavascriptInterface("HiveDomainNative");
            // An operation before the domain is managed is refused; once managed is true, the
            // operation is queued and approving it completes it.
            bridge.request("1", "{\"domain\":\"minecraft\",\"action\":\"operation\",\"name\":\"Backup\"}");
            assertEquals("domain_not_managed", reply(web, "HiveDomainReceive", "1").getString("error"));
            bridge.request("2", "{\"domain\":\"minecraft\",\"action\":\"manage\",\"managed\":true}");
            assertTrue(reply(web, "HiveDomainReceive", "2").getJSONObject("value").getBoolean("managed"));
            bridge.request("3", "{\"domain\":\"minecraft\",\"action\":\"operation\",\"name\":\"Backup\"}");
            String operation = reply(web, "HiveDomainReceive", "3").getJSONObject("value").getJSONArray("operations").getJSONObject(0).getString("id");
            bridge.request("4", new JSONObject().put("domain", "minecraft").put("action", "approve").put("id", operation).toString());
            assertEquals("completed", reply(web, "HiveDomainReceive", "4").getJSONObject("value").getJSONArray("operations").getJSONObject(0).getString("state"));
            bridge.request("5", "{\"domain\":\"minecraft\",\"action\":\"chat\",\"text\":\"Build a tower\"}");
            // The echo of the chat text is the second message in the list.
            assertEquals("You wrote: Build a tower", reply(web, "HiveDomainReceive", "5").getJSONObject("value").getJSONArray("messages").getJSONObject(1).getString("text"));
            // This bridge refuses a different domain and an unknown action with distinct errors.
            bridge.request("6", "{\"domain\":\"website\",\"action\":\"read\"}");
            assertEquals("wrong domain", reply(web, "HiveDomainReceive", "6").getString("error"));
            bridge.request("7", "{\"domain\":\"minecraft\",\"action\":\"delete\"}");
            assertEquals("invalid action", reply(web, "HiveDomainReceive", "7").getString("error"));
            // settings() posts its work, so idling lets the connection part with Pair device
            // appear.
            bridge.settings();
            WebShellTest.idle();
            assertNotNull("settings opens the connection part", WebShellTest.text(activity, "Pair device"));
            WebShellTest.shown(activity, "Website", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
            WebView website = web(activity.getWindow().getDecorView());
            ((DomainWorkspace.Bridge) shadowOf(website).getJavascriptInterface("HiveDomainNative")).request("8", "{\"domain\":\"website\",\"action\":\"read\"}");
            assertFalse(reply(website, "HiveDomainReceive", "8").getJSONObject("value").getBoolean("managed"));
        }
    }

    @Test
    public void theMonitorsDrawTheGatewaysSnapshotOrSayItIsUnavailableAndOpenOnePanelLarge() throws Exception {
        // The monitors endpoint fails with 503, so the first load reports unavailable.
        try (Stubs stubs = workspaces("--fail", "/v1/mobile/desktop/monitors:503:creator_channel_unavailable:1")) {
            HiveCreatorActivity activity = open("Monitors");
            WebView web = web(activity.getWindow().getDecorView());
            WebViewClient client = shadowOf(web).getWebViewClient();
            // onPageFinished is called by hand, standing for the page finishing its load, and the
            // app answers with HiveMonitors.unavailable().
            client.onPageFinished(web, "https://hive.local/");
            assertEquals("HiveMonitors.unavailable()", script(web, "HiveMonitors."));
            // Advancing the main looper three seconds lets the next poll run, which now succeeds.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
            String update = script(web, "HiveMonitors.update(");
            // substring(20) drops "HiveMonitors.update(", which is 20 characters, and the end
            // drops the closing ')', leaving the snapshot JSON.
            assertEquals(3, new JSONObject(update.substring(20, update.length() - 1)).getJSONObject("mind").getJSONArray("values").length());
            // Navigating to /fullscreen/mind opens a dialog with its own WebView whose data
            // filters to the mind panel, and navigating that to /close dismisses it.
            client.shouldOverrideUrlLoading(web, WebShellTest.request("https://hive.local/fullscreen/mind", true));
            Dialog large = ShadowDialog.getLatestDialog();
            assertTrue(large.isShowing());
            WebView panel = web(large.getWindow().getDecorView());
            assertTrue(shadowOf(panel).getLastLoadDataWithBaseURL().data.contains("c.dataset.monitor!==\"mind\""));
            shadowOf(panel).getWebViewClient().shouldOverrideUrlLoading(panel, WebShellTest.request("https://hive.local/close", true));
            assertFalse(large.isShowing());
        }
    }
}
