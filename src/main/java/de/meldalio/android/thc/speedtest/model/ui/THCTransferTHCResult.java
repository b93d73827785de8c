/*
 * Final result of a transfer as a THCResult subclass, holding speed, duration, total bytes and a
 * list of samples, built through the chained Builder and read back through getters.
 */
package de.meldalio.android.thc.speedtest.model.ui;

import java.util.List;

public class THCTransferTHCResult extends THCResult {

    /**
     * Speed is stored as given rather than computed from mBytes and mDuration.
     */
    private double mSpeed;

    private long mDuration;

    private long mBytes;

    private List<THCTransferSample> mSamples;

    /**
     * Unlike the other result constructors this one is package-private, so code in the same
     * package can create a result directly without the Builder.
     */
    THCTransferTHCResult(double speed, long duration, long bytes, List<THCTransferSample> samples) {
        this.mSpeed = speed;
        this.mDuration = duration;
        this.mBytes = bytes;
        this.mSamples = samples;
    }


    public double getSpeed() {
        return mSpeed;
    }


    public long getDuration() {
        return mDuration;
    }


    public long getBytes() {
        return mBytes;
    }


    /**
     * Returns the stored list itself; it is null if setSamples was never called.
     */
    public List<THCTransferSample> getSamples() {
        return mSamples;
    }

    public static class Builder {

        private double mSpeed;

        private long mDuration;

        private long mBytes;

        private List<THCTransferSample> mSamples;

        public Builder() {
            // default
        }


        public Builder setSpeed(double speed) {
            mSpeed = speed;
            return this;
        }


        public Builder setDuration(long duration) {
            mDuration = duration;
            return this;
        }


        public Builder setBytes(long bytes) {
            mBytes = bytes;
            return this;
        }


        public Builder setSamples(List<THCTransferSample> samples) {
            mSamples = samples;
            return this;
        }


        public THCTransferTHCResult build() {
            return new THCTransferTHCResult(mSpeed, mDuration, mBytes, mSamples);
        }
    }
}
