/*
 * Stand-in for the shop's backend (App.BASE_URL), which can't be had here. A small HTTP server on
 * the JDK's com.sun.net.httpserver, on a free loopback port, answering the app's form posts with
 * the {"status", "response"} envelope: it issues tokens and session cookies and knows them again,
 * keeps a cart and a push token per session, reports the version code of the setting
 * melker.stub.version_code (1 unless set), and reads its categories, sub-sub categories and product
 * images from stubs/backend-data.json. Image URLs point at it, and it serves stubs/placeholder.png
 * for each. start() points the app at it through the system property melker.base_url.
 */
package app.lorvetra.melker.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BackendStub {

    private static final class Session {
        final String token = UUID.randomUUID().toString();
        final String cookie = "sid=" + UUID.randomUUID();
        int cart;
        String firebaseToken;
    }

    private static BackendStub running;

    private final JsonObject data;
    private final byte[] placeholder;
    private final Map<String, Session> byToken = new ConcurrentHashMap<>();
    private final Map<String, Session> byCookie = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();

    private BackendStub() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
        String text = new String(Files.readAllBytes(Paths.get("stubs", "backend-data.json")), StandardCharsets.UTF_8);
        data = JsonParser.parseString(text.replace("{base}", base)).getAsJsonObject();
        placeholder = Files.readAllBytes(Paths.get("stubs", "placeholder.png"));
        server.createContext("/app/", this::handle);
        server.start();
        System.setProperty("melker.base_url", base);
    }

    /** Starts the stand-in once and points the app at it. */
    public static synchronized BackendStub start() throws IOException {
        if (running == null) {
            running = new BackendStub();
        }
        return running;
    }

    /** Puts items into the cart of the session that the token names, as the shop's pages would. */
    public void addToCart(String token, int count) {
        byToken.get(token).cart += count;
    }

    /** Makes the next call of this request fail: with this HTTP code, or with status 0 where it is 200. */
    public void failNext(String request, int httpCode) {
        failures.put(request, httpCode);
    }

    /** The push token stored for the session that the token names. */
    public String firebaseToken(String token) {
        Session session = byToken.get(token);
        return session == null ? null : session.firebaseToken;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            send(exchange, 200, placeholder);
            return;
        }
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Session session = session(exchange.getRequestHeaders());
        JsonObject response = new JsonObject();
        String request = form.getOrDefault("request", "");
        boolean issueCookie = false;
        Integer failure = failures.remove(request);
        if (failure != null) {
            if (failure == 200) {
                reply(exchange, response);
            } else {
                send(exchange, failure, ("failed: " + request).getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        switch (request) {
            case "get_app_token":
                session = new Session();
                byToken.put(session.token, session);
                byCookie.put(session.cookie, session);
                response.addProperty("token", session.token);
                issueCookie = true;
                break;
            case "auth_token":
                session = byToken.get(form.getOrDefault("token", ""));
                if (session != null) {
                    response.addProperty("version_code", Integer.getInteger("melker.stub.version_code", 1));
                    issueCookie = true;
                }
                break;
            case "get_cart_badge":
                if (session != null) {
                    response.addProperty("total", session.cart);
                }
                break;
            case "get_categories":
                response.add("categories", data.get("categories"));
                break;
            case "get_ssub_categories":
                JsonElement ssub = data.getAsJsonObject("ssub_categories").get(form.getOrDefault("id", ""));
                if (ssub != null) {
                    response.add("extra", data.get("extra"));
                    response.add("categories", ssub);
                }
                break;
            case "get_product_images":
                JsonElement images = data.getAsJsonObject("product_images").get(form.getOrDefault("product_code", ""));
                if (images != null) {
                    response.add("product_images", images);
                }
                break;
            case "set_firebase_token":
                if (session != null && form.containsKey("firebase_token")) {
                    session.firebaseToken = form.get("firebase_token");
                    response.addProperty("firebase_token", session.firebaseToken);
                }
                break;
            default:
                send(exchange, 400, ("unknown request: " + request).getBytes(StandardCharsets.UTF_8));
                return;
        }
        if (issueCookie) {
            exchange.getResponseHeaders().set("Set-Cookie", session.cookie + "; Path=/app/");
        }
        reply(exchange, response);
    }

    /** An answer with nothing in it means an unknown token, session, id or product code. */
    private static void reply(HttpExchange exchange, JsonObject response) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", response.size() > 0 ? 1 : 0);
        envelope.add("response", response);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, envelope.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The caller's session, by its token header, else by its session cookie. */
    private Session session(Headers headers) {
        String token = headers.getFirst("token");
        String cookie = headers.getFirst("Cookie");
        Session session = token == null ? null : byToken.get(token);
        if (session == null && cookie != null) {
            session = byCookie.get(cookie.split(";")[0].trim());
        }
        return session;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
