/*
 * Stand-in of the HIVE gateway (README, 'Stand-ins'), which relays the app's calls to the Creator
 * program on the user's laptop; neither is rebuilt. It listens on 127.0.0.1:8943 (Stubs) with the
 * stand-ins' certificate, which names ip:127.0.0.1. Pairing turns a one-time code into a token;
 * every other call needs a live token. Options:
 *   --gateway-code CODE       a one-time pairing code (may repeat); a pairing uses it up
 *   --nexus FILE              the NEXUS summary (hive.nexus.mobile/v1) the gateway relays
 * The laptop's calls (/v1/mobile/desktop/) go to LaptopStub, the hub's, the domains' and the
 * monitors' to WorkspaceStub; the v1 update offer is the update stand-in's (--update-apk and the
 * rest); Stubs' --fail makes a path answer an error.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class GatewayStub implements Stubs.Handler {
    private final Map<String, List<String>> options;
    private final UpdateStub updates;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    /** Issued tokens; a revoked one stays, as false. */
    private final Map<String, Boolean> tokens = new ConcurrentHashMap<>();
    private final LaptopStub laptop;
    private final WorkspaceStub workspaces;

    GatewayStub(Map<String, List<String>> options, UpdateStub updates) throws Exception {
        this.options = options;
        this.updates = updates;
        codes.addAll(options.getOrDefault("gateway-code", List.of()));
        laptop = new LaptopStub(options);
        workspaces = new WorkspaceStub(options);
    }

    @Override public void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        if (method.equals("POST") && path.equals("/v1/mobile/pair")) {
            pair(exchange, new JSONObject(new String(Stubs.body(exchange, 4096), StandardCharsets.UTF_8)));
        } else if (!tokens.getOrDefault(token, false)) {
            Stubs.json(exchange, 401, new JSONObject().put("error", tokens.containsKey(token) ? "pairing_revoked" : "unauthorized"));
        } else if (method.equals("POST") && path.equals("/v1/mobile/revoke")) {
            tokens.put(token, false);
            Stubs.json(exchange, 200, new JSONObject().put("revoked", true));
        } else if (path.equals("/v1/mobile/hub") || path.equals("/v1/mobile/desktop/domain") || path.equals("/v1/mobile/desktop/monitors")) {
            workspace(exchange, path);
        } else if (path.startsWith("/v1/mobile/desktop/")) {
            laptop.handle(exchange, path, exchange.getRequestHeaders().getFirst("Idempotency-Key"));
        } else if (path.equals("/v1/mobile/nexus/summary") && options.containsKey("nexus")) {
            Stubs.send(exchange, 200, "application/json", Files.readAllBytes(new File(Stubs.option(options, "nexus", "")).toPath()));
        } else if (path.startsWith("/v1/mobile/updates/")) {
            updates.serve(exchange, path, "v1");
        } else {
            Stubs.json(exchange, 404, new JSONObject().put("error", "not_found"));
        }
    }

    /** The workspaces' calls; a refused one answers 409 {"error": CODE}. */
    private void workspace(HttpExchange exchange, String path) throws Exception {
        JSONObject request = exchange.getRequestMethod().equals("POST")
            ? new JSONObject(new String(Stubs.body(exchange, 400_000), StandardCharsets.UTF_8)) : null;
        Stubs.json(exchange, 200, path.endsWith("/hub") ? workspaces.hub(request) : path.endsWith("/domain") ? workspaces.domain(request) : workspaces.monitors());
    }

    /** A right code, once: a token of 32 random bytes (43 characters of base64url) and the device's name. */
    private void pair(HttpExchange exchange, JSONObject request) throws Exception {
        if (!codes.remove(request.optString("code"))) {
            Stubs.json(exchange, 403, new JSONObject().put("error", "pairing_code_invalid"));
            return;
        }
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        tokens.put(token, true);
        String name = request.optString("name").trim();
        Stubs.json(exchange, 200, new JSONObject().put("token", token).put("deviceName", name.isEmpty() ? "Android" : name));
    }
}
