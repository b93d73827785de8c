package de.melvono.telekom.speedtest.configuration.listener;

import de.melvono.telekom.speedtest.BandwidthSample;
import de.melvono.telekom.speedtest.ScanManager;

import java.util.List;

/**
 * An interface so the user can be notified of the test results, the error or the progress.
 */
public interface TcpTestListener extends Listener {

    /**
     * Called periodically to provide any interested parties with the current progress
     * @param progressPercent The current progress (in percent)
     */
    void onUiProgress(int progressPercent);

    /**
     * Called with the bytes of all threads so far.
     * @param sample bytes and milliseconds since the start of the test
     * @param speed speed in bits per second
     * @param type download or upload
     * @param numberOfThreads parallel connections of the test
     */
    void onDataUpdate(BandwidthSample sample, double speed, ScanManager.ScanStoreBandwidthType type, Integer numberOfThreads);

    /**
     * Called once at the end.
     * @param samples one sample per measurement time, the bytes of all threads added up
     * @param speed speed in bits per second over the samples
     * @param type download or upload
     * @param numberOfThreads parallel connections of the test
     * @param code FINISHED or CANCELLED
     */
    void onComplete(List<BandwidthSample> samples, double speed, ScanManager.ScanStoreBandwidthType type, Integer numberOfThreads, ScanManager.StatusCode code);
}
