/*
 * Immutable holder of three long timestamps for one packet, created only through its Builder
 * because the constructor is private; the Builder's setters can be called in any order and chained
 * before build().
 */
package de.meldalio.android.thc.speedtest.model.ui;

public class THCPacketRecord {

    private long mServerTime;

    private long mSendNanoTime;

    private long mReceiveNanoTime;

    private THCPacketRecord(long serverTime, long sendNanoTime, long receiveNanoTime) {
        mServerTime = serverTime;
        mSendNanoTime = sendNanoTime;
        mReceiveNanoTime = receiveNanoTime;
    }

    public long getServerTime() {
        return mServerTime;
    }

    public long getSendNanoTime() {
        return mSendNanoTime;
    }

    public long getReceiveNanoTime() {
        return mReceiveNanoTime;
    }

    public static class Builder {

        /**
         * Fields left unset keep Java's default of 0 and build() passes them through unchanged, so
         * a zero timestamp can mean the value was never set.
         */
        private long mServerTime;

        private long mSendNanoTime;

        private long mReceiveNanoTime;

        public Builder() {
            // default
        }

        public Builder setServerTime(long serverTime) {
            this.mServerTime = serverTime;
            return this;
        }

        public Builder setSendNanoTime(long sendNanoTime) {
            this.mSendNanoTime = sendNanoTime;
            return this;
        }

        public Builder setReceiveNanoTime(long receiveNanoTime) {
            this.mReceiveNanoTime = receiveNanoTime;
            return this;
        }

        public THCPacketRecord build() {
            return new THCPacketRecord(mServerTime, mSendNanoTime, mReceiveNanoTime);
        }
    }
}
