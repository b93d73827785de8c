package de.meldalio.android.thc.speedtest.model.backend;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * UDP part of the backend JSON, created only through Builder. Lists are stored by reference.
 */
public class UdpRecord {

    @SerializedName("dur")
    private int mDuration;

    @SerializedName("pst")
    private List<Integer> mPacketsCount;

    @SerializedName("pls")
    private List<Integer> mPacketsLostCount;

    @SerializedName("poo")
    private List<Integer> mPacketsOutOfOrderCount;

    @SerializedName("jtr")
    private List<Integer> mJitter;

    private UdpRecord(Builder builder) {
        mDuration = builder.mDuration;
        mPacketsCount = builder.mPacketsCount;
        mPacketsLostCount = builder.mPacketsLostCount;
        mPacketsOutOfOrderCount = builder.mPacketsOutOfOrderCount;
        mJitter = builder.mJitter;
    }

    public int getDuration() {
        return mDuration;
    }

    public static class Builder {

        /**
         * -1 marks a record that was never measured, as in the other records.
         */
        private int mDuration = -1;
        private List<Integer> mPacketsCount = new ArrayList<>();
        private List<Integer> mPacketsLostCount = new ArrayList<>();
        private List<Integer> mPacketsOutOfOrderCount = new ArrayList<>();
        private List<Integer> mJitter = new ArrayList<>();

        public Builder setDuration(int duration) {
            mDuration = duration;
            return this;
        }

        public Builder setPacketsCount(List<Integer> packetsCount) {
            mPacketsCount = packetsCount;
            return this;
        }

        public Builder setPacketsLostCount(List<Integer> packetsLostCount) {
            mPacketsLostCount = packetsLostCount;
            return this;
        }

        public Builder setPacketsOutOfOrderCount(List<Integer> packetsOutOfOrderCount) {
            mPacketsOutOfOrderCount = packetsOutOfOrderCount;
            return this;
        }

        public Builder setJitter(List<Integer> jitter) {
            mJitter = jitter;
            return this;
        }

        public UdpRecord build() {
            return new UdpRecord(this);
        }
    }
}
