package de.melvono.telekom.speedtest;

/**
 * Callback which allow to listen on TCP based tests.
 */
public interface TcpTestCallback {
    /**
     * Called when the test is started.
     *
     * @param speedtest the {@link de.melvono.telekom.speedtest.TcpTest}
     */
    public abstract void onStart(TcpTest speedtest);

    /**
     * If applicable {@link #onError(Throwable)} is called, it's not clear if there is already an
     * {@link #onMeasurement(BandwidthSample)} or {@link #onUiUpdate(BandwidthSample)} in the queue.
     *
     * @param e Throwable
     */
    public abstract void onError(Throwable e);

    /**
     * This method will be called when the test reached one of the defined measurement times.
     *
     * @param bs BandwidthSample
     */
    public abstract void onMeasurement(BandwidthSample bs);

    /**
     * Called when the status UI should be updated.
     *
     * @param bs BandwidthSample
     */
    public abstract void onUiUpdate(BandwidthSample bs);

    /**
     * Will be called when the download is finished and no more {@link #onMeasurement(BandwidthSample)}
     * or {@link #onUiUpdate(BandwidthSample)} are expected.
     *
     * @param statusCode Status code for the operation.
     */
    public abstract void onComplete(ScanManager.StatusCode statusCode);
}
