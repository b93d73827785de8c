package de.melverel.diagnostics.utils.network;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * ULGauge is a Java implementation of an Upload Gauging algorithm.
 */
public class ULGauge {

    private static final String TAG = ULGauge.class.getSimpleName();

    /**
     * Host and port of the measurement server that gauge() uploads to.
     */
    public static String sHost = "203.0.113.10";
    public static int sPort = 80;

    /**
     * Only 62 single-byte ASCII characters, so the byte cast in fillBuffer keeps each one
     * unchanged.
     */
    private static final String ALPHABET;
    static {
        StringBuffer sb = new StringBuffer();
        sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        sb.append("abcdefghijklmnopqrstuvwxyz");
        sb.append("0123456789");
        ALPHABET = sb.toString();
    }

    /**
     * A single non-blocking upload connection with its pending HTTP POST header.
     */
    private static class Connection {
        private SocketChannel channel;
        private ByteBuffer httpPostBuffer;

        /**
         * Starts a non-blocking connect that completes later through finishConnect, once the
         * selector reports the key connectable.
         */
        private Connection(SocketAddress address) throws IOException {
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            channel.connect(address);

            String urlPath = String.format(
                    "/netcheck/u.asp?x=%s",
                    UUID.randomUUID().toString());
            // The declared body length is not tied to what gets written; payload writes continue
            // until gauge stops.
            int contentLength = 1000000000;
            StringBuffer headerBuf = new StringBuffer();
            headerBuf.append(String.format("POST %s HTTP/1.1", urlPath)).append('\n');
            headerBuf.append("host: " + sHost).append('\n');
            headerBuf.append(String.format(Locale.US, "content-length: %d", contentLength)).append('\n');
            headerBuf.append('\n');
            // The header bytes may take several writable passes to send; the buffer position
            // records how much has gone out.
            httpPostBuffer = ByteBuffer.wrap(headerBuf.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Returns NaN for an empty collection (0.0 / 0); it is only called here when bestResults is
     * non-empty.
     */
    private static double avg(Collection<Double> values) {
        double result = 0;
        for (double value : values) {
            result += value;
        }
        return result / values.size();
    }

    /**
     * Uploads until five slices in a row agree within 10%, or until millis elapse. Returns MB/s
     * (10^6 bytes per second), or -1 when no slice gave a usable rate.
     */
    public double gauge(long millis) throws IOException {
        long startTime = System.nanoTime();
        Log.d(TAG, "UL gauge started");
        Selector selector = Selector.open();
        SocketAddress address = new InetSocketAddress(sHost, sPort);

        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];
        // byteBuffer wraps buffer, so each fillBuffer call changes the bytes that the next write
        // sends.
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        ByteBuffer httpResponseBuffer = ByteBuffer.wrap(new byte[bufferSize]);

        Set<Connection> connections = new HashSet<>();
        connections.add(addConnection(selector, address));

        Random rand = new Random(System.nanoTime());
        Queue<Double> bestResults = new LinkedList<>();

        long lastMeasurement = System.nanoTime();
        double maxThroughput = -1;
        long bytes = 0;
        double throughput = -1;

        while (true) {
            // Set the payload
            fillBuffer(rand, buffer);
            // Waits at most the time limit for a ready key, so a connection that stalls (no
            // connect, nothing written or read) still lets the time limit end the measurement.
            selector.select(millis);

            // iterate through keys
            Set<SelectionKey> selectedKeySet = selector.selectedKeys();
            for (SelectionKey key : selectedKeySet) {
                Connection connection = (Connection) key.attachment();

                // A key that is both readable and writable is only read on this pass.
                if (key.isReadable()) {
                    // Clear this response buffer for another read
                    ((Buffer) httpResponseBuffer).clear();
                    // Response bytes are drained and discarded. At end of stream the connection is
                    // closed and a replacement is started, so the connection count stays the same.
                    if (connection.channel.read(httpResponseBuffer) < 0) {
                        Log.d(TAG, "end of stream, replacing with new connection");
                        connections.remove(connection);
                        connection.channel.close();
                        connection.channel = null;
                        key.attach(null);
                        key.cancel();
                        connections.add(addConnection(selector, address));
                    }
                } else if (key.isWritable()) {
                    ByteBuffer httpBuffer = connection.httpPostBuffer;
                    // The local httpBuffer is captured before the field is nulled, so payload
                    // starts one writable pass after the header has drained.
                    if (httpBuffer != null && httpBuffer.hasRemaining()) {
                        connection.channel.write(httpBuffer);
                    } else if (httpBuffer != null) {
                        connection.httpPostBuffer = null;
                    }

                    // Once the POST header has been sent, stream payload data.
                    if (httpBuffer == null) {
                        ((Buffer) byteBuffer).clear();
                        // Each write starts again from the front of byteBuffer. A partial write
                        // drops the rest, and only bytes actually written are counted.
                        bytes += connection.channel.write(byteBuffer);
                    }
                } else if (key.isConnectable()) {
                    // A failed connect throws IOException here, which leaves gauge.
                    boolean connected = connection.channel.finishConnect();
                    if (connected) {
                        // The connection is established, trigger in next loop pass
                        key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                    }
                }
            }
            // All selected keys should be consumed
            selectedKeySet.clear();

            // 500,000,000 ns = 500 ms. For example, 3,000,000 bytes in 0.5 s gives 6.00 MB/s.
            long duration = System.nanoTime() - lastMeasurement;
            if (duration >= 500000000) {
                // Slices are 500ms
                double seconds = duration / 1000000000.0;

                // Speed in MB/s
                throughput =  ((double)bytes / seconds) / 1000000;
                // On the first slice maxThroughput is negative. Dividing by Double.MIN_VALUE then
                // makes any positive throughput count as an increase, while zero gives 0.
                double ratioMax = throughput / (maxThroughput < 0 ? Double.MIN_VALUE : maxThroughput);
                maxThroughput = Math.max(maxThroughput, throughput);
                // With no stable results the ratio is 1, so the first slice that is not an
                // increase seeds bestResults. A throughput of 0 gives NaN here and falls into the
                // drop branch.
                double ratioRecent = throughput / (bestResults.size() > 0 ? avg(bestResults) : throughput);

                Log.d(TAG, String.format(Locale.US, "%.2f MB/s, %.2f of max, %.2f of stable\n",
                        throughput, ratioMax, ratioRecent));

                lastMeasurement = System.nanoTime();

                if (ratioMax - 1 > 0.1) {
                    // Experienced a measurable increase in throughput
                    int dn = (int)Math.ceil(0.25f * connections.size());
                    Log.d(TAG, String.format(Locale.US, "adding %d connections", dn));
                    for (int i = 0; i < dn; i++) {
                        connections.add(addConnection(selector, address));
                    }
                    bestResults.clear();
                } else if (Math.abs(ratioRecent - 1) <= 0.1) {
                    // Throughput within 10% of the stable average; five such observations mean the measurement has converged.
                    bestResults.add(throughput);
                    if (bestResults.size() >= 5) {
                        Log.d(TAG, String.format(Locale.US, "stable with %d connections", connections.size()));
                        break;
                    }
                } else {
                    // Must be a throughput decrease below the slack.
                    Log.d(TAG, "speed drop, not adding new connections");
                    bestResults.clear();
                }

                // The byte counter restarts only when a slice is evaluated.
                bytes = 0;
            }

            long millisSinceStart = (System.nanoTime() - startTime) / 1000000;
            if (millisSinceStart >= millis) {
                Log.d(TAG, String.format(Locale.US, "timed out with %d connections", connections.size()));
                break;
            }
        }
        selector.close();

        for (Connection connection : connections) {
            connection.httpPostBuffer = null;
            connection.channel.close();
            connection.channel = null;
        }
        connections.clear();

        Log.d(TAG, "UL gauge stopped");

        // A timed-out run may still hold 1 to 4 stable entries, and those are averaged. Otherwise
        // the last slice's rate is returned.
        if (bestResults.size() == 0 && throughput > 0) {
            return throughput;
        } else if (bestResults.size() > 0) {
            double result = 0;
            for (double value : bestResults) {
                result += value;
            }
            return result / bestResults.size();
        } else {
            return -1;
        }
    }

    private Connection addConnection(Selector selector, SocketAddress address) throws IOException {
        Connection newConnection = new Connection(address);
        // Registered for connect only; read and write interest is set once finishConnect succeeds.
        newConnection.channel.register(selector, SelectionKey.OP_CONNECT, newConnection);
        return newConnection;
    }

    private static void fillBuffer(Random r, byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) ALPHABET.charAt(r.nextInt(ALPHABET.length()));
        }
    }
}
