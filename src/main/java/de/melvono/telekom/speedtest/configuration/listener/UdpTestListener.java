package de.melvono.telekom.speedtest.configuration.listener;

import de.melvono.telekom.speedtest.ScanManager;
import de.melvono.telekom.speedtest.UdpTestResult;

/**
 * An interface so the user can be notified of the test results, the error or the progress.
 */
public interface UdpTestListener extends Listener {

    /**
     * Receives the final result together with a ScanManager status code.
     */
    void onComplete(UdpTestResult result, ScanManager.StatusCode code);

    /**
     * Called periodically to provide any interested parties with the current progress
     * @param progressPercent The current progress (in percent)
     */
    void onUiProgress(int progressPercent);
}
