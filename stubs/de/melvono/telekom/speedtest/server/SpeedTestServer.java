/*
 * Local replacement of the speed-test server, which cannot be had here. It listens on 127.0.0.1
 * only and answers what the speed-test library (de.melvono.telekom.speedtest) asks of its server:
 * - HTTP GET  /download/...  200 with a Content-Length of 64 GiB (zero bytes), no content encoding,
 *                            written until the client closes the connection;
 * - HTTP POST /upload/...    reads and drops the whole body (chunked or not), then answers 200;
 * - HTTP GET  /page/...      a small HTML page, for the web page measurement;
 * - UDP "D;<count>;<size>"   sends <count> datagrams "D;<i>;AAA…" of <size> bytes, i = 0..count-1;
 * - UDP "wtg|1|<guid>|"      is counted for its guid and not answered (the packet-loss server of
 *                            the diagnostics' NetBench);
 * - HTTP GET  /?guid=<guid>  {"packets": <datagrams counted for guid>};
 * - UDP any other datagram   is sent back as it is ("U;<i>;…", "R;<i>;…"), so it carries its id.
 * HTTP and UDP share one port number. A second port (getNetcheckPort) serves the diagnostics'
 * download and upload gauges, whose requests end their lines with a bare "\n", which the HTTP
 * server above does not read: GET /netcheck/... answers as /download/ does, POST /netcheck/...
 * reads and drops the body (until its Content-Length or the client closes), then answers 200.
 * UDP replies leave from the socket the request came to, so they come from the address and port
 * the client's connected socket expects. The server sends at
 * most one datagram every 0.1 ms (about 10,000 packets a second), so that loopback bursts do not
 * overrun a client's default socket receive buffer; a client's own burst waits in the server's
 * larger receive buffer meanwhile.
 * HTTP bodies can be paced to a rate per connection, as behind a link of that speed (no limit
 * unless set). The pace reads System.nanoTime(), which Robolectric turns into its paused clock in
 * the classes it instruments, so a paced server has to run outside that instrumentation.
 * It counts the bytes and datagrams it sends and receives, and the downloads open at the moment,
 * for tests to compare with what the client measured.
 */
package de.melvono.telekom.speedtest.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

public class SpeedTestServer implements AutoCloseable {

    private static final long DOWNLOAD_SIZE = 64L * 1024 * 1024 * 1024;
    private static final int CHUNK = 64 * 1024;
    private static final int MAX_DATAGRAM = 65507;
    private static final int UDP_BUFFER = 4 * 1024 * 1024;
    private static final long PACKET_GAP_NANOS = 100_000;

    private final HttpServer http;
    private final DatagramSocket udp;
    private final ServerSocket netcheck;
    private final Map<String, AtomicInteger> packetlossCounts = new ConcurrentHashMap<>();
    private final ExecutorService executor;
    private final long bytesPerSecond;

    private final AtomicLong httpBytesSent = new AtomicLong();
    private final AtomicLong httpBytesReceived = new AtomicLong();
    private final AtomicLong udpPacketsReceived = new AtomicLong();
    private final AtomicLong udpPacketsSent = new AtomicLong();
    private final AtomicInteger openDownloads = new AtomicInteger();

    /**
     * @param port the TCP and UDP port on 127.0.0.1, or 0 for a free one
     */
    public SpeedTestServer(int port) throws IOException {
        this(port, 0);
    }

    /**
     * @param port           the TCP and UDP port on 127.0.0.1, or 0 for a free one
     * @param bytesPerSecond the pace of each download and upload body, or 0 for no limit
     */
    public SpeedTestServer(int port, long bytesPerSecond) throws IOException {
        this.bytesPerSecond = bytesPerSecond;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, port), 50);
        udp = new DatagramSocket(new InetSocketAddress(loopback, http.getAddress().getPort()));
        // room for a client's burst of packets while the replies go out
        udp.setReceiveBufferSize(UDP_BUFFER);
        udp.setSendBufferSize(UDP_BUFFER);
        netcheck = new ServerSocket(0, 50, loopback);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "SpeedTestServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/download/", this::download);
        http.createContext("/upload/", this::upload);
        http.createContext("/page/", this::page);
        http.createContext("/", this::packetlossReport);
    }

    public SpeedTestServer start() {
        http.start();
        executor.execute(this::serveUdp);
        executor.execute(this::serveNetcheck);
        return this;
    }

    @Override
    public void close() {
        udp.close();
        try {
            netcheck.close();
        } catch (IOException e) {
            // already closed
        }
        http.stop(0);
        executor.shutdownNow();
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The port of the diagnostics' download and upload gauges. */
    public int getNetcheckPort() {
        return netcheck.getLocalPort();
    }

    public String getDownloadUrl() {
        return "http://127.0.0.1:" + getPort() + "/download/1GB.bin";
    }

    public String getUploadUrl() {
        return "http://127.0.0.1:" + getPort() + "/upload/";
    }

    public String getPageUrl(String name) {
        return "http://127.0.0.1:" + getPort() + "/page/" + name;
    }

    /** Body bytes of downloads (each chunk counted just before it is written) and pages. */
    public long getHttpBytesSent() {
        return httpBytesSent.get();
    }

    /** Body bytes read from uploads. */
    public long getHttpBytesReceived() {
        return httpBytesReceived.get();
    }

    /** Downloads whose body is being written at the moment. */
    public int getOpenDownloads() {
        return openDownloads.get();
    }

    public long getUdpPacketsReceived() {
        return udpPacketsReceived.get();
    }

    /** Datagrams sent, each counted just before it goes out. */
    public long getUdpPacketsSent() {
        return udpPacketsSent.get();
    }

    private void download(HttpExchange exchange) throws IOException {
        byte[] zeros = new byte[CHUNK];
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, DOWNLOAD_SIZE);
        openDownloads.incrementAndGet();
        long start = System.nanoTime();
        long written = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            while (written < DOWNLOAD_SIZE) {
                int n = (int) Math.min(CHUNK, DOWNLOAD_SIZE - written);
                httpBytesSent.addAndGet(n);
                out.write(zeros, 0, n);
                written += n;
                pace(start, written);
            }
        } catch (IOException e) {
            // the client closes the connection once its measurement time is over
        } finally {
            openDownloads.decrementAndGet();
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] buffer = new byte[CHUNK];
        long start = System.nanoTime();
        long read = 0;
        try (InputStream in = exchange.getRequestBody()) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                httpBytesReceived.addAndGet(n);
                read += n;
                pace(start, read);
            }
        } catch (IOException e) {
            exchange.close();
            return;
        }
        respond(exchange, 200, "OK");
    }

    /**
     * Waits until the bytes so far are due at the set rate.
     */
    private void pace(long startNanos, long bytes) {
        if (bytesPerSecond > 0) {
            long wait = startNanos + (long) (bytes * 1e9 / bytesPerSecond) - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            }
        }
    }

    private void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        respond(exchange, 200, "<!DOCTYPE html><html><head><title>" + path + "</title></head>"
                + "<body><p>" + path + "</p></body></html>");
    }

    private void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
            httpBytesSent.addAndGet(body.length);
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private void packetlossReport(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (!"/".equals(exchange.getRequestURI().getPath()) || query == null || !query.startsWith("guid=")) {
            respond(exchange, 404, "not found");
            return;
        }
        AtomicInteger count = packetlossCounts.get(query.substring("guid=".length()));
        respond(exchange, 200, "{\"packets\": " + (count == null ? 0 : count.get()) + "}");
    }

    private void serveNetcheck() {
        while (!netcheck.isClosed()) {
            try {
                Socket socket = netcheck.accept();
                executor.execute(() -> gauge(socket));
            } catch (IOException | RuntimeException e) {
                // closed
            }
        }
    }

    /** One gauge connection: the request head, then the download or the drained upload. */
    private void gauge(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String requestLine = readLine(in);
            long contentLength = -1;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    contentLength = Long.parseLong(line.substring("content-length:".length()).trim());
                }
            }
            if (requestLine == null || !requestLine.contains(" /netcheck/")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else if (requestLine.startsWith("GET ")) {
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                        + DOWNLOAD_SIZE + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                byte[] zeros = new byte[CHUNK];
                openDownloads.incrementAndGet();
                try {
                    long start = System.nanoTime();
                    for (long written = 0; written < DOWNLOAD_SIZE; written += CHUNK) {
                        httpBytesSent.addAndGet(CHUNK);
                        out.write(zeros);
                        pace(start, written + CHUNK);
                    }
                } finally {
                    openDownloads.decrementAndGet();
                }
            } else if (requestLine.startsWith("POST ")) {
                byte[] buffer = new byte[CHUNK];
                long start = System.nanoTime();
                long read = 0;
                int n;
                while ((contentLength < 0 || read < contentLength)
                        && (n = in.read(buffer, 0, (int) Math.min(CHUNK, contentLength < 0 ? CHUNK : contentLength - read))) != -1) {
                    httpBytesReceived.addAndGet(n);
                    read += n;
                    pace(start, read);
                }
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nOK".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException | RuntimeException e) {
            // the client closes the connection once its measurement time is over
        }
    }

    /** A line ended by "\n" or "\r\n", without its end; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private void serveUdp() {
        byte[] buffer = new byte[MAX_DATAGRAM];
        DatagramPacket request = new DatagramPacket(buffer, buffer.length);
        while (!udp.isClosed()) {
            try {
                request.setLength(buffer.length);
                udp.receive(request);
                udpPacketsReceived.incrementAndGet();
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII);
                if (text.startsWith("D;")) {
                    sendDownload(text, request);
                } else if (text.startsWith("wtg|")) {
                    packetlossCounts.computeIfAbsent(text.split("\\|")[2], guid -> new AtomicInteger()).incrementAndGet();
                } else {
                    udpPacketsSent.incrementAndGet();
                    udp.send(new DatagramPacket(Arrays.copyOf(request.getData(), request.getLength()),
                            request.getLength(), request.getSocketAddress()));
                    LockSupport.parkNanos(PACKET_GAP_NANOS);
                }
            } catch (IOException | RuntimeException e) {
                // closed, or a request that is not understood: wait for the next one
            }
        }
    }

    private void sendDownload(String request, DatagramPacket from) throws IOException {
        String[] fields = request.trim().split(";");
        int count = Integer.parseInt(fields[1].trim());
        int size = Math.min(Integer.parseInt(fields[2].trim()), MAX_DATAGRAM);
        for (int i = 0; i < count && !udp.isClosed(); i++) {
            StringBuilder data = new StringBuilder("D;").append(i).append(';');
            while (data.length() < size) {
                data.append('A');
            }
            byte[] bytes = data.toString().getBytes(StandardCharsets.US_ASCII);
            udpPacketsSent.incrementAndGet();
            udp.send(new DatagramPacket(bytes, bytes.length, from.getSocketAddress()));
            LockSupport.parkNanos(PACKET_GAP_NANOS);
        }
    }
}
