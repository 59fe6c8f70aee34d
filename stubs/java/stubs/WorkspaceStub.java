/*
 * Stand-in of the Creator workspaces behind the HIVE gateway (README, 'Stand-ins'): the hub's lists
 * (/v1/mobile/hub), the minecraft and website domains (/v1/mobile/desktop/domain) and the mind
 * monitors' snapshot (/v1/mobile/desktop/monitors). What the laptop runs is not rebuilt: the lists
 * and the snapshot come from files of the run, invocations and domain actions are recorded in a
 * state that the next request reports. Options:
 *   --hub DIR        plugins.json, books.json, learning.json, tools.json: JSON arrays of {id, name, ...}
 *   --domains FILE   {"minecraft": {...}, "website": {...}}: each domain's starting state
 *   --monitors FILE  the monitors' snapshot
 */
package stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Stubs.Refusal;

final class WorkspaceStub {
    private final Map<String, List<String>> options;
    private final Map<String, JSONObject> invocations = new HashMap<>();
    private final JSONObject domains;

    WorkspaceStub(Map<String, List<String>> options) throws Exception {
        this.options = options;
        String file = Stubs.option(options, "domains", null);
        domains = file == null ? new JSONObject() : new JSONObject(Files.readString(new File(file).toPath()));
        for (String domain : new String[]{"minecraft", "website"}) {
            JSONObject state = domains.optJSONObject(domain) == null ? new JSONObject() : domains.getJSONObject(domain);
            domains.put(domain, state.put("domain", domain).put("managed", state.optBoolean("managed"))
                .put("operations", state.optJSONArray("operations") == null ? new JSONArray() : state.getJSONArray("operations"))
                .put("messages", state.optJSONArray("messages") == null ? new JSONArray() : state.getJSONArray("messages")));
        }
    }

    /** The hub: a section's list, an item invoked (recorded), or an invocation's record. */
    synchronized JSONObject hub(JSONObject request) throws Exception {
        String section = request.getString("section");
        if (section.equals("invocation")) {
            JSONObject found = invocations.get(request.optString("id"));
            if (found == null) throw new Refusal(409, "invocation_not_found");
            return found;
        }
        if (section.equals("invoke")) {
            for (String list : new String[]{"plugins", "books", "learning", "tools"}) {
                JSONArray items = items(list);
                for (int i = 0; i < items.length(); i++) {
                    if (!items.getJSONObject(i).optString("id").equals(request.optString("item"))) continue;
                    JSONObject invocation = new JSONObject().put("id", UUID.randomUUID().toString()).put("item", request.getString("item"))
                        .put("section", list).put("state", "completed").put("result", items.getJSONObject(i).optString("name") + " ran");
                    invocations.put(invocation.getString("id"), invocation);
                    return invocation;
                }
            }
            throw new Refusal(409, "item_not_found");
        }
        return new JSONObject().put("section", section).put("items", items(section));
    }

    private JSONArray items(String section) throws Exception {
        File file = new File(Stubs.option(options, "hub", "-"), section + ".json");
        return file.isFile() ? new JSONArray(Files.readString(file.toPath())) : new JSONArray();
    }

    /** A domain's action on its state; every action answers the state as it is after it. */
    synchronized JSONObject domain(JSONObject request) throws Exception {
        JSONObject state = domains.optJSONObject(request.optString("domain"));
        if (state == null) throw new Refusal(409, "domain_unknown");
        JSONArray operations = state.getJSONArray("operations");
        switch (request.optString("action")) {
            case "read": break;
            case "manage": state.put("managed", request.optBoolean("managed")); break;
            case "operation":
                if (!state.getBoolean("managed")) throw new Refusal(409, "domain_not_managed");
                operations.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("name", request.getString("name")).put("state", "awaiting_approval"));
                break;
            case "approve": operation(operations, request.optString("id"), "awaiting_approval").put("state", "completed"); break;
            case "stop": operation(operations, request.optString("id"), "awaiting_approval").put("state", "stopped"); break;
            case "chat":
                state.getJSONArray("messages").put(new JSONObject().put("role", "user").put("text", request.getString("text")))
                    .put(new JSONObject().put("role", "hive").put("text", "You wrote: " + request.getString("text")));
                break;
            default: throw new Refusal(409, "action_unknown");
        }
        return state;
    }

    private static JSONObject operation(JSONArray operations, String id, String state) throws Exception {
        for (int i = 0; i < operations.length(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            if (operation.getString("id").equals(id) && operation.getString("state").equals(state)) return operation;
        }
        throw new Refusal(409, "operation_not_waiting");
    }

    JSONObject monitors() throws Exception {
        String file = Stubs.option(options, "monitors", null);
        if (file == null) throw new Refusal(409, "monitors_unavailable");
        return new JSONObject(Files.readString(new File(file).toPath()));
    }
}
