/*
 * Local replacement of the buyback price service that TeqCycleRequest asks, which cannot be had
 * here. It listens on 127.0.0.1 only; its base URL (ending in "/") goes into
 * App.sBuybackPriceApiUrl. It answers
 * - GET price?key=<API key>&tac=<TAC padded to 15 digits>&memory=<internal memory in GB>
 *     200 {"Price": <number>, "ContinueToUrl": "<offer page>"} with the price set for the device
 *     whose TAC (first 8 digits) it was given, or Price 0 and the general page for any other
 *     device; 401 for another API key; 400 when tac or memory is missing or not a number;
 * - GET offer?tac=...&memory=...  the offer page (HTML) that ContinueToUrl names.
 * It keeps the price queries it received.
 */
package de.meldalio.android.smartphonehilfe.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BuybackPriceServer implements AutoCloseable {

    private static final String BASE_PATH = "/api/otb/";

    private final HttpServer http;
    private final ExecutorService executor;
    private final String apiKey;
    private final Map<String, Double> pricesByTac = new ConcurrentHashMap<>();
    private final List<String> priceQueries = new CopyOnWriteArrayList<>();

    /**
     * @param apiKey the API key that price requests must carry
     */
    public BuybackPriceServer(String apiKey) throws IOException {
        this.apiKey = apiKey;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "BuybackPriceServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext(BASE_PATH, this::handle);
    }

    public BuybackPriceServer start() {
        http.start();
        return this;
    }

    @Override
    public void close() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The base URL of the service, ending in "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE_PATH;
    }

    /** Sets the price offered for the devices of a TAC (the first 8 digits of their IMEI). */
    public BuybackPriceServer setPrice(String tac, double price) {
        pricesByTac.put(tac, price);
        return this;
    }

    /** The query strings of the price requests received, in order. */
    public List<String> getPriceQueries() {
        return priceQueries;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!"GET".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, "text/plain", "");
        } else if ("price".equals(route)) {
            priceQueries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
            answerPrice(exchange, query);
        } else if ("offer".equals(route)) {
            String tac = query.get("tac");
            Double price = tac == null || tac.length() < 8 ? null : pricesByTac.get(tac.substring(0, 8));
            respond(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>"
                    + (price == null ? "Handyankauf" : "Ihr Angebot: " + price + " &euro;")
                    + "</h1></body></html>");
        } else {
            respond(exchange, 404, "text/plain", "");
        }
    }

    private void answerPrice(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (!apiKey.equals(query.get("key"))) {
            respond(exchange, 401, "application/json", "{\"error\":\"invalid key\"}");
            return;
        }
        String tac = query.get("tac");
        String memory = query.get("memory");
        if (tac == null || !tac.matches("\\d{8,15}") || memory == null || !memory.matches("\\d+")) {
            respond(exchange, 400, "application/json", "{\"error\":\"tac and memory required\"}");
            return;
        }
        Double price = pricesByTac.get(tac.substring(0, 8));
        String offer = getBaseUrl() + "offer" + (price == null ? "" : "?tac=" + tac + "&memory=" + memory);
        respond(exchange, 200, "application/json",
                "{\"Price\":" + (price == null ? "0" : price.toString()) + ",\"ContinueToUrl\":\"" + offer + "\"}");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
