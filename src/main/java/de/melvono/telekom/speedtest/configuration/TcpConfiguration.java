package de.melvono.telekom.speedtest.configuration;

import de.melvono.telekom.speedtest.configuration.listener.TcpTestListener;

import java.util.Arrays;

/**
 * Configuration holding the params of a TCP (HTTP) download or upload test
 */
public final class TcpConfiguration extends AbstractConfiguration {

    private final int[] measurementTimes;
    private final int minThreads;
    private final int maxThreads;
    private final long preTestTimeout;
    private final int downloadBufferSize;
    private final int uploadBufferSize;
    private final int flashTestDurationLimit;
    private final long flashTestSizeLimit;

    /**
     * @param url                    URL to download from or to upload to
     * @param connectionTimeout      connect, read and write timeout in milliseconds
     * @param uiUpdateInterval       milliseconds between UI updates
     * @param measurementTimes       milliseconds after the start at which samples are taken; the
     *                               last one ends the test
     * @param minThreads             least number of parallel connections
     * @param maxThreads             highest number of parallel connections
     * @param preTestTimeout         milliseconds shared by the pre-tests that find the number of
     *                               connections between minThreads and maxThreads
     * @param downloadBufferSize     bytes read at once
     * @param uploadBufferSize       bytes written at once
     * @param flashTestDurationLimit milliseconds after which a flash test stops
     * @param flashTestSizeLimit     bytes after which a flash test stops
     * @param listener               listener for the speedtest
     */
    public TcpConfiguration(String url, int connectionTimeout, int uiUpdateInterval, int[] measurementTimes,
                            int minThreads, int maxThreads, long preTestTimeout,
                            int downloadBufferSize, int uploadBufferSize,
                            int flashTestDurationLimit, long flashTestSizeLimit, TcpTestListener listener) {
        super(url, connectionTimeout, uiUpdateInterval, listener);
        this.measurementTimes = measurementTimes;
        this.minThreads = minThreads;
        this.maxThreads = maxThreads;
        this.preTestTimeout = preTestTimeout;
        this.downloadBufferSize = downloadBufferSize;
        this.uploadBufferSize = uploadBufferSize;
        this.flashTestDurationLimit = flashTestDurationLimit;
        this.flashTestSizeLimit = flashTestSizeLimit;
    }

    public int[] getMeasurementTimes() {
        return measurementTimes;
    }

    public int getMinThreads() {
        return minThreads;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public long getPreTestTimeout() {
        return preTestTimeout;
    }

    public int getDownloadBufferSize() {
        return downloadBufferSize;
    }

    public int getUploadBufferSize() {
        return uploadBufferSize;
    }

    public int getFlashTestDurationLimit() {
        return flashTestDurationLimit;
    }

    public long getFlashTestSizeLimit() {
        return flashTestSizeLimit;
    }

    @Override
    public TcpTestListener getListener() {
        // The cast holds because the constructor only accepts a TcpTestListener.
        return (TcpTestListener) super.getListener();
    }

    @Override
    public String toString() {
        return "TcpConfiguration{" +
                "url='" + getUrl() + "', " +
                "timeout=" + getTimeout() +
                ", measurementTimes=" + Arrays.toString(measurementTimes) +
                ", minThreads=" + minThreads +
                ", maxThreads=" + maxThreads +
                ", preTestTimeout=" + preTestTimeout +
                ", flashTestDurationLimit=" + flashTestDurationLimit +
                ", flashTestSizeLimit=" + flashTestSizeLimit +
                '}';
    }

    /**
     * One connection, no measurement times (a test without them refuses to start), 4 KiB reads and
     * 32 KiB writes unless set.
     */
    public static class Builder {
        String url;

        int connectionTimeout;
        int uiUpdateInterval = DEFAULT_UI_UPDATE_INTERVAL;
        int[] measurementTimes = new int[0];
        int minThreads = 1;
        int maxThreads = 1;
        long preTestTimeout;
        int downloadBufferSize = 4096;
        int uploadBufferSize = 32 * 1024;
        int flashTestDurationLimit;
        long flashTestByteLimit;

        TcpTestListener tcpTestListener;

        public Builder(String url) {
            this.url = url;
        }

        public Builder connectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder uiUpdateInterval(int uiUpdateInterval) {
            this.uiUpdateInterval = uiUpdateInterval;
            return this;
        }

        public Builder measurementTimes(int[] measurementTimes) {
            this.measurementTimes = measurementTimes;
            return this;
        }

        public Builder minThreads(int minThreads) {
            this.minThreads = minThreads;
            return this;
        }

        public Builder maxThreads(int maxThreads) {
            this.maxThreads = maxThreads;
            return this;
        }

        public Builder preTestTimeout(long preTestTimeout) {
            this.preTestTimeout = preTestTimeout;
            return this;
        }

        public Builder downloadBufferSize(int downloadBufferSize) {
            this.downloadBufferSize = downloadBufferSize;
            return this;
        }

        public Builder uploadBufferSize(int uploadBufferSize) {
            this.uploadBufferSize = uploadBufferSize;
            return this;
        }

        public Builder flashTestDurationLimit(int flashTestDurationLimit) {
            this.flashTestDurationLimit = flashTestDurationLimit;
            return this;
        }

        public Builder flashTestByteLimit(long flashTestByteLimit) {
            this.flashTestByteLimit = flashTestByteLimit;
            return this;
        }

        public Builder listener(TcpTestListener tcpTestListener) {
            this.tcpTestListener = tcpTestListener;
            return this;
        }

        public TcpConfiguration build() {
            return new TcpConfiguration(url, connectionTimeout, uiUpdateInterval, measurementTimes,
                    minThreads, maxThreads, preTestTimeout, downloadBufferSize, uploadBufferSize,
                    flashTestDurationLimit, flashTestByteLimit, tcpTestListener);
        }
    }
}
