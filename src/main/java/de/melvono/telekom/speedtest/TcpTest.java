package de.melvono.telekom.speedtest;

import android.net.Network;
import android.util.Log;

import de.melvono.telekom.speedtest.configuration.TcpConfiguration;
import de.melvono.telekom.speedtest.utils.ArrayUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Cancellable;

import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Abstract TcpTest which is creating threads/Runnables/Callables, starts an Observable and handles updating the UI
 * with progress of the test.
 */
abstract class TcpTest
        implements Cancellable {
    /**
     * A single thread runs the measurement and UI-update tasks one after another, so
     * saveBandwidthSample and the UI updater never overlap. resetExecutionService swaps in a new
     * executor.
     */
    private ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();//it has to be 1 (serially)
    private final int uiUpdateInterval;

    final String host;
    int[] timeouts; //Measurement times

    protected final TcpTestCallback callback;
    private ScheduledFuture<?> uiUpdates;//get status of async threads
    private Runnable measureRunnable;

    private volatile int tick = 0;// 0 == waiting for start, count measure calls
    volatile long startTime = 0L;//Store when download begins
    private volatile long preDownload = 0L;
    private volatile long downloaded = 0L;
    volatile long lastTime = 0L;
    volatile long lastDownloaded = 0L;
    volatile boolean allowedMeasuring = false;

    private volatile ScheduledFuture<?> measurementFuture; //asynch-task
    /**
     * This is the last entry of timeouts. start() refuses to run when it is 0 or less, and
     * isStopped() ends the transfer once this many milliseconds have passed since startTime.
     */
    private final int lastTimeout; // last value of measurement array, if <= 0 than no test should run.
    private volatile boolean cancelled = false;
    private boolean isManuallyCanceled = false;
    protected boolean failed = false;

    Exception exception = null;

    protected int timeout;

    /**
     *
     * @param configuration TCPConfiguration object.
     * @param callback TcpTestCallback Callbacks to bubble up to.
     * @param measurementTimes Measurement times; if null, the times of the configuration are used.
     */
    TcpTest(TcpConfiguration configuration, final TcpTestCallback callback, int[] measurementTimes) {
        this.timeout = configuration.getTimeout();
        this.host = configuration.getUrl();

        this.timeouts = (measurementTimes == null) ? configuration.getMeasurementTimes() : measurementTimes;
        this.uiUpdateInterval = configuration.getUiUpdateInterval();

        this.callback = callback;
        this.lastTimeout = ArrayUtil.last(timeouts);
    }

    /**
     * Uses the measurement times of the configuration.
     *
     * @param configuration TCPConfiguration object.
     * @param callback TcpTestCallback Callbacks to bubble up to.
     */
    TcpTest(final TcpConfiguration configuration, final TcpTestCallback callback) {
        this(configuration, callback, null);
    }

    /**
     * Return true if the test has been cancelled, or the measurements are done.
     * @return boolean
     */
    public boolean isStopped() {
        // startTime must be set before this is polled. While it is still 0, the difference is the
        // whole epoch time, so this returns true at once.
        return cancelled || System.currentTimeMillis() - startTime > lastTimeout;
    }

    /**
     * Fire up the RX observable and subscribe to the callbacks.
     */
    void start(final Network network, final CountDownLatch latch) {
        Log.d(getTag(), "start() called");

        if (lastTimeout <= 0) {
            handleError(new IllegalStateException("Cannot call start on test without duration"));
            return;
        }

        // fromCallable with no scheduler runs singleTest on the subscribing thread, so start()
        // blocks until the transfer ends or throws.
        Observable<Boolean> download = Observable.fromCallable(() -> singleTest(network, latch));

        download.subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                Log.d(getTag(), "onSubscribe() called with: d = [" + d + "]");
            }

            @Override
            public void onNext(Boolean value) {
                //Not used
            }

            @Override
            public void onError(final Throwable e) {
                if (uiUpdates != null) uiUpdates.cancel(false);
                Log.d(getTag(), "onError() called with: e = [" + e + "]");
                handleError(e);
            }

            @Override
            public void onComplete() {
                Log.d(getTag(), "onComplete() called");
                if (uiUpdates != null) uiUpdates.cancel(false);
                // The final sample uses lastTimeout as its duration, not the measured elapsed
                // time. A cancelled run reports no final sample.
                if(!cancelled)
                    callback.onMeasurement(new BandwidthSample(startTime, lastTimeout, getDownloaded()));
                // CANCELLED is reported only when manualCancel() set the flag. A plain cancel()
                // still ends as FINISHED.
                if (cancelled && isManuallyCanceled)
                    callback.onComplete(ScanManager.StatusCode.CANCELLED);
                else
                    callback.onComplete(ScanManager.StatusCode.FINISHED);
            }
        });
    }

    public abstract String getTag();

    /**
     * Schedule the UI updater and measurements. Two tests that start together may both call this
     * for every test, so a test already scheduled is left as it is.
     */
    synchronized void scheduleUpdates() {
        if (cancelled || allowedMeasuring) return;
        startTime = System.currentTimeMillis();

        // The first sample fires timeouts[0] ms after startTime. Each later one is scheduled by
        // saveBandwidthSample itself.
        if(timeouts.length > 0)
            measureRunnable = this::saveBandwidthSample;
        if (measureRunnable != null)
            measurementFuture = SCHEDULED_EXECUTOR_SERVICE.schedule(measureRunnable, timeouts[0], TimeUnit.MILLISECONDS);

        //UI Updater
        if (uiUpdateInterval > 0) {
            Runnable doUiUpdate = () -> {
                // cancel(false) does not interrupt the running task, so this run still reports
                // once more before the updater stops.
                if (cancelled) cancel();
                long downloaded = getDownloaded();
                if (!failed) {
                    callback.onUiUpdate(new BandwidthSample(startTime, System.currentTimeMillis() - startTime, downloaded));
                    Log.i(getTag(), toString() + " [" + (System.currentTimeMillis() - startTime) + ", " + downloaded + "]");
                }
            };
            // Replacing the previous updater keeps repeated calls from stacking several periodic
            // tasks.
            if (uiUpdates != null) uiUpdates.cancel(true);
            uiUpdates = SCHEDULED_EXECUTOR_SERVICE.scheduleAtFixedRate(doUiUpdate, uiUpdateInterval, uiUpdateInterval, TimeUnit.MILLISECONDS);
        }
        // From here on, addDownloaded counts into downloaded instead of preDownload.
        allowedMeasuring = true;
    }


    /**
     * Run the transfer of the test until it is stopped.
     *
     * @param network Network to try talking to.
     * @param latch CountdownLatch to wait before trying to start the test.
     * @return  Return true when complete.
     * @throws Exception Throws on anything else.
     */
    protected abstract boolean singleTest(final Network network, CountDownLatch latch) throws Exception;

    /**
     * Return the approximate bytes per second.
     * @return long
     */
    public long getBytesPerSecond() {
        // Example: 5,000,000 bytes after 2000 ms gives 2,500,000. With zero elapsed time the
        // division yields Infinity, or NaN for 0 bytes, which Math.round turns into
        // Long.MAX_VALUE, or 0.
        return Math.round((getDownloaded() / ((double) (System.currentTimeMillis() - startTime) / 1000)));
    }

    /**
     * Returns how much data we have gotten.
     * @return double
     */
    public double getBytes() {
        return getDownloaded();
    }

    /**
     * Get the last saved Bandwidth sample;
     * @return BandwidthSample
     */
    public BandwidthSample getSampleSinceLastSave() {
        return new BandwidthSample(startTime, lastTime, lastDownloaded);
    }

    /**
     * Figure out how much data has been downloaded.
     * @return long
     */
    public long getDownloaded() {
        // Bytes counted before scheduleUpdates are reported only until the measured count becomes
        // positive.
        return (downloaded <= 0) ? preDownload : downloaded;
    }

    /**
     * Increment the number of bytes.
     * @param n Number of bytes to add.
     */
    public void addDownloaded(long n) {
        if(allowedMeasuring) {
            downloaded += n;
        } else {
            preDownload += n;
        }
    }

    /**
     * Manually cancel the ongoing test when the user cancels the dialog.
     */
    public void manualCancel(){
        this.isManuallyCanceled = true;
        cancel();
    }

    @Override
    public void cancel() {
        cancelled = true;
        if (measurementFuture != null) measurementFuture.cancel(false);
        if (uiUpdates != null) {
            Log.d(getTag(), "CANCEL:" + uiUpdates + " -> " + uiUpdates.cancel(false));
        }
    }

    /**
     * Reset the scheduled Executor service.
     */
    public void resetExecutionService() {
        // shutdownNow drops pending samples and UI updates. Later scheduling goes to the fresh
        // executor.
        SCHEDULED_EXECUTOR_SERVICE.shutdownNow();
        SCHEDULED_EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Save the BandwidthSample and schedule the next measurement.
     */
    private void saveBandwidthSample() {
        tick++;
        long duration = System.currentTimeMillis() - startTime;
        long downloaded = getDownloaded();
        callback.onMeasurement(new BandwidthSample(startTime, duration, downloaded));
        lastTime = duration;
        lastDownloaded = downloaded;
        Log.i(getTag(), toString() + " [" + duration + ", " + downloaded + "]");

        // The last offset is not sampled here; onComplete reports it. Example: for timeouts {1000,
        // 3000, 5000}, samples fire at 1000 and 3000.
        if (tick < timeouts.length - 1 && !cancelled) {
            // The delay targets an absolute offset from startTime, so lateness does not add up.
            // Example: sampled at 1002 ms, next offset 3000, so the delay is 1998 ms. A negative
            // delay runs at once.
            long nextTime = timeouts[tick] - duration;
            measurementFuture = SCHEDULED_EXECUTOR_SERVICE.schedule(measureRunnable, nextTime, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stop the scheduled updates and report the error.
     * @param ex Throwable rxjava2 error.
     */
    void handleError(final Throwable ex) {
        Log.i(getTag(), "handleError() called with: ex = [" + ex + "]");
        if (measurementFuture != null)
            measurementFuture.cancel(false);
        if (uiUpdates != null)
            uiUpdates.cancel(false);
        callback.onError(ex);
    }

    /**
     * Set the startTime after waiting on latch to see if we can start processing.
     *
     * @param latch CountdownLatch to wait on.
     * @throws InterruptedException
     */
    void initStartTime(CountDownLatch latch) throws InterruptedException{
        // Each test signals readiness and then waits up to timeout ms for the others, so parallel
        // tests start together. Once the wait times out, it proceeds anyway.
        latch.countDown();
        latch.await(timeout, TimeUnit.MILLISECONDS);
        startTime = System.currentTimeMillis();
        callback.onStart(this);
    }

    /**
     * Decrement the CountdownLatch to permit us to start processing.
     *
     * @param latch CountdownLatch
     * @throws InterruptedException
     */
    void countDownLatch(final CountDownLatch latch) throws InterruptedException{
        latch.countDown();
        latch.await(timeout, TimeUnit.MILLISECONDS);
        callback.onStart(this);
    }

    /**
     * @param ex Exception to be consumed.
     * @return  Return true if we should throw the error and false if not.
     */
    boolean shouldThrowError(Exception ex) {
        // A null means there was no error. A socket timeout after some bytes arrived counts as a
        // normal end of the transfer.
        if (ex == null)
            return false;
        else if (ex instanceof SocketTimeoutException && getDownloaded() > 0)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }
}
