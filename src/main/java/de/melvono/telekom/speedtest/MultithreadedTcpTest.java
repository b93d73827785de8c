/*
 * Runs several TCP throughput tests on parallel threads and merges their results for one listener.
 * run() builds each test from the factory with its own TestCallback and starts it on a new thread.
 * The callbacks share the atomic counters, the test list and startTime. The shared clock starts
 * once every test has started or failed. Progress is emitted per update round across threads, and
 * a flash test stops early on a size or time limit. When all threads have finished or failed,
 * cancel() stops them and processResults() merges per-index samples into the final list and
 * average speed.
 */
package de.melvono.telekom.speedtest;

import android.net.Network;
import android.util.Log;

import de.melvono.telekom.speedtest.configuration.TcpConfiguration;
import de.melvono.telekom.speedtest.configuration.listener.Listener;
import de.melvono.telekom.speedtest.configuration.listener.TcpTestListener;
import de.melvono.telekom.speedtest.utils.ArrayUtil;
import de.melvono.telekom.speedtest.utils.TcpSpeedUtil;

import io.reactivex.functions.Cancellable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class MultithreadedTcpTest implements Cancellable {
    private static final String TAG = "MultithreadedTcpTest";
    private long startTime;
    private long endTime;
    private Network network;
    private int numberOfThreads = 1;
    private TcpConfiguration configuration;
    private ScanManager.ScanStoreBandwidthType scanStoreBandwidthType;
    /**
     * Empty until run(), so getBytes() and cancel() work beforehand and see no tests.
     */
    private List<TcpTest> tests = Collections.emptyList();
    /**
     * Shared across callback threads: the highest UI update round reported so far.
     */
    private AtomicInteger progressUpdatesReceived = new AtomicInteger(0);
    /**
     * Failed and finished counts; their sum reaching numberOfThreads ends the run.
     */
    private AtomicInteger failedTests = new AtomicInteger(0);
    private AtomicInteger finishedTests = new AtomicInteger(0);
    private boolean cancelled = false;
    private TestFactory testFactory;
    private int totalTestRuntime;
    private boolean isFlashTest;
    private long flashTestSizeLimit;
    private int flashTestTimeLimit;
    /**
     * Assumed spacing of flash-test samples, used to estimate how many samples a flash run
     * produced.
     */
    private static final int FLASH_TEST_MEASUREMENT_TIMES_STEP_MS = 100;
    private String scanId;

    public void setScanId(String scanId) {
        this.scanId = scanId;
    }

    public String getScanId() {
        return scanId;
    }

    public MultithreadedTcpTest(Network network,
                                TcpConfiguration configuration,
                                ScanManager.ScanStoreBandwidthType scanStoreBandwidthType,
                                int numberOfThreads,
                                TestFactory testFactory,
                                boolean isFlashTest) {
        this.network = network;
        this.numberOfThreads = numberOfThreads;
        this.configuration = configuration;
        this.testFactory = testFactory;
        this.scanStoreBandwidthType = scanStoreBandwidthType;
        // The last measurement time is the planned run length used for percentage progress.
        this.totalTestRuntime = ArrayUtil.last(configuration.getMeasurementTimes());
        this.isFlashTest = isFlashTest;
        this.flashTestSizeLimit = configuration.getFlashTestSizeLimit();
        this.flashTestTimeLimit = configuration.getFlashTestDurationLimit();
    }

    public double getBytes() {
        double bytes = 0;
        for (TcpTest test : tests) {
            if (test == null) {
                continue;
            }
            bytes += test.getBytes();
        }
        return bytes;
    }

    private void setProgress(int percentage) {
        nullSafeOnUiProgress(configuration.getListener(), percentage);
    }

    /**
     * Averages start and duration over non-null tests and sums their sizes. For example, times
     * 1000 and 1200 with sizes 5 and 7 give time 1100 and size 12.
     */
    public BandwidthSample getSampleSinceLastSave() {
        int numberOfTests = 0;
        long time = 0;
        double size = 0;
        long startTime = 0;
        for (TcpTest test : tests) {
            if (test == null) {
                continue;
            }
            BandwidthSample sampleSinceLastSave = test.getSampleSinceLastSave();
            size += sampleSinceLastSave.size;
            time += sampleSinceLastSave.time;
            startTime += sampleSinceLastSave.startTime;
            numberOfTests++;
        }
        if (numberOfTests > 0) {
            return new BandwidthSample(startTime / numberOfTests,
                    time / numberOfTests,
                    Math.round(size));
        } else {
            return new BandwidthSample(0, 0, 0);
        }

    }

    private void processResults(ScanManager.StatusCode statusCode) {
        List<BandwidthSample> results = new ArrayList<>(tests.size());
        // for flash test we do not take the length from configuration but estimated value
        // which is calculated from total run time and step per one measurement
        int numberOfMeasurements = isFlashTest
                ? (startTime == 0 ? 0 : (int) (endTime / FLASH_TEST_MEASUREMENT_TIMES_STEP_MS))
                : configuration.getMeasurementTimes().length;

        for (int measurement = 0; measurement < numberOfMeasurements; measurement++) {
            double time = 0;
            double size = 0;
            long startTime = 0;
            int totalMeasurements = 0;
            for (TcpTest test : tests) {
                // Failed tests, and tests with fewer samples than this index, are left out of the
                // merge.
                if (test.failed) {
                    continue;
                }
                TestCallback callback = ((TestCallback) test.callback);
                if (callback.getResults().size() <= measurement) {
                    continue;
                }
                BandwidthSample result = callback.getResults().get(measurement);
                time += result.time;
                size += result.size;
                startTime += result.startTime;
                totalMeasurements++;
            }
            // Start and duration are averaged and size is summed. If no test had this index, time
            // / 0 is NaN on doubles, which Math.round turns into 0.
            BandwidthSample result = new BandwidthSample(totalMeasurements > 0 ? startTime / totalMeasurements : 0,
                    Math.round(time / totalMeasurements),
                    Math.round(size));
            results.add(result);
        }

        double speed = TcpSpeedUtil.samplesSpeedAverage(results);
        nullSafeOnComplete(configuration.getListener(), results, speed, scanStoreBandwidthType, numberOfThreads, statusCode);
        Log.d(TAG, "COMPLETE SPEED:" + new SpeedPresentation(speed));
    }


    /**
     * Resets counters and startTime so the object can run again. Each thread gets its own
     * TestCallback, and all share one latch sized to the thread count.
     */
    public void run() {
        finishedTests.set(0);
        failedTests.set(0);
        progressUpdatesReceived.set(0);
        startTime = 0;
        tests = new ArrayList<>();
        CountDownLatch latch = new CountDownLatch(numberOfThreads);
        for (int i = 0; i < numberOfThreads; i++) {
            TestCallback callback = new TestCallback();
            TcpTest test = testFactory.createTest(callback);
            tests.add(test);
            new Thread(() -> test.start(network, latch)).start();
        }
    }

    /**
     * Stops the tests without recording endTime, unlike cancel().
     */
    public void manualCancel() {
        cancelled = true;
        for (TcpTest test : tests) {
            test.manualCancel();
            test.resetExecutionService();
        }
        Log.d(TAG, "MANUAL SHUTDOWN:" + this);
    }

    @Override
    public void cancel() {
        // endTime holds a duration, not a timestamp, and each call overwrites it; it is also
        // called from several callbacks.
        endTime = System.currentTimeMillis() - startTime;
        cancelled = true;
        for (TcpTest test : tests) {
            test.cancel();
            test.resetExecutionService();
        }
        Log.d(TAG, "AUTO SHUTDOWN:" + this);
    }

    private class TestCallback implements TcpTestCallback {
        /**
         * Samples of this callback's test only, in measured order.
         */
        List<BandwidthSample> results = new ArrayList<>(configuration.getMeasurementTimes().length);
        /**
         * Update rounds this callback has seen, compared against the shared count.
         */
        private int localProgressUpdatesReceived = 0;
        public static final String TAG = "MultithreadTcpCallback";

        List<BandwidthSample> getResults() {
            return results;
        }

        @Override
        public void onStart(TcpTest startedTest) {
            // A test whose startTime is still 0 blocks the start unless it failed. The callback
            // that sees all started sets the shared startTime and schedules updates for tests not
            // yet measuring.
            boolean allStarted = true;

            for (TcpTest test : tests) {
                if (test.startTime == 0) {
                    allStarted = allStarted && test.failed;
                }
            }

            if (allStarted) {
                for (TcpTest test : tests) {
                    if(!test.allowedMeasuring){
                        test.scheduleUpdates();
                    }
                }
                startTime = System.currentTimeMillis();
            }
        }


        @Override
        public void onMeasurement(BandwidthSample sample) {
            results.add(sample);
            // In flash mode a callback pushes its own average while its round count matches the
            // shared one. The whole run is stopped once total bytes or elapsed time reach the
            // flash limits.
            if (isFlashTest) {
                if (localProgressUpdatesReceived == progressUpdatesReceived.get()) {
                    double average = TcpSpeedUtil.samplesSpeedAverage(results);
                    nullSafeOnDataUpdates(configuration.getListener(), sample, average, scanStoreBandwidthType, numberOfThreads);
                }
                if (getBytes() >= flashTestSizeLimit ||
                        System.currentTimeMillis() - startTime >= flashTestTimeLimit) {
                    MultithreadedTcpTest.this.cancel();
                }
            }
        }

        @Override
        public void onUiUpdate(BandwidthSample sample) {
            // Updates arriving after cancellation stop the tests again instead of reporting
            // progress.
            if (cancelled) {
                MultithreadedTcpTest.this.cancel();
                Log.e(TAG, "UI UPDATE CALLED WHILE CANCELLED");
                return;
            }
            if (configuration.getListener() == null) {
                return;
            }
            // The callback that first moves past the shared round raises it and emits progress;
            // callbacks reaching a round already counted stay silent. For example, with a shared
            // count of 3, the first callback reaching 4 reports.
            localProgressUpdatesReceived++;
            if (localProgressUpdatesReceived > progressUpdatesReceived.get()) {
                progressUpdatesReceived.incrementAndGet();
                updateProgressRunnable.run();
            }
        }

        @Override
        public void onComplete(ScanManager.StatusCode statusCode) {
            // Thanks to short-circuiting, the finished count grows only for FINISHED, and results
            // are reported once finished plus failed equals the thread count.
            if (statusCode == ScanManager.StatusCode.FINISHED && finishedTests.incrementAndGet() + failedTests.get() == numberOfThreads) {
                finishWithResults();
            } else if (statusCode == ScanManager.StatusCode.CANCELLED) {
                MultithreadedTcpTest.this.cancel();
                processResults(statusCode);
            }
        }

        @Override
        public void onError(Throwable e) {
            // If every thread failed the listener gets the error; if some finished and the rest
            // failed, the finished ones' results are still reported.
            int failed = failedTests.incrementAndGet();
            if (failed == numberOfThreads) {
                MultithreadedTcpTest.this.cancel();
                nullSafeOnError(configuration.getListener(), e);
            } else if (failed + finishedTests.get() == numberOfThreads) {
                finishWithResults();
            }
        }

        /** Every thread has finished or failed, and at least one finished: reports the results. */
        private void finishWithResults() {
            // A flash run may stop before progress reaches 100, so it is pushed to 100 first.
            if (isFlashTest) {
                setProgress(100);
            }
            MultithreadedTcpTest.this.cancel();
            processResults(ScanManager.StatusCode.FINISHED);
        }


    }

    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The sample spans all threads, with cumulative bytes from the shared startTime to
            // now, so its speed is the overall average so far.
            double bytes = getBytes();
            BandwidthSample sample =
                    new BandwidthSample(startTime,
                            System.currentTimeMillis() - startTime,
                            Math.round(bytes));
            List<BandwidthSample> list = new ArrayList<>();
            list.add(sample);
            double average = TcpSpeedUtil.samplesSpeedAverage(list);
            nullSafeOnDataUpdates(configuration.getListener(), sample, average, scanStoreBandwidthType, numberOfThreads);
            Log.d(TAG, "PROGRESS SPEED:" + new SpeedPresentation(average));
            setProgress(isFlashTest ? percentageOfFlashTestFinished(bytes) : percentageOfTestFinished());
        }

        private int percentageOfTestFinished() {
            // For example, 4500 ms elapsed of a totalTestRuntime of 10000 gives 45; values past
            // 100 are capped.
            float total = System.currentTimeMillis() - startTime;
            float percentage = total / totalTestRuntime * 100;
            if (percentage > 100) percentage = 100;
            return (int) Math.floor(percentage);
        }

        private int percentageOfFlashTestFinished(double size) {
            // The closer limit decides, so 30 of 100 bytes and 5000 of 10000 ms give 50.
            float percentage = Math.max(sizeCriteria(size), timeCriteria());

            if (percentage > 100) percentage = 100;
            return (int) Math.floor(percentage);
        }

        private int timeCriteria() {
            float total = System.currentTimeMillis() - startTime;
            float percentage = total / flashTestTimeLimit * 100;
            if (percentage > 100) percentage = 100;
            return (int) Math.floor(percentage);
        }

        private int sizeCriteria(double size) {
            float percentage = (float) size / flashTestSizeLimit * 100;
            if (percentage > 100) percentage = 100;
            return (int) Math.floor(percentage);
        }

    };


    /**
     * Each nullSafe helper logs the call and forwards it when a listener is set; with no listener
     * the event is dropped.
     */
    void nullSafeOnUiProgress(TcpTestListener progressListener, int progress) {
        Log.d(TAG, "nullSafeOnUiProgress() called with: progressListener = [" + progressListener + "], progress = [" + Integer.toString(progress) + "]");
        if (progressListener != null) {
            progressListener.onUiProgress(progress);
        }
    }

    void nullSafeOnDataUpdates(TcpTestListener progressListener, BandwidthSample latestItem, double speed, ScanManager.ScanStoreBandwidthType scanStoreBandwidthType, Integer numberOfThreads) {
        Log.d(TAG, "nullSafeOnDataUpdates() called with: progressListener = [" + progressListener + "]");
        if (progressListener != null) {
            progressListener.onDataUpdate(latestItem, speed, scanStoreBandwidthType, numberOfThreads);
        }
    }

    void nullSafeOnComplete(TcpTestListener completionListener,
                            List<BandwidthSample> allResults,
                            double averageSpeed,
                            ScanManager.ScanStoreBandwidthType scanStoreBandwidthType,
                            Integer numberOfThreads,
                            ScanManager.StatusCode statusCode) {
        Log.d(TAG, "nullSafeOnComplete() called with: completionListener = [" + completionListener + "]");
        if (completionListener != null) {
            completionListener.onComplete(allResults, averageSpeed, scanStoreBandwidthType, numberOfThreads, statusCode);
        }
    }

    void nullSafeOnError(Listener testListener,
                         Throwable throwable) {
        Log.d(TAG, "nullSafeOnError() called with: errorListener = [" + testListener + "], e = [" + throwable + "]");
        if (testListener != null) {
            testListener.onError(throwable);
        }
    }
}
