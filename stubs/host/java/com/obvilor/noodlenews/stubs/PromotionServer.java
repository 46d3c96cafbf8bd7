/*
 * Stand-in for the promotion server news.gamestudio.example (an ad service, not rebuilt): a plain
 * HTTPS server on this machine's port 443, started by its caller inside the test JVM. The JVM
 * settings in pom.xml point the server's name at this machine (stubs/hosts) and trust its
 * self-signed certificate (stubs/promotion-server.p12).
 *
 * GET game/ answers the caller's game details; POST session/ answers the caller's campaigns and
 * support replies with the user's id (the one posted, or a new one) and a support id; media/ serves
 * the files in stubs/media; every JSON posted is kept for the caller to read.
 */
package com.obvilor.noodlenews.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionServer {
    public static final int PORT = 443;
    public static final Path STUBS = Paths.get("stubs");
    private static final char[] KEYSTORE_PASSWORD = "noodlenews".toCharArray();
    /** How long a served media file stays fresh, as its Expires header says. */
    public static final long MEDIA_LIFETIME_SECONDS = 24 * 60 * 60;

    private final HttpsServer server;
    private final JSONObject game;
    private final JSONObject session;
    private final Map<String, String> supportIds = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<JSONObject>> posted = new ConcurrentHashMap<>();
    private volatile int sessionErrorStatus = 0;

    /** The game details and session reply in stubs/campaigns.json, as "game" and "session". */
    public static JSONObject campaignData() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(STUBS.resolve("campaigns.json")), StandardCharsets.UTF_8));
    }

    public PromotionServer(JSONObject data) throws Exception {
        this.game = data.getJSONObject("game");
        this.session = data.getJSONObject("session");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(STUBS.resolve("promotion-server.p12").toFile())) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** From now on, session/ answers this HTTP status and no reply. */
    public void failSessionWith(int status) {
        sessionErrorStatus = status;
    }

    /** Each request heard, as "METHOD /path/", in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The JSON bodies posted to a path such as "session/", in order. */
    public List<JSONObject> posted(String path) {
        return posted.getOrDefault(path, Collections.emptyList());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            requests.add(exchange.getRequestMethod() + " /" + path);
            // One request a connection, so that no client holds a connection to a stopped server.
            exchange.getResponseHeaders().set("Connection", "close");

            if (path.startsWith("media/")) {
                serveMedia(exchange, STUBS.resolve(path));
                return;
            }

            JSONObject body = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                posted.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<>())).add(body);
            }

            switch (path) {
                case "game/":
                    reply(exchange, 200, game.toString());
                    break;
                case "session/":
                    if (sessionErrorStatus != 0) {
                        reply(exchange, sessionErrorStatus, "");
                    } else {
                        reply(exchange, 200, sessionReply(body).toString());
                    }
                    break;
                case "campaign_view/":
                case "ack_content/":
                    reply(exchange, 200, "{}");
                    break;
                default:
                    reply(exchange, 404, "");
            }
        } catch (JSONException e) {
            reply(exchange, 400, "");
        } finally {
            exchange.close();
        }
    }

    private JSONObject sessionReply(JSONObject request) throws JSONException {
        String userId = request.isNull("id") ? UUID.randomUUID().toString() : request.getString("id");
        String supportId = supportIds.computeIfAbsent(userId,
                id -> UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT));

        JSONObject reply = new JSONObject(session.toString());
        reply.put("id", userId);
        reply.put("support_id", supportId);
        return reply;
    }

    private void serveMedia(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            reply(exchange, 404, "");
            return;
        }
        ZonedDateTime expires = ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(MEDIA_LIFETIME_SECONDS);
        exchange.getResponseHeaders().set("Expires", DateTimeFormatter.RFC_1123_DATE_TIME.format(expires));
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
