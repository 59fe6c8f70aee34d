/*
 * Decides from device and job JSON whether a remote device can run an operation, which state label
 * it gets and whether a job ended in success. It also validates paths and commands and clamps
 * progress values and output text. Every method is a static check with no shared state.
 */
package eu.galvivo.creator.mobile;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure predicates over device and job JSON for the mobile control client. */
public final class NexusRcRules {
    private NexusRcRules() {
    }

    /**
     * Only a real JSON boolean true counts; the string "true" or the number 1 give false.
     */
    static boolean yes(JSONObject object, String field) {
        return object != null && Boolean.TRUE.equals(object.opt(field));
    }

    /**
     * A device qualifies only if its id is a UUID, it is online and allowed to execute, it is
     * neither paused nor revoked, and some tool entry names this operation and is ready. A missing
     * tools array gives false.
     */
    public static boolean ready(JSONObject device, String operation) {
        if (device == null || !NexusNativeApi.id(device.optString("id"))
            || !yes(device, "online") || !yes(device, "executionAllowed")
            || yes(device, "local_paused") || yes(device, "revoked")) return false;
        JSONArray tools = device.optJSONArray("tools");
        if (tools == null) return false;
        for (int i = 0; i < tools.length(); i += 1) {
            JSONObject tool = tools.optJSONObject(i);
            if (tool != null && operation.equals(tool.optString("operation")) && yes(tool, "ready"))
                return true;
        }
        return false;
    }

    public static boolean desktopReady(JSONObject device) {
        return ready(device, "desktop.open") && ready(device, "desktop.frame")
            && ready(device, "desktop.close");
    }

    public static String state(JSONObject device) {
        // The checks run in priority order, so a device that is both revoked and offline reports
        // revoked.
        if (device == null || yes(device, "revoked")) return "revoked";
        if (yes(device, "local_paused")) return "paused";
        if (!yes(device, "online")) return "offline";
        if (!yes(device, "executionAllowed")) return "restricted";
        return "ready";
    }

    public static boolean terminal(String state) {
        return Arrays.asList("completed", "failed", "cancelled", "interrupted").contains(state);
    }

    /**
     * Success needs state completed, a numeric exit_code equal to 0, and timed_out and cancelled
     * present as boolean false; a missing flag counts as failure.
     */
    public static boolean terminalSuccess(JSONObject job, JSONObject result) {
        return job != null && result != null && "completed".equals(job.optString("state"))
            && result.opt("exit_code") instanceof Number
            && ((Number) result.opt("exit_code")).doubleValue() == 0
            && Boolean.FALSE.equals(result.opt("timed_out"))
            && Boolean.FALSE.equals(result.opt("cancelled"));
    }

    public static boolean validPath(String path) {
        return path != null && !path.trim().isEmpty() && path.length() <= 4096
            && path.indexOf('\0') < 0 && path.indexOf('\r') < 0 && path.indexOf('\n') < 0;
    }

    public static boolean validCommand(String command) {
        return command != null && !command.trim().isEmpty() && command.length() <= 16000
            && command.indexOf('\0') < 0;
    }

    public static int progress(JSONObject job) {
        // Clamps to the range 0 to 100: for example, 150 becomes 100, and a missing or non-numeric
        // value gives 0.
        return job == null ? 0 : Math.max(0, Math.min(100, job.optInt("progress")));
    }

    public static String bounded(String text) {
        if (text == null) return "";
        // Text longer than 60,000 characters is cut to that length and marked with " ...".
        return text.length() > 60_000 ? text.substring(0, 60_000) + " ..." : text;
    }
}
