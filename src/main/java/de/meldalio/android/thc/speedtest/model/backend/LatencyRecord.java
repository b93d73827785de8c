/*
 * Latency result serialized by Gson, built in code through its Builder. The Builder starts with -1
 * for duration and packet counts and with empty lists, so unset values serialize as -1 or [].
 * build hands the builder's field references to the record, so lists are shared rather than
 * copied.
 */
package de.meldalio.android.thc.speedtest.model.backend;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LatencyRecord {

    @SerializedName("dur")
    private int mDuration;

    @SerializedName("err")
    private List<String> mErrorEvents;

    @SerializedName("pst")
    private int mPacketsCount;

    @SerializedName("pls")
    private int mPacketsLostCount;

    @SerializedName("rdt")
    private List<Integer> mRoundTripTimes;

    /**
     * Private, so in code Builder.build is the only caller.
     */
    private LatencyRecord(Builder builder) {
        mDuration = builder.mDuration;
        mErrorEvents = builder.mErrorEvents;
        mPacketsCount = builder.mPacketsCount;
        mPacketsLostCount = builder.mPacketsLostCount;
        mRoundTripTimes = builder.mRoundTripTimes;
    }

    public int getDuration() {
        return mDuration;
    }

    public List<String> getErrorEvents() {
        return mErrorEvents;
    }

    public int getPacketsCount() {
        return mPacketsCount;
    }

    public int getPacketsLostCount() {
        return mPacketsLostCount;
    }

    public List<Integer> getRoundTripTimes() {
        return mRoundTripTimes;
    }

    public static class Builder {

        private int mDuration;
        private List<String> mErrorEvents;
        private int mPacketsCount;
        private int mPacketsLostCount;
        private List<Integer> mRoundTripTimes;

        /**
         * Any count or duration left unset stays -1; e.g. a builder given only packetsCount(5)
         * yields duration -1 and packetsLostCount -1.
         */
        public Builder() {
            mDuration = -1;
            mPacketsCount = -1;
            mPacketsLostCount = -1;

            mErrorEvents = new ArrayList<>();
            mRoundTripTimes = new ArrayList<>();
        }

        public Builder duration(int duration) {
            mDuration = duration;
            return this;
        }

        /**
         * Passing null replaces the default empty list, and the record then holds null.
         */
        public Builder errorEvents(List<String> errorEvents) {
            mErrorEvents = errorEvents;
            return this;
        }

        public Builder packetsCount(int packetsCount) {
            mPacketsCount = packetsCount;
            return this;
        }

        public Builder packetsLostCount(int packetsLostCount) {
            mPacketsLostCount = packetsLostCount;
            return this;
        }

        public Builder roundTripTimes(List<Integer> roundTripTimes) {
            mRoundTripTimes = roundTripTimes;
            return this;
        }

        /**
         * Each call makes a new record that shares the builder's current lists.
         */
        public LatencyRecord build() {
            return new LatencyRecord(this);
        }
    }
}
