/*
 * Stand-in for the SDK server, which can't be had here: a small working server on this machine.
 * It serves the check config and the model list (from sdk.properties beside it), tokens and their
 * refresh, placeholder model files, and the eye check, which diagnoses nothing: it answers with
 * what it received.
 * Run: java stubs/sdkserver/SdkServer.java [--port 8080] [--token-lifetime SECONDS]
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SdkServer {
    private final Properties data = new Properties();
    private final long tokenLifetimeMillis;
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public SdkServer(int port, long tokenLifetimeSeconds, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            data.load(reader);
        }
        tokenLifetimeMillis = tokenLifetimeSeconds * 1000;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        System.out.println("stub SDK server: " + exchange.getRequestMethod() + " " + path + " " + form.keySet());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String client = data.getProperty("client." + form.get("clientKeyId"));
        if (path.equals("/sdk/v1/config")) {
            send(exchange, client == null ? 403 : 200, client == null ? error("unknown client") : config(base));
        } else if (path.equals("/sdk/v1/token")) {
            boolean known = client != null && client.equals(form.get("clientKeySecret"));
            send(exchange, known ? 200 : 401, known ? issueTokens() : error("unknown client key"));
        } else if (path.equals("/sdk/v1/token/refresh")) {
            boolean known = form.get("refreshToken") != null && refreshTokens.remove(form.get("refreshToken")) != null;
            send(exchange, known ? 200 : 401, known ? issueTokens() : error("unknown refresh token"));
        } else if (path.equals("/sdk/v1/eye/check")) {
            Long expiry = form.get("accessToken") == null ? null : accessTokens.get(form.get("accessToken"));
            if (expiry == null || expiry <= System.currentTimeMillis()) {
                send(exchange, 401, error("missing, unknown or expired access token"));
            } else {
                int imageBytes = Base64.getDecoder().decode(form.getOrDefault("image", "")).length;
                send(exchange, 200, "{\"received\":{\"petType\":" + quote(form.get("petType")) + ",\"imageBytes\":" + imageBytes + "}}");
            }
        } else if (path.matches("/models/[ab]/[a-z_]+-[0-9]+\\.tflite")
                && ("," + data.getProperty("models") + ",").contains("," + path.substring(10, path.length() - 7).replace('-', ':') + ",")) {
            // A placeholder model file: its bytes name the model, its version and the path it came from.
            send(exchange, 200, "placeholder model " + path);
        } else {
            send(exchange, 404, error("not found"));
        }
    }

    private String config(String base) {
        StringBuilder json = new StringBuilder("{");
        for (String check : new String[]{"eye", "tooth"}) {
            json.append(quote(check)).append(":{\"dog\":").append(data.getProperty(check + ".dog"))
                    .append(",\"cat\":").append(data.getProperty(check + ".cat")).append("},");
        }
        json.append("\"models\":[");
        for (String model : data.getProperty("models").split(",")) {
            String[] nameVersion = model.split(":");
            String file = nameVersion[0] + "-" + nameVersion[1] + ".tflite";
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"name\":").append(quote(nameVersion[0])).append(",\"version\":").append(nameVersion[1])
                    .append(",\"path1\":").append(quote(base + "/models/a/" + file))
                    .append(",\"path2\":").append(quote(base + "/models/b/" + file)).append('}');
        }
        return json.append("]}").toString();
    }

    private String issueTokens() {
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        long expiry = System.currentTimeMillis() + tokenLifetimeMillis;
        accessTokens.put(accessToken, expiry);
        refreshTokens.put(refreshToken, true);
        return "{\"accessToken\":" + quote(accessToken) + ",\"refreshToken\":" + quote(refreshToken)
                + ",\"accessTokenExpirationTime\":" + expiry + "}";
    }

    private static String error(String message) {
        return "{\"error\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        SdkServer server = new SdkServer(Integer.parseInt(options.getOrDefault("--port", "8080")),
                Long.parseLong(options.getOrDefault("--token-lifetime", "3600")),
                Path.of("stubs/sdkserver/sdk.properties"));
        System.out.println("stub SDK server at " + server.url());
    }
}
