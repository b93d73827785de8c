/*
 * Accumulates TCP transfer samples and speeds, then exposes them as UI progress, a UI result or a
 * backend TcpRecord. The list overload of updateData rebuilds the byte, duration and sample totals
 * from a complete sample list. The single-sample overload adds one sample to the running totals.
 * Both make the given speed the current value and append it to the speed history, and the getters
 * read that shared state, dividing the speed by eight for the UI objects.
 */
package de.meldalio.android.thc.speedtest.model;

import de.melvono.telekom.speedtest.BandwidthSample;
import de.meldalio.android.thc.speedtest.model.backend.TcpRecord;
import de.meldalio.android.thc.speedtest.model.ui.THCTransferProgress;
import de.meldalio.android.thc.speedtest.model.ui.THCTransferSample;
import de.meldalio.android.thc.speedtest.model.ui.THCTransferTHCResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TcpTestWrapperModel extends WrapperModel {

    /**
     * History of every speed passed to either updateData overload, in call order; it is sent
     * unchanged to TcpRecord.
     */
    private List<Float> mSpeeds;
    private List<THCTransferSample> mSamples;
    private long mBytes;
    private long mDuration;
    private double mSpeed;

    /**
     * Divisor applied to mSpeed for the UI objects: a speed of 8000 becomes 1000, passed as bytes
     * per second.
     */
    private static final double BITS_PER_BYTE = 8;

    public TcpTestWrapperModel() {

        mSpeeds = Collections.synchronizedList(new ArrayList<Float>());
        mSamples = Collections.synchronizedList(new ArrayList<THCTransferSample>());
        mBytes = 0;
        mDuration = 0;
        mSpeed = 0;
    }

    public TcpTestWrapperModel updateData(List<BandwidthSample> bandwidthSamples, double speed) {
        // Totals and samples are reset here, so the list passed in is treated as the full set,
        // while mSpeeds keeps its earlier entries.
        mBytes = 0;
        mDuration = 0;
        mSamples = new ArrayList<>();

        for (BandwidthSample sample : bandwidthSamples) {
            // Example: samples (size 500, time 10) and (size 300, time 5) give mBytes 800 and
            // mDuration 15.
            mBytes += sample.size;
            mDuration += sample.time;
            THCTransferSample thcSample = new THCTransferSample.Builder()
                    .setBytes(sample.size)
                    .setDuration(sample.time)
                    .build();

            mSamples.add(thcSample);
        }

        mSpeeds.add((float) speed);
        mSpeed = speed;

        return this;
    }

    public TcpTestWrapperModel updateData(BandwidthSample bandwidthSample, double speed) {

        THCTransferSample thcSample = new THCTransferSample.Builder()
                .setBytes(bandwidthSample.size)
                .setDuration(bandwidthSample.time)
                .build();

        mSpeed = speed;
        mSpeeds.add((float) speed);
        // Adds to the totals from earlier calls instead of resetting them.
        mBytes += bandwidthSample.size;
        mDuration += bandwidthSample.time;
        mSamples.add(thcSample);

        return this;
    }

    /**
     * progress is passed through unchanged, while the totals come from the updateData calls made
     * so far.
     */
    public THCTransferProgress getTransferProgress(int progress) {

        return new THCTransferProgress.Builder()
                .setProgress(progress)
                .setTotalBytes(mBytes)
                .setTotalDuration(mDuration)
                .setBytesPerSecond(mSpeed / BITS_PER_BYTE)
                .build();
    }

    /**
     * The result's duration comes from the caller, not from mDuration, which is the sum of sample
     * times.
     */
    public THCTransferTHCResult getTransferResult(long duration) {
        return new THCTransferTHCResult.Builder()
                .setSpeed(mSpeed / BITS_PER_BYTE)
                .setSamples(mSamples)
                .setBytes(mBytes)
                .setDuration(duration)
                .build();
    }

    /**
     * duration is narrowed to int by the cast, and bytesSent holds one float per stored sample, in
     * sample order.
     */
    public TcpRecord getTcpRecord(long duration) {

        return new TcpRecord.Builder()
                .setDuration((int) duration)
                .setBytesSent(getBytesSent(mSamples))
                .setSpeed(mSpeeds)
                .build();
    }

    /**
     * Converts each sample's byte count to float, keeping list order.
     */
    private List<Float> getBytesSent(List<THCTransferSample> samples) {
        List<Float> bytesSentList = new ArrayList<>();

        for (THCTransferSample sample : samples) {
            bytesSentList.add((float) sample.getBytes());
        }

        return bytesSentList;
    }
}
