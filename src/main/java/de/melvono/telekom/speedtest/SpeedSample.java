package de.melvono.telekom.speedtest;

/**
 * The interval between two BandwidthSamples: bytes, milliseconds and the speed in bits per second.
 */
public class SpeedSample {

    public final long deltaBytes;
    public final long deltaTime;
    public final double deltaSpeed;

    /**
     * @param sample   the later sample
     * @param previous the sample before it, or null for the first one, which is then measured
     *                 from the start of the test
     */
    public SpeedSample(BandwidthSample sample, BandwidthSample previous) {
        this.deltaBytes = (previous == null) ? sample.size : sample.size - previous.size;
        this.deltaTime = (previous == null) ? sample.time : sample.time - previous.time;
        this.deltaSpeed = (deltaTime > 0) ? deltaBytes * 8d * 1000d / deltaTime : 0;
    }
}
