/*
 * Turns tool names and run states into short Dutch labels for display. action sorts a name into
 * one of a fixed set of phrases by testing substrings in a set order. step adds a status text, and
 * aside picks a one-line remark from the failure count, the running flag and the name.
 */
package eu.galvivo.creator.mobile;

import java.util.Locale;

/** Hive explains actions in Dutch. Raw snake_case belongs in compiler errors. */
public final class ToolDescriptions {
    private ToolDescriptions() {}

    public static String action(String name) {
        // Case and hyphens are normalised first, so "Web-Search" becomes "web_search" and is
        // matched the same way as the snake_case form.
        String value = name == null ? "" : name.toLowerCase(Locale.ROOT).replace('-', '_');
        // The first match wins, so the order is part of the mapping. For example, "search_files"
        // is caught at the file-search rule before the general "search" rule, and "fleet_status"
        // is caught before plain "status".
        if (value.contains("update_plan")) return "Werkplan bijwerken";
        if (value.contains("recall") || value.contains("memory_search")) return "Eerdere kennis terugzoeken";
        if (value.contains("cms") || value.contains("website")) return "Website beheren";
        if (value.contains("game_plan")) return "Spelvoorstel uitwerken";
        if (value.contains("screenshot") || value.contains("screen_capture")) return "Scherm bekijken";
        if (value.contains("write_file") || value.contains("save_file")) return "Een bestand opslaan";
        if (value.contains("edit") || value.contains("patch")) return "Een bestand aanpassen";
        if (value.contains("read_file")) return "Een bestand lezen";
        if (value.contains("list_files") || value.contains("search_files")) return "Bestanden doorzoeken";
        // A name such as "website_edit" never gets here because the earlier "website" rule already
        // matched it. Only names that passed every check above reach this "web" test.
        if (value.contains("web") || value.contains("search") || value.contains("research")) return "Informatie opzoeken";
        if (value.contains("run_script") || value.contains("start_process")
                || value.contains("execute") || value.contains("exec_command")) return "Een opdracht uitvoeren";
        if (value.contains("test") || value.contains("verify") || value.contains("lint")) return "Het resultaat testen";
        if (value.contains("build") || value.contains("compile")) return "Het programma bouwen";
        if (value.contains("download")) return "Een bestand downloaden";
        if (value.contains("install")) return "Gereedschap installeren";
        if (value.contains("catalog") || value.contains("mcp_tools") || value.contains("capabilit")) {
            return "Beschikbare gereedschappen bekijken";
        }
        if (value.contains("fleet_status") || value.contains("network_status")) return "Verbonden computers controleren";
        if (value.contains("status") || value.contains("inspect") || value.contains("diagnos")) return "De huidige toestand controleren";
        if (value.contains("delegate") || value.contains("team")) return "Werk verdelen binnen het Hive-team";
        if (value.contains("image") || value.contains("texture")) return "Een afbeelding voorbereiden";
        if (value.contains("speech") || value.contains("voice")) return "Spraak voorbereiden";
        // Any name that matches none of the rules, including null or empty, gets this generic
        // label.
        return "Een bewerking uitvoeren";
    }

    /**
     * Running states are split into queued, cancelling and all others. Of the finished states,
     * only "completed" gets its own text, and the rest use ConversationModel.stateLabel. The
     * action and the status are joined with " · ".
     */
    public static String step(String name, String state) {
        String status = ConversationModel.isRunning(state)
                ? (state.equals("queued") ? "In wachtrij" : state.equals("cancelling") ? "Wordt gestopt" : "Bezig")
                : (state.equals("completed") ? "Uitgevoerd" : ConversationModel.stateLabel(state));
        return action(name) + " · " + status;
    }

    /**
     * Failures take priority over running, and running takes priority over the file-save case.
     * Unlike action, the name is checked as given, without lowercasing.
     */
    public static String aside(String name, boolean running, int failed) {
        if (failed > 0) return "De computer sputtert tegen. Dat telt dus niet als klaar.";
        if (running) return "De computer doet het werk. Eindelijk.";
        if (name != null && (name.contains("write_file") || name.contains("save_file"))) return "De bits staan op hun plek.";
        return "Gereedschap gebruikt, geen toverstaf.";
    }
}
