// Stand-in for the Minecraft sign-in service (a sign-in service, not rebuilt), on this machine: it
// takes a session's join with a server hash, and the game server asks whether that name joined with it.
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class SignIn {
    private final Map<String, String> joined = new ConcurrentHashMap<>();
    private final HttpServer http;

    SignIn(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/session/minecraft/join", exchange -> {
            try (exchange) {
                JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                boolean valid = "POST".equals(exchange.getRequestMethod()) && body.has("accessToken") && body.has("name") && body.has("serverId");
                if (valid) joined.put(body.get("name").getAsString().toLowerCase(Locale.ROOT), body.get("serverId").getAsString());
                exchange.sendResponseHeaders(valid ? 204 : 400, -1);
            } catch (RuntimeException exception) {
                exchange.sendResponseHeaders(400, -1);
            }
        });
        http.start();
    }

    int port() { return http.getAddress().getPort(); }

    /** Whether that name joined with exactly this server hash; a join is used once. */
    boolean hasJoined(String name, String serverHash) {
        return serverHash.equals(joined.remove(name.toLowerCase(Locale.ROOT)));
    }
}
