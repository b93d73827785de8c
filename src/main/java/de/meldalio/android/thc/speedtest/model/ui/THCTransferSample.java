/*
 * One sample of a transfer, pairing a duration with a byte count as longs; both default to 0 in
 * the Builder unless set, and the built object has no setters.
 */
package de.meldalio.android.thc.speedtest.model.ui;

public class THCTransferSample {


    private long mDuration;


    private long mBytes;


    /**
     * Private, so instances come only from Builder.build().
     */
    private THCTransferSample(long duration, long bytes) {
        this.mDuration = duration;
        this.mBytes = bytes;
    }


    public long getDuration() {
        return mDuration;
    }


    public long getBytes() {
        return mBytes;
    }

    public static class Builder {


        private long mDuration;


        private long mBytes;

        public Builder() {
            // default
        }


        public Builder setDuration(long duration) {
            mDuration = duration;
            return this;
        }


        public Builder setBytes(long bytes) {
            mBytes = bytes;
            return this;
        }


        public THCTransferSample build() {
            return new THCTransferSample(mDuration, mBytes);
        }
    }
}
