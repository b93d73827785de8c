/*
 * Local replacement of the transfer SDK's cloud backend (CloudEndpoint), which cannot be had here.
 * It listens on 127.0.0.1 only; its base URL (ending in "/") goes into RetrofitModule.sApiUrl.
 * Every call names its user in the x-user-id header (400 without it). It answers
 * - POST api/file?fullpath=<path>  multipart with the file part: stores the file for the user and
 *     returns it as a cloud file {"id", "storageReference", "originalFileName", "originalFullPath"};
 *     400 without fullpath or a file part;
 * - GET api/profiles/json  the user's profile {"count", "files": [cloud files], "filesInStorage",
 *     "payload", "storageUsed", "username"};
 * - GET api/file/<storageReference>  the stored bytes; 404 for a reference the user has not stored.
 */
package de.meldalio.simpleactivation.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudServer implements AutoCloseable {

    private static final String FILE_PATH = "/api/file";
    private static final String PROFILE_PATH = "/api/profiles/json";

    /** A file the backend keeps for a user. */
    public static final class StoredFile {
        public final String id;
        public final String storageReference;
        public final String originalFileName;
        public final String originalFullPath;
        public final byte[] bytes;

        StoredFile(String originalFileName, String originalFullPath, byte[] bytes) {
            this.id = UUID.randomUUID().toString();
            this.storageReference = UUID.randomUUID().toString();
            this.originalFileName = originalFileName;
            this.originalFullPath = originalFullPath;
            this.bytes = bytes;
        }

        String toJson() {
            return "{\"id\":" + quote(id) + ",\"storageReference\":" + quote(storageReference)
                    + ",\"originalFileName\":" + quote(originalFileName)
                    + ",\"originalFullPath\":" + quote(originalFullPath) + "}";
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    /** The files of each user, by storage reference, in the order they were stored. */
    private final Map<String, Map<String, StoredFile>> filesByUser = new ConcurrentHashMap<>();

    public CloudServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "CloudServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/api/", this::handle);
    }

    public CloudServer start() {
        http.start();
        return this;
    }

    @Override
    public void close() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The base URL of the backend, ending in "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The files stored for a user, in the order they were uploaded. */
    public List<StoredFile> getFiles(String user) {
        Map<String, StoredFile> files = filesByUser.get(user);
        return files == null ? new ArrayList<>() : new ArrayList<>(files.values());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String user = exchange.getRequestHeaders().getFirst("x-user-id");
        byte[] body = readAll(exchange.getRequestBody());
        if (user == null || user.isEmpty()) {
            respond(exchange, 400, "application/json", "{\"error\":\"x-user-id missing\"}".getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(method) && FILE_PATH.equals(path)) {
            upload(exchange, user, body);
        } else if ("GET".equals(method) && PROFILE_PATH.equals(path)) {
            respond(exchange, 200, "application/json", profile(user).getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method) && path.startsWith(FILE_PATH + "/")) {
            StoredFile file = filesByUser.getOrDefault(user, new LinkedHashMap<>())
                    .get(path.substring(FILE_PATH.length() + 1));
            if (file == null) {
                respond(exchange, 404, "application/json", "{\"error\":\"no such file\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                respond(exchange, 200, "application/octet-stream", file.bytes);
            }
        } else {
            respond(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void upload(HttpExchange exchange, String user, byte[] body) throws IOException {
        String fullPath = null;
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith("fullpath=")) {
                    fullPath = URLDecoder.decode(pair.substring("fullpath=".length()), StandardCharsets.UTF_8);
                }
            }
        }
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundaryAt = contentType.indexOf("boundary=");
        StoredFile file = null;
        if (fullPath != null && boundaryAt >= 0) {
            file = filePart(body, "--" + contentType.substring(boundaryAt + "boundary=".length()), fullPath);
        }
        if (file == null) {
            respond(exchange, 400, "application/json", "{\"error\":\"fullpath and file required\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        filesByUser.computeIfAbsent(user, u -> new LinkedHashMap<>()).put(file.storageReference, file);
        respond(exchange, 200, "application/json", file.toJson().getBytes(StandardCharsets.UTF_8));
    }

    /** The first part of a multipart body that carries a file name, or null. */
    private static StoredFile filePart(byte[] body, String boundary, String fullPath) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + boundary, headersEnd < 0 ? start : headersEnd);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = text.substring(start, headersEnd);
            int nameAt = headers.indexOf("filename=\"");
            if (nameAt >= 0) {
                String fileName = headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10));
                byte[] bytes = text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                return new StoredFile(new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
                        fullPath, bytes);
            }
            start = next + 2;
        }
        return null;
    }

    private String profile(String user) {
        List<StoredFile> files = getFiles(user);
        StringBuilder list = new StringBuilder();
        long used = 0;
        for (StoredFile file : files) {
            list.append(list.length() == 0 ? "" : ",").append(file.toJson());
            used += file.bytes.length;
        }
        return "{\"count\":" + files.size() + ",\"files\":[" + list + "],\"filesInStorage\":" + files.size()
                + ",\"payload\":\"\",\"storageUsed\":" + used + ",\"username\":" + quote(user) + "}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
