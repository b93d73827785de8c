/*
 * Runs the system ping command once against a host and parses the reply time and byte count from
 * its output into a PingPacket. Any failure returns one shared PingPacket whose ping is -1.
 * getPingAverage drops such packets and averages the rest, or returns -1 when too few succeeded.
 * Send and receive times are kept in static fields shared by every call.
 */
package de.melvono.telekom.speedtest.utils;

import android.util.Log;

import de.melvono.telekom.speedtest.PingPacket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtil {

    public static final int PING_PACKAGE_FAILED = -1;
    public static final int PING_FAILED = -1;
    private static final String TAG = PingUtil.class.getSimpleName();
    /**
     * Shared failure result: times 0 and 0, ping -1, size -1. Callers recognise failure by the
     * ping value.
     */
    private static final PingPacket failedPingPacket = new PingPacket(0, 0, PING_PACKAGE_FAILED, -1);
    private static long mSendTime;
    private static long mReceiveTime;

    public static PingPacket getPing(String ADDRESS, int packetSize) {
        // Remove leading http(s), otherweise ping fails
        String url = ADDRESS.replaceAll("http://", "").replaceAll("https://", "");
        // Remove requested file from url
        if (url.indexOf('/') > -1) {
            url = url.substring(0, url.indexOf('/'));
        }
        Process process;
        try {
            mSendTime = System.currentTimeMillis();
            Runtime runtime = Runtime.getRuntime();
            // The packetSize argument fills the -W option, not a payload-size option. -c 1 sends a
            // single request.
            process = runtime.exec(String.format(Locale.ENGLISH,"ping -c 1 -W %1$d %2$s", packetSize, url));
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return failedPingPacket;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try {
            // Lines are joined with no separator, so the patterns below search the whole output as
            // one string.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            try {
                reader.close();
            } catch (IOException ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            return failedPingPacket;
        }
        try {
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        String output = stringBuilder.toString();

        Log.v(TAG, output);

        // Total loss returns the failure result before the exit code is waited for.
        if (output.contains("100% packet loss"))
            return failedPingPacket;

        // The first match of digits, whitespace and "bytes" in the output is taken as the size.
        Pattern patternPacketSize = Pattern.compile("[0-9]+\\sbytes", Pattern.CASE_INSENSITIVE);
        Pattern patternPingTime = Pattern.compile("time=[0-9.]*\\sms", Pattern.CASE_INSENSITIVE);
        boolean success = false;
        Matcher matcherPingTime = patternPingTime.matcher(output);
        Matcher matcherPacketSize = patternPacketSize.matcher(output);
        try {
            // Waiting happens after the output has been read. Success needs exit code 0 and both
            // patterns found. An interrupt returns the failure result.
            success = (process.waitFor() == 0);
        } catch (InterruptedException e) {
            return failedPingPacket;
        }
        if (matcherPingTime.find() && matcherPacketSize.find() && success) {
            String rawPing = matcherPingTime.group(); // result format 'xx' ms
            String rawSize = matcherPacketSize.group();
            // Strips "time=" (5 characters) and " ms" (3 characters): "time=23.4 ms" becomes
            // "23.4", which rounds to 23. The receive time is then the send time plus 23.
            String ms = rawPing.substring(5, rawPing.length() - 3);
            Float pingTime = Float.valueOf(ms);
            int ping = Math.round(pingTime);
            mReceiveTime = mSendTime + ping;
            // Strips " bytes" (6 characters): "64 bytes" becomes 64.
            String sSize = rawSize.substring(0, rawSize.length() - 6);
            int size = Integer.valueOf(sSize);
            return new PingPacket(mSendTime, mReceiveTime, ping, size);
        }
        return failedPingPacket;
    }

    public static int getPingAverage(List<PingPacket> pingPackets, int numberOfPacketsToBeSent) {
        List<PingPacket> validPackages = removeFailedPingsFromList(pingPackets);
        int sum = 0;

        // With 5 pings expected and 4 valid, this returns -1. With 4 of 4 valid at 20, 21, 22 and
        // 22, the average is 85 / 4 = 21.25, which rounds to 21. An empty list with 0 expected
        // gives NaN, which Math.round turns into 0.
        if (validPackages.size() < numberOfPacketsToBeSent) {
            return -1;
        }
        for (PingPacket packet : validPackages) {
            sum += packet.getPing();
        }

        float average = sum * 1f / validPackages.size();

        return Math.round(average);
    }

    private static List<PingPacket> removeFailedPingsFromList(List<PingPacket> packetsPings) {
        List<PingPacket> newList = new ArrayList<>();
        for (PingPacket packet : packetsPings) {
            // Filtering compares the ping value, not identity with the shared failure packet, so
            // any packet whose ping is -1 is dropped.
            if (packet.getPing() != PING_PACKAGE_FAILED) {
                newList.add(packet);
            }
        }
        return newList;
    }
}
