/*
 * Immutable result of a round-trip test, extending THCResult with packet counts, a packet-loss
 * figure, minimum, maximum and average round-trip times, jitter and the list of per-packet
 * records. Every value comes in through the Builder's chained setters and is handed to the private
 * constructor by build(); nothing is computed here. Callers read the figures through getters and
 * the per-packet detail through getPacketRecords.
 */
package de.meldalio.android.thc.speedtest.model.ui;

import java.util.List;

public class THCRoundTripTHCResult extends THCResult {

    private int mSentPackets;

    private int mReceivedPackets;

    private int mLostPackets;

    /**
     * Packet loss is a double while the counts are ints; it is stored as given, not derived from
     * mLostPackets and mSentPackets.
     */
    private double mPacketLoss;

    private long mMinRoundTripTime;

    private long mMaxRoundTripTime;

    private long mAvgRoundTripTime;

    private long mJitter;

    /**
     * Holds THCPacketRecord entries, each carrying server, send and receive times for one packet.
     */
    private List<THCPacketRecord> mTHCPacketRecords;

    /**
     * The last parameter has the same name as the field, so the body must write
     * this.mTHCPacketRecords; a bare assignment would only set the parameter to itself and leave
     * the field null.
     */
    private THCRoundTripTHCResult(int sentPackets,
                            int receivedPackets,
                            int lostPackets,
                            double packetLoss,
                            long minRoundTripTime,
                            long maxRoundTripTime,
                            long avgRoundTripTime,
                            long jitter,
                            List<THCPacketRecord> mTHCPacketRecords) {

        mSentPackets = sentPackets;
        mReceivedPackets = receivedPackets;
        mLostPackets = lostPackets;
        mPacketLoss = packetLoss;
        mMinRoundTripTime = minRoundTripTime;
        mMaxRoundTripTime = maxRoundTripTime;
        mAvgRoundTripTime = avgRoundTripTime;
        mJitter = jitter;
        this.mTHCPacketRecords = mTHCPacketRecords;
    }


    public int getSentPackets() {
        return mSentPackets;
    }

    public int getReceivedPackets() {
        return mReceivedPackets;
    }

    public int getLostPackets() {
        return mLostPackets;
    }

    public double getPacketLoss() {
        return mPacketLoss;
    }

    public long getMinRoundTripTime() {
        return mMinRoundTripTime;
    }

    public long getMaxRoundTripTime() {
        return mMaxRoundTripTime;
    }

    public long getAvgRoundTripTime() {
        return mAvgRoundTripTime;
    }

    public long getJitter() {
        return mJitter;
    }

    public List<THCPacketRecord> getPacketRecords() {
        return mTHCPacketRecords;
    }

    public static class Builder {

        /**
         * All fields start at Java defaults, 0 for numbers and null for the record list, until
         * their setter is called.
         */
        private int mSentPackets;

        private int mReceivedPackets;

        private int mLostPackets;

        private double mPacketLoss;

        private long mMinRoundTripTime;

        private long mMaxRoundTripTime;

        private long mAvgRoundTripTime;

        private long mJitter;

        private List<THCPacketRecord> mTHCPacketRecords;

        public Builder() {
            // default
        }

        public Builder setSentPackets(int sentPackets) {
            mSentPackets = sentPackets;
            return this;
        }

        public Builder setReceivedPackets(int receivedPackets) {
            mReceivedPackets = receivedPackets;
            return this;
        }

        public Builder setLostPackets(int lostPackets) {
            mLostPackets = lostPackets;
            return this;
        }

        public Builder setPacketLoss(double packetLoss) {
            mPacketLoss = packetLoss;
            return this;
        }

        public Builder setMinRoundTripTime(long minRoundTripTime) {
            mMinRoundTripTime = minRoundTripTime;
            return this;
        }

        public Builder setMaxRoundTripTime(long maxRoundTripTime) {
            mMaxRoundTripTime = maxRoundTripTime;
            return this;
        }

        public Builder setAvgRoundTripTime(long avgRoundTripTime) {
            this.mAvgRoundTripTime = avgRoundTripTime;
            return this;
        }

        public Builder setJitter(long jitter) {
            mJitter = jitter;
            return this;
        }

        public Builder setPacketRecords(List<THCPacketRecord> THCPacketRecords) {
            this.mTHCPacketRecords = THCPacketRecords;
            return this;
        }

        /**
         * build() checks nothing, so received plus lost packets need not equal sent packets, and
         * minimum, maximum and average need not be ordered unless the caller set them that way.
         */
        public THCRoundTripTHCResult build() {
            return new THCRoundTripTHCResult(mSentPackets,
                    mReceivedPackets,
                    mLostPackets,
                    mPacketLoss,
                    mMinRoundTripTime,
                    mMaxRoundTripTime,
                    mAvgRoundTripTime,
                    mJitter,
                    mTHCPacketRecords);
        }
    }
}
