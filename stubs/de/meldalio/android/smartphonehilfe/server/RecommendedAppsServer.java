/*
 * Local replacement of the recommended-apps pages that TelekomRecommendedAppsActivity downloads,
 * which cannot be had here. It listens on 127.0.0.1 only and serves
 * - GET /menu/telekom-apps.htm   the page App.sRecommendedAppsWebUrl names (getPageUrl()); its
 *                                script names the list as target = '<list URL>';
 * - GET /catalogue.xht           the list: RSS 2.0 with one <item> per app added with addApp
 *                                (title, description, link, media:thumbnail url, marketplaceId,
 *                                longDescription), each item on one line as the app's parser
 *                                needs; 503 after setListAvailable(false); it counts these
 *                                requests;
 * - GET /icons/<package>.png     a one-colour PNG icon for each app.
 */
package de.meldalio.android.smartphonehilfe.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class RecommendedAppsServer implements AutoCloseable {

    private static final String PAGE_PATH = "/menu/telekom-apps.htm";
    private static final String LIST_PATH = "/catalogue.xht";
    private static final String ICON_PATH = "/icons/";

    private final HttpServer http;
    private final ExecutorService executor;
    private final List<String[]> apps = new CopyOnWriteArrayList<>();
    private final AtomicInteger listRequests = new AtomicInteger();
    private volatile boolean listAvailable = true;

    public RecommendedAppsServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "RecommendedAppsServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public RecommendedAppsServer start() {
        http.start();
        return this;
    }

    @Override
    public void close() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The page that names the list, for App.sRecommendedAppsWebUrl. */
    public String getPageUrl() {
        return getBaseUrl() + PAGE_PATH;
    }

    /** Adds an app to the list. */
    public RecommendedAppsServer addApp(String title, String description, String packageName, String longDescription) {
        apps.add(new String[]{title, description, packageName, longDescription});
        return this;
    }

    /** false: the list answers 503, as when its download fails. */
    public void setListAvailable(boolean available) {
        listAvailable = available;
    }

    /** How often the list was asked for (answered or not). */
    public int getListRequests() {
        return listRequests.get();
    }

    private String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (PAGE_PATH.equals(path)) {
            respond(exchange, 200, "text/html; charset=utf-8", ("<html><head><script>var target = '"
                    + getBaseUrl() + LIST_PATH + "';</script></head><body></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (LIST_PATH.equals(path)) {
            listRequests.incrementAndGet();
            if (listAvailable) {
                respond(exchange, 200, "application/rss+xml; charset=utf-8", list().getBytes(StandardCharsets.UTF_8));
            } else {
                respond(exchange, 503, "text/plain", new byte[0]);
            }
        } else if (path.startsWith(ICON_PATH) && path.endsWith(".png")) {
            String packageName = path.substring(ICON_PATH.length(), path.length() - ".png".length());
            BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int colour = 0x404040 | (packageName.hashCode() & 0xBFBFBF);
            for (int y = 0; y < 48; y++) {
                for (int x = 0; x < 48; x++) {
                    icon.setRGB(x, y, colour);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(icon, "png", png);
            respond(exchange, 200, "image/png", png.toByteArray());
        } else {
            respond(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private String list() {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n"
                + "<title>Empfohlene Apps</title>\n");
        for (String[] app : apps) {
            rss.append("<item><title>").append(escape(app[0]))
                    .append("</title><description>").append(escape(app[1]))
                    .append("</description><link>https://play.google.com/store/apps/details?id=").append(escape(app[2]))
                    .append("</link><media:thumbnail url=\"").append(getBaseUrl()).append(ICON_PATH).append(escape(app[2]))
                    .append(".png\"/><marketplaceId>").append(escape(app[2]))
                    .append("</marketplaceId><longDescription>").append(escape(app[3]))
                    .append("</longDescription></item>\n");
        }
        return rss.append("</channel>\n</rss>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
