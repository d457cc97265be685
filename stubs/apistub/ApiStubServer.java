/*
 * Stand-in for the app's login and upload server, for tests and tries on this machine only; it is
 * not the real server. Login checks the user name and password it was started with and answers
 * "OK" with a fresh token and its own upload address; upload checks the token and stores the
 * bytes under the given name in its folder.
 *
 * Start: java stubs/apistub/ApiStubServer.java USER PASSWORD [PORT [FOLDER]]
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiStubServer {

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** Port 0 takes a free one. */
    public ApiStubServer(String userName, String password, int port, File folder) throws IOException {
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/login", exchange -> {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (userName.equals(form.get("username")) && password.equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer(exchange, "{\"StatusMessage\":\"OK\",\"Token\":\"" + token
                        + "\",\"FileServers\":[\"" + url() + "/upload\"]}");
            } else {
                answer(exchange, "{\"StatusMessage\":\"Wrong user name or password\"}");
            }
        });
        server.createContext("/upload", exchange -> {
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            String name = parse(exchange.getRequestURI().getRawQuery()).get("name");
            boolean stored = name != null && tokens.contains(exchange.getRequestHeaders().getFirst("Authorization"));
            if (stored) {
                Files.write(new File(folder, name).toPath(), bytes);
            }
            answer(exchange, "{\"Status\":" + stored + ",\"Message\":\"" + (stored ? "Stored" : "Refused") + "\"}");
        });
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    values.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        File folder = new File(args.length > 3 ? args[3] : "target/uploads");
        ApiStubServer stub = new ApiStubServer(args[0], args[1], port, folder);
        System.out.println("Stand-in server on " + stub.url() + ", storing uploads in " + folder.getAbsolutePath());
    }
}
