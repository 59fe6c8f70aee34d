/*
 * Stand-in of the site https://webchat.example (README, 'Stand-ins'): sign-in, sessions and file
 * downloads for the app's native calls. Accounts and files come from the run:
 *   --account name:password:role:accountKey[:disabled,applications]   (role operator or customer)
 *   --files DIR    files served under /downloads/NAME to a signed-in session
 *   --unified accountKey=FILE   the /api/unified-account reply (profile, products, artifacts,
 *                  tickets) for that account's session
 *   the media studio's options: StudioStub; the remote control's: RemoteStub; the chat's: ChatStub
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteStub implements Stubs.Handler {
    static final String COOKIE = "hive_session";

    record Account(String name, String password, String role, String key, List<String> disabled) {}

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final File files;
    private final Map<String, File> unified = new HashMap<>();
    private final StudioStub studio;
    private final RemoteStub remote;
    private final ChatStub chat;

    SiteStub(Map<String, List<String>> options) throws Exception {
        for (String value : options.getOrDefault("account", List.of())) {
            String[] parts = value.split(":", 5);
            if (parts.length < 4) throw new IllegalArgumentException("--account name:password:role:accountKey[:disabled]");
            List<String> disabled = parts.length == 5 && !parts[4].isEmpty() ? Arrays.asList(parts[4].split(",")) : List.of();
            accounts.put(parts[0], new Account(parts[0], parts[1], parts[2], parts[3], disabled));
        }
        for (String value : options.getOrDefault("unified", List.of())) {
            String[] parts = value.split("=", 2);
            unified.put(parts[0], new File(parts[1]));
        }
        String directory = options.getOrDefault("files", List.of("")).get(0);
        files = directory.isEmpty() ? null : new File(directory);
        studio = new StudioStub(options);
        remote = new RemoteStub(options);
        chat = new ChatStub(options);
    }

    @Override public void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        Account account = sessions.get(String.valueOf(Stubs.cookie(exchange, COOKIE)));
        if (method.equals("GET") && path.equals("/api/auth/session")) {
            JSONObject reply = new JSONObject().put("authenticated", account != null).put("role", account == null ? "guest" : account.role());
            if (account != null) {
                reply.put("name", account.name()).put("accountKey", account.key()).put("disabledApplications", new JSONArray(account.disabled()));
            }
            Stubs.json(exchange, 200, reply);
        } else if (method.equals("POST") && path.equals("/api/auth/login")) {
            JSONObject request = new JSONObject(new String(Stubs.body(exchange, 16_384), StandardCharsets.UTF_8));
            if (!signIn(exchange, request.optString("username"), request.optString("password"), request.optBoolean("remember"))) return;
            Stubs.json(exchange, 200, new JSONObject().put("ok", true));
        } else if (method.equals("POST") && path.equals("/api/public-login")) {
            Map<String, String> form = Stubs.form(new String(Stubs.body(exchange, 16_384), StandardCharsets.UTF_8));
            if (!signIn(exchange, form.getOrDefault("log", ""), form.getOrDefault("pwd", ""), "1".equals(form.get("remember")))) return;
            exchange.getResponseHeaders().set("Location", "/werkruimte");
            Stubs.send(exchange, 303, "text/plain", new byte[0]);
        } else if (method.equals("POST") && path.equals("/api/auth/logout")) {
            String token = Stubs.cookie(exchange, COOKIE);
            if (token != null) sessions.remove(token);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0; Secure; HttpOnly");
            Stubs.json(exchange, 200, new JSONObject().put("ok", true));
        } else if (method.equals("GET") && path.equals("/api/unified-account")) {
            File file = account == null ? null : unified.get(account.key());
            if (account == null) Stubs.json(exchange, 401, new JSONObject().put("error", "sign in"));
            else if (file == null) Stubs.json(exchange, 404, new JSONObject().put("error", "no account data"));
            else Stubs.json(exchange, 200, new JSONObject(Files.readString(file.toPath())));
        } else if (method.equals("GET") && path.startsWith("/downloads/")) {
            File file = files == null ? null : new File(files, path.substring("/downloads/".length()));
            if (account == null) Stubs.json(exchange, 401, new JSONObject().put("error", "sign in"));
            else if (file == null || !file.isFile() || !file.getParentFile().equals(files)) Stubs.json(exchange, 404, new JSONObject().put("error", "not found"));
            else Stubs.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else if (path.equals("/api/v1/stream") || path.equals("/api/v1/models") || path.startsWith("/api/v1/conversations")
            || path.startsWith("/api/v1/attachments") || path.equals("/hive-natural-speech")) {
            chat.handle(exchange, account, method, path);
        } else if (path.startsWith("/api/v1/remote/")) {
            remote.handle(exchange, account, method, path);
        } else if (path.startsWith("/hive-media-api/")) {
            studio.handle(exchange, account, method, path);
        } else {
            Stubs.json(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }

    /** Answers 401 itself when the name or password is wrong. */
    private boolean signIn(HttpExchange exchange, String name, String password, boolean remember) throws Exception {
        Account account = accounts.get(name.trim());
        if (account == null || !account.password().equals(password)) {
            Stubs.json(exchange, 401, new JSONObject().put("error", "invalid credentials"));
            return false;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = java.util.HexFormat.of().formatHex(bytes);
        sessions.put(token, account);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; Secure; HttpOnly; SameSite=Lax" + (remember ? "; Max-Age=2592000" : ""));
        return true;
    }
}
