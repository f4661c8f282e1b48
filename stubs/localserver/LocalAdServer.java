// Stand-in for the ad servers (SDK, VAST, companion, tracking, upload, Nativo): serves a folder on 127.0.0.1 and logs every request.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class LocalAdServer {
    private static final Map<String, String> TYPES = Map.of("xml", "application/xml", "html", "text/html",
            "json", "application/json", "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
            "gif", "image/gif");
    private static final List<String> TEXT = List.of("xml", "html", "json", "txt", "");

    private final File folder;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private Consumer<String> log = System.out::println;
    private HttpServer server;

    public LocalAdServer(File folder) {
        this.folder = folder;
    }

    /** Binds a free port of 127.0.0.1 and starts serving. */
    public LocalAdServer start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** "http://127.0.0.1:PORT", without a trailing slash. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request so far as "METHOD /path?query", plus " body=TEXT" for a POST. */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public void setLog(Consumer<String> log) {
        this.log = log;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String line = method + " " + path + (query == null ? "" : "?" + query);
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (method.equals("POST")) {
            line += " body=" + new String(body, StandardCharsets.UTF_8);
        }
        requests.add(line);
        log.accept(line);

        File file = new File(folder, path);
        if (method.equals("POST") || method.equals("PUT")) {
            send(exchange, 200, "text/plain", new byte[0]);
        } else if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            String name = file.getName();
            String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
            byte[] content = Files.readAllBytes(file.toPath());
            if (TEXT.contains(extension)) {
                content = new String(content, StandardCharsets.UTF_8).replace("{{server}}", getUrl())
                        .getBytes(StandardCharsets.UTF_8);
            }
            send(exchange, 200, TYPES.getOrDefault(extension, "text/plain"), content);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }
}
