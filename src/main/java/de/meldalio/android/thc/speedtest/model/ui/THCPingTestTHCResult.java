/*
 * Immutable summary of a ping test as a THCResult subclass: duration, average ping, the list of
 * individual ping times and counts of sent and lost packets. The Builder gathers the values and
 * build() passes them to the private constructor, which stores them without checking or computing
 * anything.
 */
package de.meldalio.android.thc.speedtest.model.ui;

import java.util.List;

public class THCPingTestTHCResult extends THCResult {

    private long mDuration;

    private long mPingAvg;

    /**
     * Stored as the reference the Builder received; getPingTimes returns that same list, and it is
     * null if setPingTimes was never called.
     */
    private List<Long> mPingTimes;

    private int mSentPackets;

    private int mLostPackets;

    private THCPingTestTHCResult(long duration, long pingAvg,
                           List<Long> pingTimes, int sentPackets,
                           int lostPackets) {
        mDuration = duration;
        // The average is stored as given rather than worked out from mPingTimes, so the two agree
        // only if the caller set them to match.
        mPingAvg = pingAvg;
        mPingTimes = pingTimes;
        mSentPackets = sentPackets;
        mLostPackets = lostPackets;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getPingAvg() {
        return mPingAvg;
    }

    public List<Long> getPingTimes() {
        return mPingTimes;
    }

    public int getSentPackets() {
        return mSentPackets;
    }

    public int getLostPackets() {
        return mLostPackets;
    }

    public static class Builder {

        private long mDuration;

        private long mPingAvg;

        private List<Long> mPingTimes;

        private int mSentPackets;

        private int mLostPackets;

        public Builder() {
            // default
        }

        public Builder setDuration(long duration) {
            mDuration = duration;
            return this;
        }

        public Builder setPingAvg(long pingAvg) {
            mPingAvg = pingAvg;
            return this;
        }

        public Builder setPingTimes(List<Long> pingTimes) {
            mPingTimes = pingTimes;
            return this;
        }

        public Builder setSentPackets(int sentPackets) {
            mSentPackets = sentPackets;
            return this;
        }

        public Builder setLostPackets(int lostPackets) {
            mLostPackets = lostPackets;
            return this;
        }


        public THCPingTestTHCResult build() {
            return new THCPingTestTHCResult(mDuration, mPingAvg, mPingTimes, mSentPackets, mLostPackets);
        }
    }
}
