/*
 * Turns a UdpTestResult into round-trip statistics for the UI and a UdpRecord for the backend.
 * updateData copies the counts from the result and builds one THCPacketRecord per packet. While
 * doing so it derives the loss ratio, the mean absolute RTT change, the RTT extremes and a
 * per-pair jitter list. getRoundTripResult and getUdpRecord only read those fields, so they
 * reflect what updateData stored.
 */
package de.meldalio.android.thc.speedtest.model;

import de.melvono.telekom.speedtest.UdpPacket;
import de.melvono.telekom.speedtest.UdpTestResult;
import de.meldalio.android.thc.speedtest.model.backend.UdpRecord;
import de.meldalio.android.thc.speedtest.model.ui.THCPacketRecord;
import de.meldalio.android.thc.speedtest.model.ui.THCRoundTripTHCResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UdpTestWrapperModel extends WrapperModel {

    /**
     * Ratio of lost to sent packets; it stays 0 when either count is zero.
     */
    private double mPacketLoss;
    private long mJitter;
    /**
     * Starts at Long.MAX_VALUE and is lowered to each smaller RTT, so after updateData it holds
     * the smallest RTT; getRoundTripResult passes it as the minimum.
     */
    private long mMaxValue;
    /**
     * Starts at Long.MIN_VALUE and is raised to each larger RTT, so it ends as the largest;
     * getRoundTripResult passes it as the maximum.
     */
    private long mMinValue;
    private long mLastRTT;
    /**
     * Sum of absolute differences between consecutive packets' round-trip times.
     */
    private long mDeltaRTTs;
    private float mAvgPackageTime;
    private int mLost;
    private int mSent;
    private int mOutOfOrder;
    private List<Integer> mJitterList;

    private List<THCPacketRecord> mPackageRecords;

    public UdpTestWrapperModel() {
        mPacketLoss = 0d;
        mJitter = 0;
        mPackageRecords = new ArrayList<>();
        mMaxValue = Long.MAX_VALUE;
        mMinValue = Long.MIN_VALUE;
        mLastRTT = 0;
        mDeltaRTTs = 0;
        mAvgPackageTime = 0;
        mLost = 0;
        mSent = 0;
        mOutOfOrder = 0;
        mJitterList = new ArrayList<>();
    }

    public UdpTestWrapperModel updateData(UdpTestResult udpTestResult) {

        mAvgPackageTime = udpTestResult.getAvgPacketTime();
        mSent = udpTestResult.getPacketCount();
        mLost = udpTestResult.getPacketLoss();
        // The download and upload out-of-order counts are summed into one figure.
        mOutOfOrder = udpTestResult.getPacketOutOfOrderDownload() + udpTestResult.getPacketOutOfOrderUpload();

        // Checking both counts avoids dividing by zero; e.g. 3 lost of 100 gives 0.03.
        if (udpTestResult.getPacketLoss() > 0 && udpTestResult.getPacketCount() > 0) {
            mPacketLoss = (double) udpTestResult.getPacketLoss() / (double) udpTestResult.getPacketCount();
        }
        // delta RTTs
        for (int i = 0; i < udpTestResult.getUdpPackets().size(); i++) {

            UdpPacket packet = udpTestResult.getUdpPackets().get(i);

            // The first packet has no predecessor, so it only sets mLastRTT.
            if (i > 0) {
                mDeltaRTTs += Math.abs(mLastRTT - packet.getRoundTripTime());
            }
            mLastRTT = packet.getRoundTripTime();

            if (mLastRTT < mMaxValue) {
                mMaxValue = mLastRTT;
            }

            if (mLastRTT > mMinValue) {
                mMinValue = mLastRTT;
            }

            THCPacketRecord thcPacketRecord = new THCPacketRecord.Builder()
                    .setSendNanoTime(packet.getTimeSent())
                    .setReceiveNanoTime(packet.getTimeReceived())
                    .setServerTime(packet.getServerTimestamp())
                    .build();

            mPackageRecords.add(thcPacketRecord);
        }

        // Integer mean of the n-1 deltas: RTTs 10, 14, 12 give 4 + 2 = 6, and 6 divided by 2 is 3.
        // With fewer than two packets mJitter stays 0.
        if (mDeltaRTTs != 0 && udpTestResult.getUdpPackets().size() > 1) {
            mJitter = mDeltaRTTs / (udpTestResult.getUdpPackets().size() - 1);
        }

        // Each entry compares the send-to-receive times of neighbouring records, so n records
        // yield n-1 values.
        for (int i = 1; i < mPackageRecords.size(); i++) {
            mJitterList.add(Math.abs(getJitter(mPackageRecords.get(i - 1), mPackageRecords.get(i))));
        }


        return this;
    }

    /**
     * returns round trip data
     */
    public THCRoundTripTHCResult getRoundTripResult() {

        // The received count is derived as sent minus lost, and the float average packet time is
        // truncated to long.
        return new THCRoundTripTHCResult.Builder()
                .setAvgRoundTripTime((long) mAvgPackageTime)
                .setSentPackets(mSent)
                .setLostPackets(mLost)
                .setReceivedPackets(mSent - mLost)
                .setPacketLoss(mPacketLoss)
                .setMinRoundTripTime(mMaxValue)
                .setMaxRoundTripTime(mMinValue)
                .setJitter(mJitter)
                .setPacketRecords(mPackageRecords)
                .build();
    }

    public UdpRecord getUdpRecord(long duration) {

        // The single counts are wrapped in one-element lists because the record takes lists.
        return new UdpRecord.Builder()
                .setDuration((int) duration)
                .setPacketsCount(Arrays.asList(mSent))
                .setPacketsLostCount(Arrays.asList(mLost))
                .setPacketsOutOfOrderCount(Arrays.asList(mOutOfOrder))
                .setJitter(mJitterList)
                .build();
    }

    /**
     * calculates the jitter between two packets
     *
     * @return the absolute jitter value
     */
    private int getJitter(THCPacketRecord first, THCPacketRecord second) {
        // The absolute difference is taken on longs before the narrowing cast, which keeps only
        // the low 32 bits when a difference exceeds the int range.
        return (int) Math.abs((first.getReceiveNanoTime() - first.getSendNanoTime()) - (second.getReceiveNanoTime() - second.getSendNanoTime()));
    }
}
