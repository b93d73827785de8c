/*
 * Snapshot of a transfer in progress holding a rate, total bytes, total duration and a progress
 * figure, assembled by the Builder and read through getters. Rate and progress are doubles while
 * bytes and duration are longs.
 */
package de.meldalio.android.thc.speedtest.model.ui;

public class THCTransferProgress {


    /**
     * Stored as given; nothing here derives it from mTotalBytes and mTotalDuration, so keeping
     * them consistent is up to the caller.
     */
    private double mBytesPerSecond;


    private long mTotalBytes;


    private long mTotalDuration;


    private double mProgress;


    private THCTransferProgress(double bytesPerSecond, long totalBytes, long totalDuration, double progress) {
        mBytesPerSecond = bytesPerSecond;
        mTotalBytes = totalBytes;
        mTotalDuration = totalDuration;
        mProgress = progress;
    }


    public double getBytesPerSecond() {
        return mBytesPerSecond;
    }


    public long getTotalBytes() {
        return mTotalBytes;
    }


    public long getTotalDuration() {
        return mTotalDuration;
    }


    public double getProgress() {
        return mProgress;
    }

    public static class Builder {


        private double mBytesPerSecond;


        private long mTotalBytes;


        private long mTotalDuration;


        private double mProgress;


        /**
         * Any setter left uncalled leaves its field at 0, which build() passes on unchanged.
         */
        public Builder() {
            // default
        }


        public Builder setBytesPerSecond(double bytesPerSecond) {
            mBytesPerSecond = bytesPerSecond;
            return this;
        }


        public Builder setTotalBytes(long totalBytes) {
            mTotalBytes = totalBytes;
            return this;
        }


        public Builder setTotalDuration(long totalDuration) {
            mTotalDuration = totalDuration;
            return this;
        }


        public Builder setProgress(double progress) {
            mProgress = progress;
            return this;
        }


        public THCTransferProgress build() {
            return new THCTransferProgress(mBytesPerSecond, mTotalBytes, mTotalDuration, mProgress);
        }
    }
}
