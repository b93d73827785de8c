/*
 * Runs network measurements on Android, mostly by starting the system ping binary and parsing its
 * text output line by line, with socket-based fallbacks. The list-taking ping, packetloss and
 * traceroute methods each run a per-address worker and merge its results. ICMP ping falls back to
 * TCP connect timing, and ping-based packet loss falls back to a UDP burst whose arrival count is
 * fetched over HTTP. The static regex patterns and marker strings are shared by all parsers. The
 * packet-loss server host and ports are public mutable statics, read when the UDP fallback runs.
 */
package de.melverel.diagnostics.utils.network;

import android.net.Uri;
import android.util.Log;

import de.melverel.diagnostics.utils.io.FileLogger;
import de.melverel.diagnostics.utils.io.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network measurements.
 */
public class NetBench {

    private static final String TAG = NetBench.class.getSimpleName();

    /**
     * Returned when a measurement fails.
     */
    public static final int ERROR                       = -1;

    /**
     * Capture group holding the "+N" error count in PL_PATTERN, counting groups 1 transmitted, 2
     * received, 3 the whole errors clause, 4 its number, 5 the rest.
     */
    private static final int PL_ERROR_GROUP             =  4;
    /**
     * Group 2 of RTT_PATTERN is the numeric time; group 1 is the optional prefix and group 3 the
     * fractional part.
     */
    private static final int RTT_GROUP                  =  2;
    /**
     * Group 2 of PL_PATTERN is the received count, e.g. "3" in "4 packets transmitted, 3 received,
     * 25% packet loss".
     */
    private static final int PL_RECEIVED_GROUP          =  2;

    private static final String FROM_PING               = "From";
    private static final String SMALL_FROM_PING         = "from";
    private static final String OPEN_PING               = " ";
    private static final String CLOSE_PING              = ":";
    /**
     * newTraceRoute sends two probes and uses this line, the answer to the second probe, as the
     * end timestamp of a hop.
     */
    private static final String PING_TTL_EXCEEDED       = "icmp_seq=2 Time to live exceeded";
    /**
     * Printed because of -O for the first probe; its -D timestamp is the start timestamp of a hop.
     */
    private static final String PING_NO_ANSWER          = "no answer yet for icmp_seq=1";
    /**
     * A line containing both parentheses, or both a space and a colon, is treated as carrying an
     * address and is passed to parseIpFromPing.
     */
    private static final String PARENTHESE_OPEN_PING    = "(";
    private static final String PARENTHESE_CLOSE_PING   = ")";

    private static final Pattern RTT_PATTERN                = Pattern.compile("(.*)? time=(\\d+(\\.\\d+)?) ms(.*)");
    /**
     * Matches the summary line, e.g. "4 packets transmitted, 3 received, +1 errors, 25% packet
     * loss, time 3004ms" gives group 1 "4", group 2 "3" and group 4 "+1"; the errors clause is
     * optional.
     */
    private static final Pattern PL_PATTERN                 = Pattern.compile("^(\\d+) packets transmitted, (\\d+) received(, ([+]\\d+) errors)?, (.*)");
    /**
     * Matches lines prefixed by -D, e.g. "[100.250000] no answer yet for icmp_seq=1", with group 1
     * holding the seconds as text.
     */
    private static final Pattern PING_TS_PATTERN            = Pattern.compile("^\\[([0-9]*\\.?[0-9]+)\\] (.*)");

    /**
     * The packet-loss server of the UDP fallback: it counts the datagrams of a guid on its UDP
     * port and reports the count on its HTTP port.
     */
    public static String sPacketlossHost                    = "packetloss.example";
    /**
     * Port that the UDP fallback sends its datagrams to.
     */
    public static int    sPacketlossUdpPort                 = 13531;
    /**
     * Port of the HTTP query that returns the datagram count for a guid.
     */
    public static int    sPacketlossHttpPort                = 53135;

    /**
     * Filled by the ICMP ping parser: one rtts entry per reply line, and packets_received from the
     * summary line. The list-taking ping only merges rtts.
     */
    public static class PingResult {
        private List<Float>     rtts                        = new ArrayList<>();
        private int             packets_received            = 0;

        /**
         * Get round trip times.
         *
         * @return Copy of the round trip times in milliseconds
         */
        public List<Float> getRTTs() {
            return new ArrayList<>(this.rtts);
        }
    }

    /**
     * RTTs in whole milliseconds from TCP connect timing, stored as floats.
     */
    public static class TCPPingResult {
        private List<Float>     rtts                        = new ArrayList<>();
    }

    /**
     * Both values are text. Latency is a decimal millisecond value and host the address parsed
     * from ping output; either may stay null.
     */
    public static class TracerouteResult{
        private String host, latency;
        public void setHost(String host){
            this.host = host;
        }

        public void setLatency(String latency){
            this.latency = latency;
        }


        public String getHost() {
            return host;
        }

        public String getLatency() {
            return latency;
        }
    }

    /**
     * Totals summed across all addresses measured, read by the getters below.
     */
    public static class PacketlossResult {
        private int packets_received                        = 0;
        private int packets_transmitted                     = 0;

        public int getPacketsReceived() {
            return this.packets_received;
        }

        public int getPacketsTransmitted() { return this.packets_transmitted; }
    }

    /**
     * Only static methods, so no instances are made.
     */
    private NetBench() {
    }

    /**
     * Sends `packets` identical datagrams tagged with a fresh guid, sleeping `rate` seconds after
     * each, then asks the server how many arrived. Returns that count, or ERROR when resolving,
     * socket setup, encoding or the report query fails. A failed send or interrupted sleep is only
     * logged and the loop goes on, so the report is queried regardless of how many sends worked.
     * Example: 10 packets at rate 0.2 take about 2 s before the query.
     */
    private static int udpPacketloss(int packets, float rate) {
        Logger.dbg(TAG, String.format("pause between packets: %.3f s", rate));

        InetSocketAddress addr;
        try {
            // Resolved once up front; an unknown host aborts before any socket is opened.
            addr = new InetSocketAddress(InetAddress.getByName(sPacketlossHost), sPacketlossUdpPort);
        } catch (UnknownHostException e) {
            Log.e(TAG, "Unable to resolve host", e);
            return ERROR;
        }

        DatagramSocket sock;
        try {
            sock = new DatagramSocket();
            // Connecting fixes the destination, so the packet built below needs no address of its
            // own.
            sock.connect(addr);
        } catch (SocketException e) {
            Log.e(TAG, "Unable to create socket", e);
            return ERROR;
        }

        // The guid ties these datagrams to the later HTTP query, so concurrent runs are counted
        // apart.
        String guid = UUID.randomUUID().toString();
        byte[] buffer;
        try {
            // Payload is "wtg|1|" plus the guid plus "|"; the same byte array is reused for every
            // send.
            buffer = ("wtg|1|" + guid + "|").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "wtf, utf-8 not supported?", e);
            return ERROR;
        }
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);

        Logger.dbg(TAG, String.format("sending %d packets to %s:%d...",
                                      packets, sPacketlossHost, sPacketlossUdpPort));
        for (int i = 0; i < packets; ++i) {
            try {
                sock.send(datagram);
                // Seconds to milliseconds, truncated: rate 0.25 gives a 250 ms pause, and rates
                // under 0.001 give no pause.
                long pause = (long)(rate * 1000);
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        Logger.dbg(TAG, String.format("%d packets sent to %s:%d.",
                                      packets, sPacketlossHost, sPacketlossUdpPort));
        // The socket is closed before querying, so nothing more is sent once the count is
        // requested.
        sock.disconnect();
        sock.close();

        int result;
        try {
            result = getPacketsReceived(guid);
            Logger.dbg(TAG, String.format("%d packets reached destination", result));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Failed to retrieve packet loss report JSON", e);
            result = ERROR;
        }
        return result;
    }


    private static int getPacketsReceived(String guid) throws IOException, JSONException{
        String url_format = "http://%s:%d/?guid=%s";
        URL url = new URL(String.format(Locale.getDefault(),
                                        url_format,
                                        sPacketlossHost,
                                        sPacketlossHttpPort,
                                        guid));

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(5000);

        StringBuilder strbuilder = new StringBuilder();
        try {
            InputStream in = urlConnection.getInputStream();
            BufferedReader jsonReader = new BufferedReader(new InputStreamReader(in));

            String whole_json;
            while((whole_json = jsonReader.readLine()) != null)
                strbuilder.append(whole_json);
            jsonReader.close();
        } finally {
            // Runs even when reading throws, so the connection is released on every path.
            urlConnection.disconnect();
        }

        JSONObject packetloss_json = new JSONObject(strbuilder.toString());

        return packetloss_json.getInt("packets");
    }

    /**
     * Measures download speed.
     * Input parameter timeoutMS is used as connect and read timeout.
     * If UUID.randomUUID is not unique enough, try to use:
     * android.provider.Settings.Secure.getString(
     * context.getContentResolver(),
     * android.provider.Settings.Secure.ANDROID_ID);
     * @param url URL of test target
     * @param timeoutMS Connect and read timeout in milliseconds
     * @return Bytes per second
     */
    public static long download(String url, int timeoutMS) {
        // append UUID to request in order to disable caching on web server
        long start, end;
        // Sum of bytes read from the body; an empty body gives 0 bytes per second.
        int totalBytes = 0;

        try {
            String uuid = UUID.randomUUID().toString();
            // appendQueryParameter adds param=<uuid> and keeps any query the URL already has.
            Uri uri = Uri.parse(url)
                         .buildUpon()
                         .appendQueryParameter("param", uuid)
                         .build();

            HttpURLConnection urlConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            urlConnection.setConnectTimeout(timeoutMS);
            urlConnection.setReadTimeout(timeoutMS);

            try {
                InputStream fileInputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[1 << 12];
                int read;
                // The clock starts only after getInputStream returned, so connection setup and
                // response headers are excluded and only body transfer is timed.
                start = System.nanoTime();
                while ((read = fileInputStream.read(buffer)) != -1) {
                    totalBytes += read;
                }
                end = System.nanoTime();
                fileInputStream.close();
            } finally {
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, String.format("Downloading %s", url), e);
            // Any IOException, including connect or read timeouts and error responses, yields
            // ERROR (-1).
            return ERROR;
        }

        double elapsedTime = (double)(end - start);
        // Bytes divided by elapsed seconds: 1,000,000 bytes in 500,000,000 ns gives 2,000,000
        // bytes per second.
        double bitsPerSecond = (totalBytes) / (elapsedTime / 1.0E9D);
        long bytesPerSecond = Math.round(bitsPerSecond);
        Logger.dbg(TAG, String.format("%d bytes per second, total bytes %d, %s", bytesPerSecond, totalBytes, url));
        return bytesPerSecond;
    }

    /**
     * Pings each address by ICMP and falls back to TCP connect timing for any address whose ICMP
     * run returned null, appending all RTTs in address order. Returns null unless at least
     * fallback_ping_size RTTs were collected. Example: two addresses with 5 packets each, where
     * one gives nothing either way, yield 5 RTTs, so fallback_ping_size 6 returns null. The merged
     * result carries only RTTs; its packets_received stays 0.
     */
    public static PingResult ping(List<String> addrs, int packets, float rate, int bytes, float timeout, int fallback_ping_size) {
        PingResult result = null;
        for (String addr: addrs) {
            PingResult result_addr = NetBench.ping(addr, packets, rate, bytes, timeout);
            if (result_addr != null) {
                if (result == null) {
                    result = new PingResult();
                }
                result.rtts.addAll(result_addr.rtts);
            } else {
                Logger.dbg(TAG, "using backup TCP ping");
                TCPPingResult resultTCP= NetBench.tcpPing(addr, packets, rate, timeout);
                if (resultTCP != null){
                    if (result == null) {
                        result = new PingResult();
                    }
                    result.rtts.addAll(resultTCP.rtts);
                }

            }
        }
        // When no address produced anything, result is null and null is returned even for
        // fallback_ping_size 0.
        if (result != null && result.rtts.size() >= fallback_ping_size) {
            return result;
        }
        return null;
    }

    private static String getHost(String url) {
        String host;

        try {
            URI uri = URI.create(url);
            host = uri.getHost();
            Logger.dbg(TAG, String.format("host %s -> %s", url, host));
        } catch (Exception e) {
            host = "0.0.0.0";
        }

        return host;
    }

    /**
     * Rejects null and anything starting with "-", so the value placed last in the argument array
     * cannot be read as a ping option. The IllegalArgumentException is caught by the general catch
     * blocks in newPing and newTraceRoute.
     */
    private static String hostArgument(String host) {
        if (host == null || host.startsWith("-")) {
            throw new IllegalArgumentException("Invalid host: " + host);
        }
        return host;
    }

    /**
     * Runs ping on the URL's host and parses its output after the process has exited. Returns null
     * on a nonzero exit, on IOException or interruption, or when no line matched RTT_PATTERN or
     * PL_PATTERN; the list-taking ping treats null as the signal for the TCP fallback.
     */
    private static PingResult ping(String url, int packets, float rate, int bytes, float timeout) {
        String host = getHost(url);
        final String command = String.format(
                Locale.US,
                "ping -c %d -i %.3f -s %d -W %.3f %s",
                packets, Math.max(rate, 0.2f), bytes, timeout, host
        );

        Logger.dbg(TAG, "command: " + command);
        try {
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();

            if (process.exitValue() == 0) {
                InputStream inputStream = process.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                PingResult pingresult = null;
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    Logger.dbg(TAG, line);
                    Matcher matcher1 = RTT_PATTERN.matcher(line);
                    // A line matching RTT_PATTERN is counted as a reply and skips the summary
                    // check through the continue below.
                    if (matcher1.matches()) {
                        try {
                            float time = Float.valueOf(matcher1.group(RTT_GROUP));
                            Logger.dbg(TAG, String.format("time = %.1f ms", time));

                            if (pingresult == null) {
                                pingresult = new PingResult();
                            }
                            pingresult.rtts.add(time);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "convert time to float", e);
                        }

                        continue;
                    }

                    Matcher matcher2 = PL_PATTERN.matcher(line);
                    if (matcher2.matches()) {
                        try {
                            int packets_received = Integer.valueOf(matcher2.group(PL_RECEIVED_GROUP));
                            Logger.dbg(TAG, String.format("packets received = %d", packets_received));

                            if (pingresult == null) {
                                pingresult = new PingResult();
                            }
                            // The summary line normally comes last, so this value is the final
                            // count.
                            pingresult.packets_received = packets_received;
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "convert packets received to int", e);
                        }

                        continue;
                    }
                }

                process.destroy();

                return pingresult;
            } else {
                Log.e(TAG, readStream(process.getErrorStream()));
                Log.e(TAG, readStream(process.getInputStream()));
                process.destroy();
                return null;
            }
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "ping", e);
        }

        return null;
    }


    /**
     * Sends one probe to url, used as given (not passed through getHost), and returns its RTT in
     * ms. Returns -1 on exit value 1 or 2 and above, and on any exception, including the one
     * hostArgument throws. On any other exit value it returns the last parsed time, or 0 when no
     * line matched. The command string is only for logging; the argument array is what runs,
     * without whitespace splitting.
     */
    public static float newPing(String url, float wait) {
        float time = 0;
        final String command = String.format(
                Locale.US,
                "ping -c 1 -W %.3f %s",
                wait, url
        );
        Logger.dbg(TAG, "@@@@@@@@@@ command: " + command);
        try {
            String[] args = {
                    "ping", "-c", "1", "-W", String.format(Locale.US, "%.3f", wait), hostArgument(url)
            };
            Process process = Runtime.getRuntime().exec(args);
            InputStream inputStream = process.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                Logger.dbg(TAG, line);
                // Every output line is also written to the file log, along with the command.
                FileLogger.info("Ping", "check_ping command "+command+" output\n: "+line);
                Matcher matcher1 = RTT_PATTERN.matcher(line);
                if (matcher1.matches()) {
                    try {
                        time = Float.valueOf(matcher1.group(RTT_GROUP));
                        Logger.dbg(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@ check_ping result: " + String.format("time = %.1f ms", time));
                    } catch (NumberFormatException e) {
                        FileLogger.error("Ping", "check_ping command "+command+" number format exception: "+e);
                        Log.e(TAG, "@@@@@@@@@ convert time to float", e);
                    }
                }
            }
            // Waiting comes after stdout is fully read, so the exit value reflects the finished
            // process.
            process.waitFor(); // get process result
            int processExitValue = process.exitValue();
            if (processExitValue == 1) {
                time = -1;
                Logger.verb(TAG, readStream(process.getErrorStream()));
                Logger.verb(TAG, readStream(process.getInputStream()));
                process.destroy();
            } else if (processExitValue >= 2) {
                time = -1;
                FileLogger.error("Ping", "check_ping command "+command+"exit value == "+processExitValue);
                Log.e(TAG, readStream(process.getErrorStream()));
                Logger.dbg(TAG, readStream(process.getInputStream()));
                process.destroy();
            } else {
                process.destroy();
                return time;
            }
        } catch (Exception ex) {
            FileLogger.error("Ping", "check_ping command "+command+" exception: "+ex);
            Log.e(TAG, "@@@@@@@ internet_monitor ping exception: " + ex.getMessage());
            time = -1;
        }

        return time;
    }


    /**
     * Probes one hop and returns "latency,ip", or null on failure. ttl 255 sends a single ordinary
     * probe. Any other ttl sends two probes with -D timestamps and -O so the first unanswered
     * probe is reported. Latency then comes from the gap between the "no answer yet" line and the
     * "Time to live exceeded" line, or from a reply time when the target itself answers. Example:
     * [100.250000] and [100.500000] give "250.0".
     */
    public static String newTraceRoute(String url, float wait, int ttl) {
        Process process = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;

        String latency = null;
        String ip = null;

        final String command;
        if(ttl == 255){
            command = String.format(
                    Locale.US,
                    "ping -c 1 -W %.3f %s",
                    wait, url
            );

        }else{
            command = String.format(Locale.US, "ping -c 2 -D -t %d -W %.3f -O %s", ttl, wait, url);
        }

        Logger.dbg(TAG, "command: " + command);

        try {
            String waitArg = String.format(Locale.US, "%.3f", wait);
            String[] args;
            if (ttl == 255) {
                args = new String[] {"ping", "-c", "1", "-W", waitArg, hostArgument(url)};
            } else {
                args = new String[] {"ping", "-c", "2", "-D", "-t", String.valueOf(ttl), "-W", waitArg, "-O", hostArgument(url)};
            }
            process = Runtime.getRuntime().exec(args);

            // Output is read only after the process ends.
            process.waitFor();
            inputStream = process.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;

            String timeStamp0 = null;
            String timeStamp1 = null;

            while ((line = bufferedReader.readLine()) != null) {
                Logger.dbg(TAG, line);
                Matcher matcher1 = RTT_PATTERN.matcher(line);
                Matcher matcher2 = PL_PATTERN.matcher(line);
                Matcher matcher3 = PING_TS_PATTERN.matcher(line);


                // Most lines contain a space, so in practice any line with a colon, or with both
                // parentheses, goes to parseIpFromPing.
                boolean result2 = (line.contains(PARENTHESE_OPEN_PING) && line.contains(PARENTHESE_CLOSE_PING)) || (line.contains(OPEN_PING) && line.contains(CLOSE_PING));
                if(matcher3.matches()){
                    try {
                        if(line.contains(PING_NO_ANSWER)){
                            // Start time of the unanswered first probe; if the TTL-exceeded line
                            // appears without it, Double.valueOf(null) throws and null is
                            // returned.
                            timeStamp0 = matcher3.group(1);
                        }else if(line.contains(PING_TTL_EXCEEDED)) {
                            timeStamp1 = matcher3.group(1);
                            double timeStamp0Double = Double.valueOf(timeStamp0);
                            double timeStamp1Double = Double.valueOf(timeStamp1);
                            double timeDifferenceInMillis = (timeStamp1Double - timeStamp0Double) * 1000.0D;
                            latency = String.valueOf(timeDifferenceInMillis);
                        }
                    }catch(Exception ex){
                        Logger.error(TAG, "time error :"+ex);
                        FileLogger.error("ping", "trace_route command "+command+" parse time exception: "+ex);
                        return null;
                    }
                }
                // A reply time replaces any timestamp-derived latency, since the later line wins.
                if (matcher1.matches()) {
                    try {
                        latency = matcher1.group(RTT_GROUP);
                        Logger.dbg(TAG, "time : " + latency);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
                if (result2 == true) {
                    try {
                        // Reassigned on every qualifying line, so the address from the last such
                        // line before the summary is used; a parse failure returns null.
                        ip = parseIpFromPing(line);
                        Logger.dbg(TAG, "trace route ip :" + ip);
                    } catch (Exception ex) {
                        FileLogger.error("ping", "trace_route command "+command+" parse ip exception: "+ex);
                        return null;
                    }
                }

                // The summary line ends parsing. No address means null; when the parsed address
                // equals url, the target was reached, so any errors or zero received means null.
                // An intermediate hop is returned without checking counts, provided a latency was
                // found.
                if (matcher2.matches()) {
                    if(ip == null){
                        return null;
                    }
                    if(ip.equals(url)){
                        if(matcher2.group(PL_ERROR_GROUP) != null){
                            int errors = Integer.valueOf(matcher2.group(PL_ERROR_GROUP));
                            if(errors > 0){
                                return null;
                            }
                        }
                        // Group 2 is the received count.
                        if(Integer.valueOf(matcher2.group(2)) <= 0){
                            return null;
                        }
                    }
                    if(latency != null){
                        return latency+","+ip;
                    }
                    return null;
                }
            }
        } catch (Exception ex) {
            FileLogger.error("ping", "trace_route command "+command+" exception: "+ex);
            Logger.dbg(TAG, "TR " + ex.getMessage());
            return null;
        }finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {

                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        // Output ended without a summary line.
        return null;

    }

    /**
     * Reads /proc/net/route into a JSON array with one object per route, skipping the header line
     * that contains "Iface". Columns used are 0 interface, 1 destination, 2 gateway, 6 metric and
     * 7 mask, with addresses converted by getIP. A JSONException only loses fields of that entry,
     * which is still added. Any other failure, such as a short line or a bad number, returns null
     * for the whole table.
     */
    public static JSONArray getRoutingTable() {
        BufferedReader reader = null;
        JSONArray arr;
        try {
            reader = new BufferedReader(new FileReader("/proc/net/route"));
            arr = new JSONArray();
            String line;
            while((line = reader.readLine()) != null){
                if(line.contains("Iface")){
                    continue;
                }
                JSONObject json = new JSONObject();
                String[] tokens = line.split("\\s+");
                try {
                    json.put("destination",getIP(tokens[1]));
                    json.put("mask",getIP(tokens[7]));
                    json.put("gateway",getIP(tokens[2]));
                    json.put("metric",Integer.parseInt(tokens[6]));
                    json.put("interface",tokens[0]);
                } catch (JSONException e) {
                    Log.e(TAG, "JSON : "+e.getMessage());
                }
                arr.put(json);
            }
        } catch (Exception e) {
            Log.e(TAG, "Routing : "+e.getMessage());
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {

                }
            }
        }
        return arr;
    }

    public static String getIP(String hex){
        String ip = "";
        for(int i=0;i<hex.length();i=i+2){
            int firstDigit = Integer.valueOf(hex.substring(i, i + 2), 16);
            ip = ip.isEmpty() ? String.valueOf(firstDigit) : firstDigit+"."+ip;
        }
        return ip;
    }

    /**
     * Times TCP connects to port 80 of the URL's host, one new socket per attempt. A failed
     * attempt is logged and skipped without the pause, so failures are not retried and do not
     * delay the loop. Returns null if the host cannot be resolved or no connect succeeded.
     */
    private static TCPPingResult tcpPing(String url, int packets, float rate, float timeout) {
        TCPPingResult result = null;
        String host = getHost(url);
        int port = 80;

        InetSocketAddress addr;
        try {
            addr = new InetSocketAddress(InetAddress.getByName(host), port);
        } catch (UnknownHostException e) {
            Log.e(TAG, String.format("Unable to resolve host %s:%d", host, port), e);
            return null;
        }

        for (int i = 0; i < packets; ++i) {
            Socket socket;
            long tsStart, tsEnd;
            try {
                socket = new Socket();
                socket.setTcpNoDelay(true);

                tsStart = System.nanoTime();
                // Seconds to milliseconds for the connect timeout; timeout 0 gives 0, which
                // Socket.connect treats as no limit.
                socket.connect(addr, (int)(timeout * 1000));
                tsEnd = System.nanoTime();
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, String.format("ping [%s:%d]: failed", host, port), e);
                continue;
            }

            double rtt = ((double)(tsEnd - tsStart)) / 1.0E6D;
            // Rounded to whole milliseconds before storing, so 12.6 ms becomes 13.0.
            rtt = (int)Math.round(rtt);
            Logger.dbg(TAG, String.format("ping [%s:%d]: %.1f ms", host, port, rtt));

            if (result == null) {
                result = new TCPPingResult();
            }
            result.rtts.add((float)rtt);

            long pause = (long)(rate * 1000);
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                Log.e(TAG, "sleep", e);
            }
        }

        return result;
    }

    /**
     * Joins lines without separators and leaves the stream open; used only for log messages.
     */
    private static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Sums ICMP summary counts over the addresses, adding `packets` to the transmitted total for
     * each address with a result. Only when no address gave a result is the UDP fallback used, and
     * it ignores bytes and timeout. Example: addresses a and b with 10 packets each, a reporting 9
     * received and b failing, gives 9/10. If both fail and the server counts 7 datagrams, the
     * result is 7/10. Returns null if the fallback also fails.
     */
    public static PacketlossResult packetloss(List<String> addrs, int packets, float rate, int bytes, float timeout) {
        PacketlossResult result = null;
        for (String addr: addrs) {
            PingResult result_addr = NetBench.ping(addr, packets, rate, bytes, timeout);
            if (result_addr != null) {
                if (result == null) {
                    result = new PacketlossResult();
                }
                result.packets_received += result_addr.packets_received;
                result.packets_transmitted += packets;
            }
        }

        if (result == null) {
            Logger.dbg(TAG, "using backup UDP packetloss");
            int packets_received = NetBench.udpPacketloss(packets, rate);
            if (packets_received != NetBench.ERROR) {
                result = new PacketlossResult();
                result.packets_received += packets_received;
                result.packets_transmitted = packets;
            }
        }

        if (result != null) {
            Logger.dbg(TAG, String.format("%d/%d packets received", result.getPacketsReceived(),  result.getPacketsTransmitted()));
        }

        return result;
    }


    /**
     * Runs a TTL-limited ping and times the whole process. The latency is a reply time when a line
     * matches RTT_PATTERN. Otherwise the first non-reply line fixes it at the time beyond the
     * configured pauses, divided by packets. Example: rate 0.5, 4 packets and 2600 ms elapsed
     * leave 600 ms, so 150 ms per packet. The exit value is not checked; null is returned only
     * when output is empty or an exception occurs.
     */
    private static TracerouteResult traceroute(String url, int packets, float rate, int bytes, float timeout, int ttl) {
        String host = getHost(url);

        String command = String.format(
                Locale.US,
                "ping -c %d -t %d -i %.3f -s %d -W %.3f %s",
                packets, ttl, Math.max(rate, 0.2f), bytes, timeout, host
        );
        Logger.dbg(TAG, "command: " + command);

        try {
            long tsStart = System.nanoTime();
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
            long tsEnd = System.nanoTime();
            float tsElapsedMillis = (tsEnd - tsStart) / 1.0E6F;
            // time spent beyond the configured pauses between packets, not below zero
            float extraMillis = tsElapsedMillis - (rate * packets * 1000);
            // The wall time is compared with the unclamped rate, while the command uses at least
            // 0.2 s.
            extraMillis = extraMillis < 0 ? 0 : extraMillis;

            InputStream inputStream = process.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            TracerouteResult tracerouteresult = null;

            while ((line = bufferedReader.readLine()) != null) {
                Logger.dbg(TAG, line);
                Matcher matcher1 = RTT_PATTERN.matcher(line);
                boolean result = (line.contains(PARENTHESE_OPEN_PING) && line.contains(PARENTHESE_CLOSE_PING)) || (line.contains(OPEN_PING) && line.contains(CLOSE_PING));
                if (matcher1.matches()) {
                    try {
                        float time = Float.valueOf(matcher1.group(RTT_GROUP));
                        Logger.dbg(TAG, String.format("time = %.1f ms", time));

                        if (tracerouteresult == null) {
                            tracerouteresult = new TracerouteResult();
                        }
                        tracerouteresult.setLatency(String.valueOf(time));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "convert time to float", e);
                    }
                } else if (tracerouteresult == null || tracerouteresult.getLatency() == null) {

                    float time = (extraMillis / packets);
                    if (tracerouteresult == null) {
                         tracerouteresult = new TracerouteResult();
                    }
                    tracerouteresult.setLatency(String.valueOf(time));
                }
                // The host is taken from the last line that passes this test and parses; parse
                // failures are only logged.
                if(result == true){
                    try{
                        String ip = parseIpFromPing(line);
                        Logger.dbg(TAG, String.format("host reached: = %s", ip));
                        if(tracerouteresult == null){
                            tracerouteresult = new TracerouteResult();
                        }
                        tracerouteresult.setHost(ip);
                    }catch (Exception ex){
                        Log.e(TAG, "exception parsing IP from command line:", ex);
                    }


                }
            }

            process.destroy();

            return tracerouteresult;
        }catch (IOException | InterruptedException e) {
            Log.e(TAG, "ping", e);
        }
        return null;
    }


    /**
     * Runs the per-address traceroute and returns null as soon as any address fails, and also for
     * an empty list. The returned object holds the latency and host of the last address.
     */
    public static TracerouteResult traceroute(List<String> addrs, int packets, float rate, int bytes, float timeout, int ttl) {
        TracerouteResult result = null;
        for (String addr: addrs) {
            TracerouteResult result_addr = NetBench.traceroute(addr, packets, rate, bytes, timeout, ttl);
            if (result_addr != null) {
                if (result == null) {
                    result = new TracerouteResult();
                }
                result.setLatency(result_addr.getLatency());
                result.setHost(result_addr.getHost());
            }else{
                return null;
            }
        }
        return result;
    }

    private static String parseIpFromPing(String text){
        int start;
        int end;
        if(text.contains("(")){
            start = text.indexOf("(");
            end = text.indexOf(")");
        }else{
            if(text.contains(FROM_PING)){
                start = text.indexOf(FROM_PING);
            }else if(text.contains(SMALL_FROM_PING)){
                start = text.indexOf(SMALL_FROM_PING);
            }else{
                start = 0;
            }
            start += FROM_PING.length();
            end = text.indexOf(CLOSE_PING);
        }
        start += 1;
        return text.substring(start,end);
    }

    /**
     * Runs the command, split on whitespace by exec with no shell. Returns stdout with each line
     * ending in "\n", "" on a nonzero exit, and the exception text on IOException or interruption.
     * Stdout is read to the end before waiting for exit.
     */
    public static String commandLineInterface(String command){
        Process process = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        StringBuffer sb = new StringBuffer("");
        String finalCommand=String.format(Locale.US, "%s", command);
        Logger.dbg(TAG, "command: " + finalCommand);

        try {
            process = Runtime.getRuntime().exec(finalCommand);
            inputStream = process.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                Logger.dbg(TAG, line);
                sb.append(line + "\n");
            }
            process.waitFor();

            if (process.exitValue() != 0) {
                Log.e(TAG, readStream(process.getErrorStream()));
                Log.e(TAG, sb.toString());
                return "";
            }
        }catch (IOException | InterruptedException e) {
            Log.e(TAG, "commandLineInterface", e);
            return e.toString();
        }finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {

                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return sb.toString();
    }
}
