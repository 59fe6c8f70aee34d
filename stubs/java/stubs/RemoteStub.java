/*
 * Stand-in of the site's remote-control endpoints (/api/v1/remote, README 'Stand-ins'), behind
 * SiteStub's sessions. The server that commands the computers is not rebuilt: the devices, how
 * their jobs end and the desktop's frames come from the run, and each job given is recorded.
 *   --rc-device id:name:platform:agent:flags:operations   flags from online,allowed,paused,revoked;
 *                  operations (comma list) are the device's ready tools
 *   --rc-job operation:state:progress:exit_code:output    how jobs of that operation are reported
 *                  (otherwise queued at 0 %)
 *   --rc-frames DIR   JPEG files that desktop.frame jobs serve in turn
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteStub {
    private final JSONArray devices = new JSONArray();
    private final Map<String, String[]> outcomes = new HashMap<>();
    private final List<JSONObject> jobs = new ArrayList<>();
    private final Map<String, File> frames = new HashMap<>();
    private final File[] frameFiles;
    private int nextFrame;

    RemoteStub(Map<String, List<String>> options) throws Exception {
        for (String value : options.getOrDefault("rc-device", List.of())) {
            String[] parts = value.split(":", 6);
            List<String> flags = Arrays.asList(parts[4].split(","));
            JSONArray tools = new JSONArray();
            for (String operation : parts[5].split(",")) if (!operation.isEmpty()) tools.put(new JSONObject().put("operation", operation).put("ready", true));
            devices.put(new JSONObject().put("id", parts[0]).put("name", parts[1]).put("platform", parts[2]).put("agent_version", parts[3])
                .put("online", flags.contains("online")).put("executionAllowed", flags.contains("allowed"))
                .put("local_paused", flags.contains("paused")).put("revoked", flags.contains("revoked")).put("tools", tools));
        }
        for (String value : options.getOrDefault("rc-job", List.of())) {
            String[] parts = value.split(":", 5);
            outcomes.put(parts[0], parts);
        }
        String directory = options.getOrDefault("rc-frames", List.of("")).get(0);
        File[] listed = directory.isEmpty() ? null : new File(directory).listFiles((dir, name) -> name.endsWith(".jpg"));
        frameFiles = listed == null ? new File[0] : listed;
        Arrays.sort(frameFiles);
    }

    private JSONObject device(String id) throws Exception {
        for (int i = 0; i < devices.length(); i++) if (devices.getJSONObject(i).getString("id").equals(id)) return devices.getJSONObject(i);
        return null;
    }

    private static boolean ready(JSONObject device, String operation) throws Exception {
        if (!device.getBoolean("online") || !device.getBoolean("executionAllowed") || device.getBoolean("local_paused") || device.getBoolean("revoked")) return false;
        JSONArray tools = device.getJSONArray("tools");
        for (int i = 0; i < tools.length(); i++) if (tools.getJSONObject(i).getString("operation").equals(operation)) return true;
        return false;
    }

    private JSONObject job(String id) {
        for (JSONObject job : jobs) if (job.optString("id").equals(id)) return job;
        return null;
    }

    synchronized void handle(HttpExchange exchange, SiteStub.Account account, String method, String path) throws Exception {
        if (account == null) { Stubs.json(exchange, 401, new JSONObject().put("error", "sign in")); return; }
        String[] parts = path.substring("/api/v1/remote/".length()).split("/");
        if (method.equals("GET") && path.equals("/api/v1/remote/devices")) {
            Stubs.json(exchange, 200, new JSONObject().put("devices", devices));
        } else if (method.equals("GET") && path.equals("/api/v1/remote/jobs")) {
            Stubs.json(exchange, 200, new JSONObject().put("jobs", new JSONArray(jobs)));
        } else if (method.equals("POST") && parts.length == 3 && parts[0].equals("devices") && parts[2].equals("jobs")) {
            JSONObject device = device(parts[1]);
            JSONObject request = new JSONObject(new String(Stubs.body(exchange, 65_536), StandardCharsets.UTF_8));
            String operation = request.optString("operation");
            if (device == null) { Stubs.json(exchange, 404, new JSONObject().put("error", "no such device")); return; }
            if (!ready(device, operation)) { Stubs.json(exchange, 409, new JSONObject().put("error", "device not ready")); return; }
            String[] outcome = outcomes.getOrDefault(operation, new String[]{operation, "queued", "0", "", ""});
            String id = UUID.randomUUID().toString();
            JSONObject result = new JSONObject().put("timed_out", false).put("cancelled", false).put("output", outcome[4]);
            if (!outcome[3].isEmpty()) result.put("exit_code", Integer.parseInt(outcome[3]));
            if (operation.equals("desktop.open")) result.put("sessionId", UUID.randomUUID().toString());
            if (operation.equals("desktop.frame") && frameFiles.length > 0) frames.put(id, frameFiles[nextFrame++ % frameFiles.length]);
            String title = request.optString("command", request.optString("path", operation));
            JSONObject job = new JSONObject().put("id", id).put("device_id", parts[1]).put("operation", operation).put("tool", operation)
                .put("title", title.length() > 80 ? title.substring(0, 80) : title).put("request", request)
                .put("state", outcome[1]).put("progress", Integer.parseInt(outcome[2])).put("result", result);
            jobs.add(job);
            Stubs.json(exchange, 201, job);
        } else if (method.equals("GET") && parts.length == 2 && parts[0].equals("jobs")) {
            JSONObject job = job(parts[1]);
            if (job == null) Stubs.json(exchange, 404, new JSONObject().put("error", "no such job"));
            else Stubs.json(exchange, 200, job);
        } else if (method.equals("GET") && parts.length == 3 && parts[0].equals("jobs") && parts[2].equals("frame")) {
            File frame = frames.get(parts[1]);
            if (frame == null) Stubs.json(exchange, 404, new JSONObject().put("error", "no frame"));
            else Stubs.send(exchange, 200, "image/jpeg", Files.readAllBytes(frame.toPath()));
        } else {
            Stubs.json(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }
}
