package de.melvono.telekom.speedtest;

/**
 * Bytes transferred up to a point in time of a TCP test.
 */
public class BandwidthSample {

    /**
     * Start of the test in milliseconds since the epoch.
     */
    public final long startTime;
    /**
     * Milliseconds since startTime.
     */
    public final long time;
    /**
     * Bytes transferred since startTime.
     */
    public final long size;

    public BandwidthSample(long startTime, long time, long size) {
        this.startTime = startTime;
        this.time = time;
        this.size = size;
    }
}
