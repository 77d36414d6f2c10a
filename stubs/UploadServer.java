// Stand-in for the Specto upload server, which can't be had here. It takes what SpectoService sends,
// POST /applications/android?key&bundle_id&version_code&version_name[&build_id] with the mapping file
// as the body, keeps the mapping under DIR/<build_id>/mapping.txt, prints one line per request, and
// answers the dashboard URL of that version, or a JSON error.
// usage: java stubs/UploadServer.java PORT DIR KEY...   (PORT 0 takes a free one; it prints the URL)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UploadServer {
    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args[1]);
        List<String> keys = List.of(args).subList(2, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/applications/android", exchange -> {
            Map<String, String> query = new TreeMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            System.out.println(exchange.getRequestMethod() + " " + query + " body=" + body.length + " bytes");
            for (String name : List.of("key", "bundle_id", "version_code", "version_name")) {
                if (!query.containsKey(name)) {
                    respond(exchange, 400, "application/json", "{\"error\": \"Missing parameter " + name + "\"}");
                    return;
                }
            }
            if (!keys.contains(query.get("key"))) {
                respond(exchange, 403, "application/json", "{\"error\": \"Invalid API key\"}");
                return;
            }
            String buildId = query.get("build_id");
            if (buildId != null) {
                Path mapping = Files.createDirectories(dir.resolve(buildId)).resolve("mapping.txt");
                Files.write(mapping, body);
            }
            respond(exchange, 200, "text/plain", base + "/dashboard/" + query.get("bundle_id") + "/"
                    + query.get("version_name") + "/" + query.get("version_code"));
        });
        server.start();
        System.out.println("Upload server stand-in listening on " + base);
    }

    private static void respond(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        System.out.println("  -> " + status + " " + text);
    }
}
