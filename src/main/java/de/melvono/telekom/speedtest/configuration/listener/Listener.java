package de.melvono.telekom.speedtest.configuration.listener;

/**
 * An interface so the user can be notified of the test results, the error or the progress.
 */
public interface Listener {

    /**
     * Called in case an error occurred during the measurement
     * @param e the error that occurred
     */
    void onError(Throwable e);
}
