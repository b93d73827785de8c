package de.melvono.telekom.speedtest.configuration.listener;

import de.melvono.telekom.speedtest.PingPacket;
import de.melvono.telekom.speedtest.ScanManager;

import java.util.List;

/**
 * An interface so the user can be notified of the test results, the error or the progress.
 */
public interface PingTestListener extends Listener {

    /**
     * Called for every measured ping.
     * @param pingPacket the ping just measured, with a ping of -1 when it failed
     * @param progressPercent the share of the measured pings done so far (in percent)
     */
    void onProgress(PingPacket pingPacket, int progressPercent);

    /**
     * Called once at the end.
     * @param pingPackets the measured pings
     * @param pingAverage the average ping in milliseconds, or -1 when too few pings succeeded
     * @param code FINISHED, or ERROR after onError
     */
    void onComplete(List<PingPacket> pingPackets, int pingAverage, ScanManager.StatusCode code);
}
