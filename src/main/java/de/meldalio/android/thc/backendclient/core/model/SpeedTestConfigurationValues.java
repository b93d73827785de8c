/*
 * Holds speed-test settings as Gson reads them, all as strings, and converts each one only when
 * its getter is called. Every getter goes through getValue, so a null or empty backend value gives
 * way to a fallback. Hosts and the UDP port fall back to the public static fields; all other
 * settings fall back to constants in Default. Numbers are parsed on every call, so a malformed
 * value surfaces as a NumberFormatException from the getter, not during deserialization.
 */
package de.meldalio.android.thc.backendclient.core.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import de.melvono.telekom.speedtest.configuration.WebSiteMeasurementItem;

public class SpeedTestConfigurationValues {
    /**
     * The speed-test servers of the built-in default configuration, taken where the backend's
     * configuration names none.
     */
    public static String sPingHost = Default.PING_HOST;
    /**
     * These statics are not final and are shared by all instances. Assigning one changes the
     * fallback for every instance that lacks the matching backend value, including existing ones,
     * since the getters read the field on each call.
     */
    public static String sDownloadHost = Default.DOWNLOAD_HOST;
    public static String sUploadHost = Default.UPLOAD_HOST;
    public static String sUdpHost = Default.UDP_HOST;
    public static String sUdpPort = Default.UDP_PORT;

    /**
     * Every setting is kept as a String. Gson also accepts a JSON number for a String field, so
     * "ping_count": 10 and "ping_count": "10" both load.
     */
    @SerializedName("ping_host")
    private String pingHost;
    @SerializedName("ping_count")
    private String pingCount;
    @SerializedName("ping_pretest_count")
    private String pingPretestCount;
    @SerializedName("ping_minimal_success_count")
    private String pingMinimalSuccessCount;
    @SerializedName("ping_time_out")
    private String pingTimeOut;
    @SerializedName("download_measurement_times")
    private String downloadMeasurementTimes;
    @SerializedName("download_minimum_thread_count")
    private String downloadMinimumThreadCount;
    @SerializedName("download_maximum_thread_count")
    private String downloadMaximumThreadCount;
    @SerializedName("download_pretest_duration")
    private String downloadPretestDuration;
    @SerializedName("download_connection_timeout")
    private String downloadConnectionTimeout;
    @SerializedName("download_ui_update_interval")
    private String downloadUiUpdateInterval;
    @SerializedName("download_host")
    private String downloadHost;
    @SerializedName("upload_measurement_times")
    private String uploadMeasurementTimes;
    @SerializedName("upload_minimum_thread_count")
    private String uploadMinimumThreadCount;
    @SerializedName("upload_maximum_thread_count")
    private String uploadMaximumThreadCount;
    @SerializedName("upload_pretest_duration")
    private String uploadPretestDuration;
    @SerializedName("upload_connection_timeout")
    private String uploadConnectionTimeout;
    @SerializedName("upload_ui_update_interval")
    private String uploadUiUpdateInterval;
    @SerializedName("upload_host")
    private String uploadHost;
    @SerializedName("udp_host")
    private String udpHost;
    @SerializedName("udp_port")
    private String udpPort;
    @SerializedName("udp_packet_count")
    private String udpPacketCount;
    @SerializedName("udp_packet_size")
    private String udpPacketSize;
    @SerializedName("udp_time_out")
    private String udpTimeOut;
    @SerializedName("flash_test_duration_limit")
    private String flashTestDurationLimit;
    @SerializedName("flash_test_byte_limit")
    private String flashTestByteLimit;
    @SerializedName("web_sites_to_test")
    private String webSitesToTest;

    public String getPingHost() {
        // Uses the backend ping_host if set, otherwise whatever sPingHost holds at call time.
        return getValue(pingHost, sPingHost);
    }

    public int getPingCount() {
        // Example: an absent or "" ping_count gives the default "10", which parses to 10; a value
        // of "ten" throws NumberFormatException here.
        return Integer.parseInt(getValue(pingCount, Default.PING_COUNT));
    }

    /**
     * The default "0" parses to 0. Because this getter uses Long.parseLong, a backend value above
     * Integer.MAX_VALUE still parses.
     */
    public long getPingPretestCount() {
        return Long.parseLong(getValue(pingPretestCount, Default.PING_PRETEST_COUNT));
    }

    public int getPingMinimalSuccessCount() {
        return Integer.parseInt(getValue(pingMinimalSuccessCount, Default.PING_MINIMAL_SUCCESS_COUNT));
    }

    public int getPingTimeOut() {
        return Integer.parseInt(getValue(pingTimeOut, Default.PING_TIMEOUT));
    }

    /**
     * Splits on commas and parses each piece; the default yields a 26-element array starting 250,
     * 500. Pieces are not trimmed, so "250, 500" fails on " 500". String.split drops trailing
     * empty pieces, so "250,500," still gives two entries, but ",250" fails on the leading empty
     * piece.
     */
    public int[] getDownloadMeasurementTimes() {
        String[] splitString = getValue(downloadMeasurementTimes, Default.DOWNLOAD_MEASUREMENT_TIMES).split(",");
        int[] measurements = new int[splitString.length];
        for (int i = 0; i < splitString.length; i++) {
            measurements[i] = Integer.parseInt(splitString[i]);
        }
        return measurements;
    }

    public int getDownloadMinimumThreadCount() {
        return Integer.parseInt(getValue(downloadMinimumThreadCount, Default.DOWNLOAD_MINIMUM_THREAD_COUNT));
    }

    /**
     * Returned as a long, whereas getUploadPretestDuration returns an int from the same kind of
     * string.
     */
    public long getDownloadPretestDuration() {
        return Long.parseLong(getValue(downloadPretestDuration, Default.DOWNLOAD_PRETEST_DURATION));
    }

    public int getDownloadConnectionTimeout() {
        return Integer.parseInt(getValue(downloadConnectionTimeout, Default.DOWNLOAD_CONNECTION_TIMEOUT));
    }

    public int getDownloadUiUpdateInterval() {
        return Integer.parseInt(getValue(downloadUiUpdateInterval, Default.DOWNLOAD_UI_UPDATE_INTERVAL));
    }

    public String getDownloadHost() {
        return getValue(downloadHost, sDownloadHost);
    }

    /**
     * Follows the same splitting and parsing rules as getDownloadMeasurementTimes.
     */
    public int[] getUploadMeasurementTimes() {
        String[] splitString = getValue(uploadMeasurementTimes, Default.UPLOAD_MEASUREMENT_TIMES).split(",");
        int[] measurements = new int[splitString.length];
        for (int i = 0; i < splitString.length; i++) {
            measurements[i] = Integer.parseInt(splitString[i]);
        }
        return measurements;
    }

    public int getUploadMinimumThreadCount() {
        return Integer.parseInt(getValue(uploadMinimumThreadCount, Default.UPLOAD_MINIMUM_THREAD_COUNT));
    }

    public int getUploadMaximumThreadCount() {
        return Integer.parseInt(getValue(uploadMaximumThreadCount, Default.UPLOAD_MAXIMUM_THREAD_COUNT));
    }

    public int getUploadPretestDuration() {
        return Integer.parseInt(getValue(uploadPretestDuration, Default.UPLOAD_PRETEST_DURATION));
    }

    public int getUploadConnectionTimeout() {
        return Integer.parseInt(getValue(uploadConnectionTimeout, Default.UPLOAD_CONNECTION_TIMEOUT));
    }

    public int getUploadUiUpdateInterval() {
        return Integer.parseInt(getValue(uploadUiUpdateInterval, Default.UPLOAD_UI_UPDATE_INTERVAL));
    }

    public String getUploadHost() {
        return getValue(uploadHost, sUploadHost);
    }

    public String getUdpHost() {
        return getValue(udpHost, sUdpHost);
    }

    public int getUdpPort() {
        // Falls back to sUdpPort, so a non-numeric value assigned to that static also throws here.
        return Integer.parseInt(getValue(udpPort, sUdpPort));
    }

    public int getUdpPacketCount() {
        return Integer.parseInt(getValue(udpPacketCount, Default.UDP_PACKET_COUNT));
    }

    public int getUdpPacketSize() {
        return Integer.parseInt(getValue(udpPacketSize, Default.UDP_PACKET_SIZE));
    }

    public int getUdpTimeOut() {
        return Integer.parseInt(getValue(udpTimeOut, Default.UDP_TIMEOUT));
    }

    public int getFlashTestDurationLimit() {
        return Integer.parseInt(getValue(flashTestDurationLimit, Default.FLASH_TEST_DURATION_LIMIT));
    }

    public long getFlashTestByteLimit() {
        return Long.parseLong(getValue(flashTestByteLimit, Default.FLASH_TEST_BYTE_LIMIT));
    }

    public int getDownloadMaximumThreadCount() {
        return Integer.parseInt(getValue(downloadMaximumThreadCount, Default.DOWNLOAD_MAXIMUM_THREAD_COUNT));
    }

    /**
     * Parses the JSON array on every call and returns a fresh array. Without web_sites_to_test,
     * the default list of four url/name objects is used. Malformed JSON raises Gson's
     * JsonSyntaxException.
     */
    public WebSiteMeasurementItem[] webSiteMeasurementItem() {
        return new Gson()
                .fromJson(getValue(webSitesToTest, Default.WEB_TEST), WebSiteMeasurementItem[].class);
    }


    /**
     * TextUtils.isEmpty is true for null and for "", so an empty backend string counts as unset. A
     * value made only of spaces is kept and, for numeric settings, fails to parse.
     */
    private String getValue(final String value,
                            final String unsetDefault) {
        if (TextUtils.isEmpty(value)) {
            return unsetDefault;
        }
        return value;
    }

    /**
     * Default values
     */
    private static class Default {
        /**
         * The defaults are strings so they go through the same getValue and parsing path as
         * backend values. PING_HOST, DOWNLOAD_HOST, UPLOAD_HOST, UDP_HOST and UDP_PORT are used
         * only to seed the public statics.
         */
        private static final String PING_HOST = "speedtest.example";
        private static final String PING_COUNT = "10";
        private static final String PING_PRETEST_COUNT = "0";
        private static final String PING_MINIMAL_SUCCESS_COUNT = "5";
        private static final String PING_TIMEOUT = "10000";
        private static final String DOWNLOAD_MEASUREMENT_TIMES = "250,500,750,1000,1250,1500,1750,2000,2250,2500,2750,3000,3500,3750,4000,4250,4500,4750,5000,5250,5500,5750,6000,6250,6500,6725";
        private static final String DOWNLOAD_MINIMUM_THREAD_COUNT = "4";
        private static final String DOWNLOAD_MAXIMUM_THREAD_COUNT = "4";
        private static final String DOWNLOAD_PRETEST_DURATION = "25000";
        private static final String DOWNLOAD_CONNECTION_TIMEOUT = "11000";
        private static final String DOWNLOAD_UI_UPDATE_INTERVAL = "200";
        private static final String DOWNLOAD_HOST = "http://speedtest.example/download/1GB.bin";
        private static final String UPLOAD_MEASUREMENT_TIMES = "250,500,750,1000,1250,1500,1750,2000,2250,2500,2750,3000,3500,3750,4000,4250,4500,4750,5000,5250,5500,5750,6000,6250,6500,6725";
        private static final String UPLOAD_MINIMUM_THREAD_COUNT = "4";
        private static final String UPLOAD_MAXIMUM_THREAD_COUNT = "4";
        private static final String UPLOAD_PRETEST_DURATION = "25000";
        private static final String UPLOAD_CONNECTION_TIMEOUT = "11000";
        private static final String UPLOAD_UI_UPDATE_INTERVAL = "200";
        private static final String UPLOAD_HOST = "http://speedtest.example/upload/";
        private static final String UPLOAD_BUFFER_SIZE = "32768";
        private static final String UDP_HOST = "speedtest.example";
        private static final String UDP_PORT = "9999";
        private static final String UDP_PACKET_COUNT = "10";
        private static final String UDP_PACKET_SIZE = "512";
        private static final String UDP_TIMEOUT = "5000";
        private static final String FLASH_TEST_DURATION_LIMIT = "2000";
        private static final String FLASH_TEST_BYTE_LIMIT = "5000000";
        /**
         * JSON array of four objects, each with url and name keys, read by webSiteMeasurementItem.
         */
        private static final String WEB_TEST = "[{\"url\":\"https://www.facebook.com\",\"name\":\"facebook\"},{\"url\":\"https://www.google.de\",\"name\":\"Google\"},{\"url\":\"https://www.youtube.com\",\"name\":\"YouTube\"},{\"url\":\"https://de.wikipedia.org\",\"name\":\"Wikipedia\"}]";
    }

}
