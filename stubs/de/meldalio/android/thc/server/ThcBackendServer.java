/*
 * Local replacement of the THC backend, which cannot be had here. It listens on 127.0.0.1 only and
 * answers the routes of CoreApi under <base URL> = http://127.0.0.1:<port>/api/v3/:
 * - POST auth/token            JSON {client_id, client_secret, aid, country}: 200 {"token": JWT}
 *                              for the client data it was made with, else 401;
 * - POST user                  text/plain JWT: 200 {} for a JWT it issued, else 403;
 * - POST user/hstoken          text/plain hsToken: 200 {} with a new JWT in the Authorization
 *                              header for any non-empty token, else 403;
 * - POST device, measurement   need "Authorization: <JWT it issued>" (else 403); the body is kept;
 * - GET  settings/speedtestCfg the speed-test configuration set with setSpeedTestConfig, else 404.
 * A JWT is header.payload.signature in base64url, HMAC-SHA256 signed with a key made at start; the
 * payload holds the expiry "exp" in seconds.
 * It keeps what it receives, for tests to compare with what the client sent.
 */
package de.meldalio.android.thc.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ThcBackendServer implements AutoCloseable {

    public static final String API_PATH = "/api/v3/";
    private static final long TOKEN_LIFETIME_SECONDS = TimeUnit.HOURS.toSeconds(1);

    private final HttpServer http;
    private final ExecutorService executor;
    private final String clientId;
    private final String clientSecret;
    private final byte[] signingKey = new byte[32];

    private final List<String> measurements = new CopyOnWriteArrayList<>();
    private final List<String> deviceRecords = new CopyOnWriteArrayList<>();
    private volatile String speedTestConfig;

    /**
     * @param clientId     the client id that auth/token accepts
     * @param clientSecret the client secret that auth/token accepts
     */
    public ThcBackendServer(String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        new SecureRandom().nextBytes(signingKey);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ThcBackendServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext(API_PATH, this::handle);
    }

    public ThcBackendServer start() {
        http.start();
        return this;
    }

    @Override
    public void close() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The base URL of CoreApi, ending in "/api/v3/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API_PATH;
    }

    /** The absolute URL of the speed-test configuration. */
    public String getSpeedTestConfigUrl() {
        return getBaseUrl() + "settings/speedtestCfg";
    }

    /** The JSON served at settings/speedtestCfg; null answers 404. */
    public void setSpeedTestConfig(String json) {
        speedTestConfig = json;
    }

    /** A JWT as auth/token issues it, e.g. for a client that already registered. */
    public String issueToken() {
        long exp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + TOKEN_LIFETIME_SECONDS;
        String unsigned = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + base64("{\"exp\":" + exp + "}");
        return unsigned + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(sign(unsigned));
    }

    /** Bodies received at measurement, in order. */
    public List<String> getMeasurements() {
        return measurements;
    }

    /** Bodies received at device, in order. */
    public List<String> getDeviceRecords() {
        return deviceRecords;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String route = exchange.getRequestURI().getPath().substring(API_PATH.length());
            String method = exchange.getRequestMethod();
            String body = read(exchange.getRequestBody());
            if ("POST".equals(method) && "auth/token".equals(route)) {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                if (clientId.equals(text(request, "client_id")) && clientSecret.equals(text(request, "client_secret"))) {
                    respond(exchange, 200, "{\"token\":\"" + issueToken() + "\"}");
                } else {
                    respond(exchange, 401, "{\"error\":\"unknown client\"}");
                }
            } else if ("POST".equals(method) && "user".equals(route)) {
                respond(exchange, isValid(body) ? 200 : 403, "{}");
            } else if ("POST".equals(method) && "user/hstoken".equals(route)) {
                if (body.isEmpty()) {
                    respond(exchange, 403, "{}");
                } else {
                    exchange.getResponseHeaders().set("Authorization", issueToken());
                    respond(exchange, 200, "{}");
                }
            } else if ("POST".equals(method) && ("device".equals(route) || "measurement".equals(route))) {
                if (!isValid(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    respond(exchange, 403, "{}");
                    return;
                }
                ("device".equals(route) ? deviceRecords : measurements).add(body);
                respond(exchange, 200, "{}");
            } else if ("GET".equals(method) && "settings/speedtestCfg".equals(route)) {
                String config = speedTestConfig;
                respond(exchange, config != null ? 200 : 404, config != null ? config : "{}");
            } else {
                respond(exchange, 404, "{}");
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, "{}");
        }
    }

    private boolean isValid(String jwt) {
        if (jwt == null) {
            return false;
        }
        String[] parts = jwt.trim().split("\\.");
        if (parts.length != 3) {
            return false;
        }
        try {
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1]))) {
                return false;
            }
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            long exp = JsonParser.parseString(payload).getAsJsonObject().get("exp").getAsLong();
            return exp > TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        } catch (RuntimeException e) {
            return false;
        }
    }

    private byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        } finally {
            exchange.close();
        }
    }
}
