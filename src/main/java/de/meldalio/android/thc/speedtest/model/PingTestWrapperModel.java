/*
 * Collects ping-test results and turns them into a UI progress object, a UI result and a backend
 * LatencyRecord. updateData stores the packet list and average, and updateProgressData stores the
 * latest progress and ping. The getters build fresh objects from whatever those calls last stored,
 * so each should run after its matching update.
 */
package de.meldalio.android.thc.speedtest.model;

import de.melvono.telekom.speedtest.PingPacket;
import de.meldalio.android.thc.speedtest.model.backend.LatencyRecord;
import de.meldalio.android.thc.speedtest.model.ui.THCPingProgress;
import de.meldalio.android.thc.speedtest.model.ui.THCPingTestTHCResult;

import java.util.ArrayList;
import java.util.List;

public class PingTestWrapperModel extends WrapperModel {

    /**
     * Same ping values as mPingList, widened to long for the UI result builder.
     */
    private List<Long> mPingsListAsLong;
    private List<Integer> mPingList;
    /**
     * Count of packets whose ping equals -1.
     */
    private int mLost;
    private int mSent;
    private int mAverage;
    private int mProgress;
    private int mPing;

    public PingTestWrapperModel() {
        mPingsListAsLong = new ArrayList<>();
        mPingList = new ArrayList<>();
        mLost = 0;
        mSent = 0;
        mAverage = 0;
        mProgress = 0;
        mPing = 0;
    }

    /**
     * updates the test results for internal use
     *
     * @param pingPackets List of ping-packets that contain the ping-times
     */
    public PingTestWrapperModel updateData(List<PingPacket> pingPackets, int average) {

        mAverage = average;

        // mSent is the number of packets passed in, lost ones included.
        mSent = pingPackets.size();

        for (PingPacket packet : pingPackets) {
            // A ping of -1 marks a lost packet, but it is still added to both lists; e.g. pings
            // 20, -1, 30 give mSent 3, mLost 1 and lists [20, -1, 30].
            if (packet.getPing() == -1) {
                mLost++;
            }
            mPingsListAsLong.add((long) packet.getPing());
            mPingList.add(packet.getPing());
        }

        return this;
    }

    /**
     * Only stores the latest values; getPingProgress reads them when it builds a progress object.
     */
    public PingTestWrapperModel updateProgressData(int progress, int ping) {
        mProgress = progress;
        mPing = ping;

        return this;
    }

    public THCPingProgress getPingProgress() {
        return new THCPingProgress.Builder()
                .setProgress(mProgress)
                .setPing(mPing)
                .build();
    }

    /**
     * @return ping-test result
     */
    public THCPingTestTHCResult getPingTestResult(int timeSpent) {

        return new THCPingTestTHCResult.Builder()
                .setPingTimes(mPingsListAsLong)
                .setSentPackets(mSent)
                .setLostPackets(mLost)
                .setPingAvg(mAverage)
                .setDuration(timeSpent)
                .build();
    }

    /**
     * The record receives mPingList itself rather than a copy, because LatencyRecord.Builder
     * stores the reference it is given.
     */
    public LatencyRecord getLatencyRecord(int timeSpent) {
        return new LatencyRecord.Builder()
                .packetsCount(mSent)
                .packetsLostCount(mLost)
                .roundTripTimes(mPingList)
                .duration(timeSpent)
                .build();
    }
}
