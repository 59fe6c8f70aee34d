/*
 * Checks NexusRcRules on plain JSON without an activity: device readiness and state, whether a job
 * ended well, and the bounds on paths, commands, progress and output. device builds a device
 * object that passes every readiness flag and has one ready tool per named operation, and each
 * case then changes a single field so one rule alone decides the result.
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** NexusRcRules' branches, which the Commander's devices, jobs and runs rest on. */
public class NexusRcRulesTest {
    /**
     * Each operation becomes a tool entry marked ready, and the device starts out online and
     * allowed to execute, under a hyphenated id.
     */
    static JSONObject device(String... operations) throws Exception {
        JSONArray tools = new JSONArray();
        for (String operation : operations) tools.put(new JSONObject().put("operation", operation).put("ready", true));
        return new JSONObject().put("id", "11111111-2222-3333-4444-555555555555").put("online", true).put("executionAllowed", true).put("tools", tools);
    }

    @Test
    public void readyNeedsAValidIdEveryFlagAndAReadyTool() throws Exception {
        assertTrue(NexusRcRules.ready(device("shell.command"), "shell.command"));
        assertFalse("other tool", NexusRcRules.ready(device("file.read"), "shell.command"));
        // Replacing the id with a short name such as pc-1 is enough to make the device not ready.
        assertFalse("bad id", NexusRcRules.ready(device("shell.command").put("id", "pc-1"), "shell.command"));
        // The flags must be real booleans: online given as the string true is rejected.
        assertFalse("online as text", NexusRcRules.ready(device("shell.command").put("online", "true"), "shell.command"));
        assertFalse("paused", NexusRcRules.ready(device("shell.command").put("local_paused", true), "shell.command"));
        assertFalse("tool not ready", NexusRcRules.ready(device().put("tools", new JSONArray().put(new JSONObject().put("operation", "shell.command"))), "shell.command"));
        // tools set to JSON null counts as having no tools and yields false rather than an error.
        assertFalse("no tools", NexusRcRules.ready(device().put("tools", JSONObject.NULL), "shell.command"));
        // desktopReady needs all three desktop operations ready; dropping desktop.close alone
        // makes it fail.
        assertTrue(NexusRcRules.desktopReady(device("desktop.open", "desktop.frame", "desktop.close")));
        assertFalse(NexusRcRules.desktopReady(device("desktop.open", "desktop.frame")));
    }

    @Test
    public void stateFollowsItsOrderOfPrecedence() throws Exception {
        // The cases are ordered by precedence: null is revoked, revoked wins over offline, paused
        // wins over offline, offline wins over restricted, and only a device passing every check
        // is ready.
        assertEquals("revoked", NexusRcRules.state(null));
        assertEquals("revoked", NexusRcRules.state(device().put("revoked", true).put("online", false)));
        assertEquals("paused", NexusRcRules.state(device().put("local_paused", true).put("online", false)));
        assertEquals("offline", NexusRcRules.state(device().put("online", false).put("executionAllowed", false)));
        assertEquals("restricted", NexusRcRules.state(device().put("executionAllowed", false)));
        assertEquals("ready", NexusRcRules.state(device()));
    }

    @Test
    public void aJobEndsWellOnlyCompletedWithExitZeroAndExplicitFlags() throws Exception {
        JSONObject job = new JSONObject().put("state", "completed");
        // exit_code given as the double 0.0 passes, while the string 0 and the code 2 fail;
        // cancelled as JSON null also fails, so the flags have to be explicit false.
        JSONObject result = new JSONObject().put("exit_code", 0.0).put("timed_out", false).put("cancelled", false);
        assertTrue(NexusRcRules.terminalSuccess(job, result));
        assertFalse(NexusRcRules.terminalSuccess(new JSONObject().put("state", "failed"), result));
        assertFalse(NexusRcRules.terminalSuccess(job, new JSONObject(result.toString()).put("exit_code", "0")));
        assertFalse(NexusRcRules.terminalSuccess(job, new JSONObject(result.toString()).put("exit_code", 2)));
        assertFalse(NexusRcRules.terminalSuccess(job, new JSONObject(result.toString()).put("timed_out", true)));
        assertFalse(NexusRcRules.terminalSuccess(job, new JSONObject(result.toString()).put("cancelled", JSONObject.NULL)));
        assertFalse(NexusRcRules.terminalSuccess(job, null));
        assertTrue(NexusRcRules.terminal("interrupted"));
        assertFalse(NexusRcRules.terminal("running"));
    }

    @Test
    public void inputsProgressAndOutputKeepTheirBounds() throws Exception {
        assertTrue(NexusRcRules.validPath("/var/log/hive.log"));
        assertFalse(NexusRcRules.validPath(" "));
        assertFalse(NexusRcRules.validPath("a\nb"));
        // A path fails on a blank value, a newline or 4097 characters, while a command may hold
        // newlines and fails on a NUL character or 16001 characters.
        assertFalse(NexusRcRules.validPath("x".repeat(4097)));
        assertTrue(NexusRcRules.validCommand("echo a\necho b"));
        assertFalse(NexusRcRules.validCommand("echo \0"));
        assertFalse(NexusRcRules.validCommand("x".repeat(16001)));
        // progress clamps into 0 to 100, so 150 reads as 100 and -5 as 0, and a null object reads
        // as 0.
        assertEquals(100, NexusRcRules.progress(new JSONObject().put("progress", 150)));
        assertEquals(0, NexusRcRules.progress(new JSONObject().put("progress", -5)));
        assertEquals(0, NexusRcRules.progress(null));
        // A 60001-character input comes back with length 60004, and null comes back as an empty
        // string.
        assertEquals(60_004, NexusRcRules.bounded("x".repeat(60_001)).length());
        assertEquals("", NexusRcRules.bounded(null));
    }
}
