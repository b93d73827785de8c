package de.melverel.diagnostics.utils.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import de.melverel.diagnostics.utils.io.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Performs a stress-test by downloading a large file over several connections and samples the
 * downloaded data in each 750ms interval, giving a download speed in MB per second.
 * <p/>
 * -- uses a selector to serve all connections on one thread
 * -- re-uses the read buffer (only ONE read buffer for N connections)
 * <p/>
 * A new connection is added after each sample.
 */
public class DLGauge {

    /**
     * Special runnable as STOP condition when measure should be stopped.
     */
    private final Runnable mStopRunnable = new Runnable() {
        // Runs on the main looper when the timeout expires. The volatile flag is read by the
        // gauging loop after select() returns, so the selector is woken up here.
        @Override
        public void run() {
            DLGauge.this.shouldRun = false;
            final Selector s = DLGauge.this.mSelector;
            if (s != null) s.wakeup();
        }
    };
    /**
     * Host identifier
     */
    private final String host;
    /**
     * Port identifier
     */
    private final int port;
    /**
     * Path identifier
     */
    private final String path;
    /**
     * Specify optional query parameters (eg. ?key=value) to append to GET request.
     * Multiple possible, key/value pairs.
     */
    private final List<Pair<String, String>> parameterPairs = new ArrayList<>();
    /**
     * The actual run condition for this task (if false, then stop)
     */
    private volatile boolean shouldRun;
    /**
     * Selector of the running measurement, woken up by the stop runnable.
     */
    private volatile Selector mSelector;

    /**
     * Constructor.
     *
     * @param host           Host identifier
     * @param port           Port identifier
     * @param path           Path identifier
     * @param parameterPairs Collection of key/value pairs (as query params) to append to GET request as ?key=value
     */
    public DLGauge(String host, int port, String path, Collection<Pair<String, String>> parameterPairs) {
        this.host = host;
        this.port = port;
        this.path = path;

        // A null or empty collection leaves the list empty, so each request carries only the
        // random parameter.
        if (parameterPairs != null && !parameterPairs.isEmpty()) {
            this.parameterPairs.addAll(parameterPairs);
        }
    }

    /**
     * Constructor.
     *
     * @param host Host identifier
     * @param port Port identifier
     * @param path Path identifier
     */
    public DLGauge(String host, int port, String path) {
        this(host, port, path, null);
    }

    /**
     * Host and port of the measurement server that the no-argument constructor gauges against.
     */
    public static String sDefaultHost = "203.0.113.10";
    public static int sDefaultPort = 80;

    public DLGauge() {
        this(sDefaultHost, sDefaultPort, "/netcheck/128M.bin");
    }

    private static final int DEFAULT_TIMEOUT_MS = 10000;

    public List<Double> gauge() {
        return gauge(DEFAULT_TIMEOUT_MS);
    }

    /**
     * @param timeoutMs timeout in ms
     * @return list of MB/s values (double), a new item is added about each 750ms
     */
    public List<Double> gauge(int timeoutMs) {
        return gaugeInternal(timeoutMs);
    }

    private List<Double> gaugeInternal(int timeoutMs) {
        // One instance runs at most one measurement at a time. The timeout runnable or the end
        // of the run clears the flag.
        if (shouldRun) throw new RuntimeException("Can not start multiple times!");
        shouldRun = true;

        Logger.dbg("DL gauge started");

        final List<Double> speeds = new ArrayList<Double>();
        final Set<Connection> connections = new HashSet<Connection>();
        Selector selector = null;

        try {
            Logger.dbg("opening selector");
            selector = Selector.open();
            mSelector = selector;

            Logger.dbg("resolving hostname");
            InetSocketAddress remote = new InetSocketAddress(host, port);

            long bytesRead = 0;
            int maxReadBytes = 0;

            // A single buffer serves every connection. Received data is thrown away and only byte
            // counts are kept.
            final ByteBuffer buf = ByteBuffer.allocate(4096);
            final Connection connection = new Connection(remote, path, parameterPairs);
            connection.channel.register(selector, SelectionKey.OP_CONNECT, connection);
            connections.add(connection);
            long then = System.nanoTime();

            // The stop runnable is posted to the main looper. This method must therefore run off
            // the main thread, or the stop can never fire while the loop blocks.
            sHandler.postDelayed(mStopRunnable, timeoutMs);

            while (shouldRun) {
                long start = System.nanoTime();
                Logger.dbg("selecting...");
                selector.select();

                long selectTime = System.nanoTime() - start;
                Logger.dbg("selected in %.2f ms", selectTime / 1000000.0d);

                Set<SelectionKey> keys = selector.selectedKeys();

                Logger.dbg("selected %s keys", keys.size());
                Logger.dbg("active connections %s", connections.size());

                // Each channel has one interest op at a time: connect, then write, then read.
                for (final SelectionKey key : keys) {
                    final Connection c = (Connection) key.attachment();

                    if (key.isReadable()) {
                        Logger.dbg("key is readable");
                        // Clearing the buffer first gives every read the full 4096 bytes. The
                        // previous contents are discarded.
                        buf.clear();
                        int i = c.channel.read(buf);
                        // A return of 0 is a read with no data. Only -1 marks the end of the
                        // stream.
                        if (i >= 0) {
                            Logger.dbg("read " + i + " bytes");
                            bytesRead += i;
                            maxReadBytes = Math.max(maxReadBytes, i);
                        } else {
                            Logger.dbg("end of stream, closing connection");
                            // Removing the connection from the set keeps the finally block from
                            // closing the nulled channel.
                            connections.remove(c);
                            c.channel.close();
                            c.channel = null;
                            key.attach(null);
                            key.cancel();
                        }
                    } else if (key.isWritable()) {
                        Logger.dbg("key is writable");
                        // A write may send only part of the request. The rest goes out on the next
                        // writable event.
                        if (c.writeBuffer.hasRemaining()) {
                            Logger.dbg("writing GET request to channel");
                            c.channel.write(c.writeBuffer);
                        } else {
                            // The switch to reading happens only on a writable event that finds
                            // the buffer already drained.
                            Logger.dbg("GET request sent, switching to reading");
                            c.writeBuffer = null;
                            key.interestOps(SelectionKey.OP_READ);
                        }
                    } else if (key.isConnectable()) {
                        Logger.dbg("key is connectable");
                        if (c.channel.finishConnect()) {
                            Logger.dbg("key is connected, switching to writing");
                            key.interestOps(SelectionKey.OP_WRITE);
                        } else {
                            Logger.warn(this.getClass().getSimpleName(), "key isn't connected ?!");
                        }
                    }
                }

                // The selector never removes handled keys itself. Without this, they would be
                // processed again on the next pass.
                keys.clear();

                long now = System.nanoTime();
                // 750 ms in nanoseconds. Example: 3,000,000 bytes over 0.75 s gives 4,000,000 B/s,
                // which is 4.0 MB/s with 1 MB = 10^6 bytes.
                if (now - then >= 750000000L) {
                    Logger.dbg("750 ms reached, sampling...");
                    double speed = bytesRead / ((now - then) / 1000000000.0d);
                    speed = speed / 1000000.0d; // bytes to mb/s
                    speeds.add(speed);

                    Logger.dbg("%.2f MB/s, max read %d bytes", speed, maxReadBytes);
                    Logger.dbg("adding new connection");

                    // Each sample opens one more connection. After n samples, n + 1 connections
                    // have been opened.
                    final Connection newC = new Connection(remote, path, parameterPairs);
                    newC.channel.register(selector, SelectionKey.OP_CONNECT, newC);
                    connections.add(newC);

                    // The interval restarts after the new connection is registered. maxReadBytes
                    // is not reset, so it covers the whole run.
                    then = System.nanoTime();
                    bytesRead = 0;
                }
            }
        } catch (Exception e) {
            // Any failure ends the measurement. Samples already taken are still returned.
            Logger.error(this.getClass().getSimpleName(), "Stopping gauging: " + e);
        } finally {
            if (selector != null) {
                Logger.dbg("closing selector");
                try {
                    selector.close();
                } catch (Exception e) {
                    //IGNORE
                }
            }

            Logger.dbg("closing connections");
            // Closing the selector does not close the channels, so each one is closed here.
            for (final Connection c : connections) {
                c.writeBuffer = null;
                try {
                    c.channel.close();
                } catch (Exception e) {
                    //IGNORE
                }
                c.channel = null;
            }

            connections.clear();
            sHandler.removeCallbacks(mStopRunnable);
            mSelector = null;
            shouldRun = false;
            Logger.dbg("DL gauge stopped");
        }

        // The list is empty if the run stopped before the first 750 ms passed.
        return speeds;
    }

    /**
     * Main thread handler that posts the stop runnable.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * One non-blocking socket and its pending GET request. writeBuffer is null once the request is
     * fully sent.
     */
    private static class Connection {
        private static final SecureRandom secureRandom = new SecureRandom();
        private SocketChannel channel;
        private ByteBuffer writeBuffer;

        private Connection(final InetSocketAddress remote, final String path,
                           List<Pair<String, String>> parameterPairs) throws IOException {
            // The connect only starts here. It is completed later through OP_CONNECT and
            // finishConnect().
            channel = SocketChannel.open();
            try {
                channel.configureBlocking(false);
                channel.connect(remote);
            } catch (IOException | RuntimeException e) {
                channel.close();
                throw e;
            }

            // Generate a long value, each time different.
            final long random = secureRandom.nextLong();

            // Build query string.
            String parameterString;

            // Check parameter
            if (parameterPairs.isEmpty()) {
                // The value comes from SecureRandom per connection, so every request URL differs.
                parameterString = String.format("random=%s", random);
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                for (Iterator<Pair<String, String>> iterator = parameterPairs.iterator();
                     iterator.hasNext(); ) {
                    final Pair<String, String> keyValuePair = iterator.next();

                    // Check if we should substitute the 'random' value.
                    if ("random".equals(keyValuePair.first)) {
                        // A pair keyed "random" has its own value ignored and replaced with the
                        // generated one.
                        stringBuilder.append(String.format("random=%s", random));
                    } else {
                        // Keys and values are inserted as they are, with no URL encoding.
                        stringBuilder.append(String.format("%s=%s", keyValuePair.first, keyValuePair.second));
                    }

                    // Add ampersand after each key/value pair.
                    if (iterator.hasNext()) stringBuilder.append("&");
                }
                parameterString = stringBuilder.toString();
            }

            // With no pairs this yields "GET /netcheck/128M.bin?random=<n> HTTP/1.1", "\n" line
            // endings and only a host header.
            final String formattedWriteBuffer = String.format("GET %s HTTP/1.1\nhost: %s\n\n",
                    String.format("%s?%s", path, parameterString), remote.getHostName());
            Logger.dbg("Formatted write buffer: %s", formattedWriteBuffer);

            // The wrapped buffer starts at position 0 with its limit at the request length.
            writeBuffer = ByteBuffer.wrap(formattedWriteBuffer.getBytes("UTF-8"));
        }
    }
}
