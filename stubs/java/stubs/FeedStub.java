/*
 * Stand-in of the public feeds NexusWorldActivity reads (README, 'Stand-ins'): the USGS day summary
 * (earthquake.usgs.gov), the mastodon.social tag timeline, the NOAA datagetter
 * (api.tidesandcurrents.noaa.gov) and the preview images the posts name (files.mastodon.social). It
 * serves what the run puts in --feeds DIR: quakes.geojson, tag-NAME.json (a tag's posts, cut to the
 * request's limit), water.json and images/NAME. A feed whose file is missing answers 503.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedStub implements Stubs.Handler {
    private final File feeds;

    FeedStub(Map<String, List<String>> options) {
        feeds = new File(options.getOrDefault("feeds", List.of("")).get(0));
    }

    @Override public void handle(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Stubs.form(String.valueOf(exchange.getRequestURI().getRawQuery()));
        if (host.equals("earthquake.usgs.gov") && path.equals("/earthquakes/feed/v1.0/summary/2.5_day.geojson")) {
            serve(exchange, new File(feeds, "quakes.geojson"), "application/geo+json");
        } else if (host.equals("mastodon.social") && path.matches("/api/v1/timelines/tag/\\w+")) {
            File file = new File(feeds, "tag-" + path.substring(path.lastIndexOf('/') + 1) + ".json");
            if (!file.isFile()) { unavailable(exchange); return; }
            JSONArray posts = new JSONArray(Files.readString(file.toPath())), page = new JSONArray();
            int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
            for (int i = 0; i < Math.min(limit, posts.length()); i++) {
                JSONObject post = posts.getJSONObject(i);
                if (!"true".equals(query.get("only_media")) || post.optJSONArray("media_attachments") != null) page.put(post);
            }
            Stubs.send(exchange, 200, "application/json", page.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } else if (host.equals("api.tidesandcurrents.noaa.gov") && path.equals("/api/prod/datagetter")) {
            serve(exchange, new File(feeds, "water.json"), "application/json");
        } else if (host.equals("files.mastodon.social") && path.matches("/[\\w.-]+")) {
            serve(exchange, new File(new File(feeds, "images"), path.substring(1)), "image/png");
        } else {
            Stubs.json(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }

    private static void serve(HttpExchange exchange, File file, String type) throws Exception {
        if (!file.isFile()) unavailable(exchange);
        else Stubs.send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void unavailable(HttpExchange exchange) throws Exception {
        Stubs.json(exchange, 503, new JSONObject().put("error", "feed unavailable"));
    }
}
