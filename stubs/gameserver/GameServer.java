/*
 * Stand-in for the game's server (the real one can't be had here): a JDK HttpServer on loopback
 * that opens sessions. The game's pages are not served.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import mds.dragonlords.utils.AppConstant;

public class GameServer {

    /** The session cookie's name. */
    public static final String COOKIE_NAME = "game_session";

    /** The unread count that session replies report. */
    public volatile int unread;

    private final HttpServer server;

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/" + AppConstant.SESSION_PATH, this::session);
        server.start();
    }

    /** The server's address, with the trailing slash MainActivity.ServerUrl needs. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Replies "unread:player:::sid" and sets the session cookie; a request without a device id is refused. */
    private void session(HttpExchange exchange) throws IOException {
        String deviceId = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("deviceid=")) {
                deviceId = URLDecoder.decode(pair.substring("deviceid=".length()), StandardCharsets.UTF_8);
            }
        }
        if (deviceId == null || deviceId.isEmpty()) {
            reply(exchange, 400, "{\"message\":\"The device id is missing.\"}");
            return;
        }
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + UUID.randomUUID() + "; Path=/");
        reply(exchange, 200, unread + ":" + deviceId + ":::" + UUID.randomUUID().toString().replace("-", ""));
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
