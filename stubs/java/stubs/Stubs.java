/*
 * Stand-ins for the servers the app calls and that can't be had here (README, 'Stand-ins'): one
 * HTTPS listener on 127.0.0.1:443 that hands each request to the stand-in of its Host header, and
 * the HIVE gateway's on 127.0.0.1:8943. The tests and the start command run it in their own JVM,
 * which resolves the app's host names here (stubs/hosts) and trusts its certificate
 * (stubs/make-cert.sh).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Stubs implements AutoCloseable {
    private final HttpsServer server, gatewayServer;
    private final ExecutorService pool;
    private final Map<String, Object[]> failures = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, Handler> hosts = new HashMap<>();

    /** A stand-in of one host; what it throws is answered 500. */
    interface Handler { void handle(HttpExchange exchange) throws Exception; }
    public final SiteStub site;
    public final UpdateStub updates;
    public final GatewayStub gateway;

    /** Options are "--name value" pairs, a name may repeat; each stand-in says which it reads. */
    private Stubs(Map<String, List<String>> options) throws Exception {
        site = new SiteStub(options);
        hosts.put("webchat.example", site);
        updates = new UpdateStub(options);
        hosts.put("updates.example", updates);
        FeedStub feeds = new FeedStub(options);
        for (String host : new String[]{"earthquake.usgs.gov", "mastodon.social", "api.tidesandcurrents.noaa.gov", "files.mastodon.social"}) {
            hosts.put(host, feeds);
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/stubs.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, password);
        // The default provider: under Robolectric that is Conscrypt, whose EC parameters SunJSSE can't load.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        // Loads the engine's classes now: once Robolectric puts Conscrypt first, SunJSSE can't load them.
        tls.createSSLEngine();
        pool = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stubs");
            thread.setDaemon(true);
            return thread;
        });
        for (String failure : options.getOrDefault("fail", List.of())) {
            String[] parts = failure.split(":");
            failures.put(parts[0], new Object[]{Integer.parseInt(parts[1]), parts[2], parts.length > 3 ? Integer.parseInt(parts[3]) : Integer.MAX_VALUE});
        }
        server = listen(443, tls, exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Handler handler = hosts.get(host.toLowerCase(Locale.ROOT));
            if (handler == null) send(exchange, 404, "text/plain", "unknown host".getBytes(StandardCharsets.UTF_8));
            else handler.handle(exchange);
        });
        gateway = new GatewayStub(options, updates);
        gatewayServer = listen(8943, tls, gateway);
    }

    /** A listener on 127.0.0.1:PORT; a path the run makes fail (--fail PATH:STATUS:CODE[:TIMES]) answers {"error": CODE}. */
    private HttpsServer listen(int port, SSLContext tls, Handler handler) throws IOException {
        HttpsServer listener = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        listener.setHttpsConfigurator(new HttpsConfigurator(tls));
        listener.setExecutor(pool);
        listener.createContext("/", exchange -> {
            try {
                Object[] failure = failures.get(exchange.getRequestURI().getPath());
                if (failure != null && (int) failure[2] > 0) {
                    failure[2] = (int) failure[2] - 1;
                    json(exchange, (int) failure[0], new JSONObject().put("error", failure[1]));
                } else handler.handle(exchange);
            } catch (Refusal refusal) {
                send(exchange, refusal.status, "application/json; charset=utf-8", ("{\"error\":" + JSONObject.quote(refusal.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
            } catch (Exception error) {
                send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        listener.start();
        return listener;
    }

    public static Stubs start(String... args) throws Exception {
        Map<String, List<String>> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) throw new IllegalArgumentException("Expected --name value: " + args[i]);
            options.computeIfAbsent(args[i].substring(2), key -> new ArrayList<>()).add(args[i + 1]);
        }
        return new Stubs(options);
    }

    /** Runs the stand-ins until the process ends. */
    public static void main(String[] args) throws Exception {
        start(args);
        System.out.println("stubs: listening on https://127.0.0.1:443 and, the gateway, :8943");
        Thread.currentThread().join();
    }

    @Override public void close() {
        server.stop(0);
        gatewayServer.stop(0);
        pool.shutdownNow();
    }

    /** A request a stand-in refuses: the app sees STATUS and {"error": CODE}. */
    static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String code) { super(code); this.status = status; }
    }

    /** The last value a run gives for NAME, or FALLBACK. */
    static String option(Map<String, List<String>> options, String name, String fallback) {
        List<String> values = options.getOrDefault(name, List.of());
        return values.isEmpty() ? fallback : values.get(values.size() - 1);
    }

    /** A PCM WAV of SAMPLES 8-bit samples of silence at 8 kHz, mono. */
    public static byte[] silence(int samples) {
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.putInt(0x46464952).putInt(36 + samples).putInt(0x45564157).putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).putInt(0x61746164).putInt(samples);
        return wav.array();
    }

    static byte[] body(HttpExchange exchange, int limit) throws IOException {
        try (InputStream input = exchange.getRequestBody(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {
                if (output.size() + count > limit) throw new IOException("Request too large");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) return pair[1];
            }
        }
        return null;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
