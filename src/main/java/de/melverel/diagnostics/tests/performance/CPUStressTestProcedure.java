/*
 * Keeps every CPU core busy for a configured time and reports the average CPU usage measured
 * during that time. run records a starting usage snapshot, optionally opens a progress dialog and
 * posts startTimer to the main looper. The CountDownTimer then ticks twenty times per countdown
 * interval. Each tick updates the progress percentage, and every twentieth tick samples usage into
 * usageValues and starts one busy thread per core. Those threads size their busy time from the
 * running average of usageValues. onFinish, a dialog answer, abort or an exception all go through
 * cleanUp. Only onFinish reports the averaged result.
 */
package de.melverel.diagnostics.tests.performance;

import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.os.CPUUsage;
import de.melverel.diagnostics.utils.os.OSUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;

public class CPUStressTestProcedure extends TestProcedure {
    private static final String TAG = "CpuStressTest";
    private long nMeasurementIntervalMsec;
    /**
     * Interval in ms. Default is 1000.
     */
    private long msCountDownInterval = 1000;

    /**
     * Baseline for the next sample: each sample measures usage since this snapshot and then
     * replaces it.
     */
    private transient CPUUsage lastUsage;
    /**
     * Written on the main thread by updateCpuUsage, and read by finishStressTest and by the busy
     * threads started in runInLoop.
     */
    private final ArrayList<Double> usageValues = new ArrayList<>();
    private transient CountDownTimer progressBarTimer;
    private final int numCores = Runtime.getRuntime().availableProcessors();
    /**
     * Counts timer ticks, so that nTimerCount % 20 picks one tick in twenty for sampling and
     * stressing.
     */
    private int nTimerCount = 0;
    private final TestResult result = new TestResult();
    private static final long serialVersionUID = -8161955171998668581L;

    @Override
    protected boolean isConfigurationObligatory() {
        return true;
    }

    @Override
    protected void onNestedXMLElementStarted(String name, Attributes attributes) {
    }

    @Override
    protected void onNestedXMLElementEnded(String name) {
    }

    @Override
    protected void verify() throws ConfigurationException {
        // Both intervals must be positive; startTimer uses them as the timer length and as the
        // base of the tick length.
        if (nMeasurementIntervalMsec <= 0 || msCountDownInterval <= 0) {
            throw new ConfigurationException("measurement_interval_msec and countdown_interval_msec must be > 0!");
        }
    }

    @Override
    public void initialize(Attributes atts) {
        String measurementIntervalMsToString = XMLUtils.getAttribute(atts, "measurement_interval_msec", "TestStressCPU");
        nMeasurementIntervalMsec = Long.valueOf(measurementIntervalMsToString);
        String countIntervalMsToString = XMLUtils.getAttribute(atts, "countdown_interval_msec", "TestStressCPU");
        msCountDownInterval = Long.valueOf(countIntervalMsToString);
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT >= 26) {
            test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.TEST_IMPOSSIBLE_RESTIRICTED_MESSAGE));
            return;
        }

        try {
            recordUsageAtStart();
            // The inherited durationOfTest is set to the full measurement interval, although the
            // timer below runs 500 ms less.
            this.durationOfTest = nMeasurementIntervalMsec;
            //start progress bar message, if app was visible when this test was started
            if (Diagnostics.bShowGUIInTests) {
                Diagnostics.get().getCurrentListener().onMessageToListener(null, Diagnostics.MSG_ID_SHOW_PROGRESSBAR, DiagMessageType.PROGRESSBAR, Diagnostics.get().ctx.getString(R.string.PLEASE_WAIT),
                        Diagnostics.get().ctx.getString(R.string.CPU_LOAD_PROGRESS_MESSAGE),
                        Diagnostics.get().ctx.getString(R.string.SKIP), "", 0);
            }
            //create handler for main thread to be used in timer
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startTimer();
                }
            });

        } catch (Exception e) {
            handleException("can't get CPUUsage ", e);
        }
    }

    private void startTimer() {
        // With a measurement interval of 10000 ms and a countdown interval of 1000 ms, the timer
        // runs 9500 ms and ticks every 50 ms. Every 20th tick therefore comes about once per
        // second.
        progressBarTimer = new CountDownTimer(nMeasurementIntervalMsec - 500, msCountDownInterval / 20) {
            public void onTick(long millisUntilFinished) {
                // the timer may already have been cleaned up
                if (progressBarTimer != null) {
                    updateTimeRemaining(millisUntilFinished);
                    // update CPU usage every countdown interval
                    if (nTimerCount % 20 == 0) {
                        updateCpuUsage(millisUntilFinished);
                        // Stress CPU
                        stressPercent(90);
                    }
                    nTimerCount++;
                }
            }

            public void onFinish() {
                // the timer may already have been cleaned up
                if (progressBarTimer != null) {
                    // Update the time remaining to 0 (cause we have to)
                    updateTimeRemaining(0);

                    // Clean up
                    cleanUp();

                    // Finish test
                    finishStressTest();
                }
            }
        };

        progressBarTimer.start();
    }

    private void stressPercent(double percent) {
        // One thread per available processor is started each round. The threads are not joined, so
        // a round can still be running when the next one starts.
        for (int i = 0; i < numCores; i++) {
            runInLoop(i, percent);
        }
    }

    private void runInLoop(final int i, final double percent) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                // The busy time scales with the measured average. With an interval of 1000 ms and
                // percent 90, the base is 900 ms; an average of 60 raises it to 900 * 90 / 60 =
                // 1350 ms, and more than one core raises it to 1620 ms.
                double ms = msCountDownInterval * (percent / 100.0);
                double avg = average(usageValues);
                // An empty list gives NaN from average, and an idle sample gives 0; neither passes
                // this test, so the base time is kept in both cases.
                if (avg > 0) {
                    ms *= percent / avg;
                }
                if (numCores > 1) {
                    ms *= 1.2;
                }
                double end = start + ms;
                // The loop rechecks the clock only after each batch of 100000 calls, so a thread
                // can run a little past the end time.
                while (start < end) {
                    loopAtFullSpeed();
                    // update time
                    start = System.currentTimeMillis();
                }
            }
        });
        t.start();
    }

    private void loopAtFullSpeed() {
        // busy work to keep the core occupied
        for (long i = 0; i < 100000; i++) {
            Math.random();
        }
    }

    private void recordUsageAtStart() throws Exception {
        lastUsage = OSUtils.getCPUUsage();
        // debug output
        Logger.dbg(TAG, lastUsage.toString());
    }

    private void updateCpuUsage(long millisUntilFinished) {
        try {
            CPUUsage usage = OSUtils.getCPUUsage();

            // usageSince is computed against the previous snapshot, so each stored value covers
            // only the time since the last sample, not the time since the test started.
            double usagePercent = usage.usageSince(lastUsage).usagePercent();
            usageValues.add(usagePercent);
            String usagePercentValueStr = String.format(Locale.US, "%.1f", usagePercent);
            lastUsage = usage;

            String sValue = String.valueOf(millisUntilFinished / 1000);
            String cpuLoadProgressMessage = Diagnostics.get().ctx.getString(R.string.CPU_STRESS_PROGRESS_MESSAGE)
                    .replace("$VALUE1", usagePercentValueStr).replace("$VALUE2", sValue);
        } catch (Exception e) {
            handleException("can't get CPUUsage ", e);
        }
    }

    private void finishStressTest() {
        try {
            // Averages all samples taken during the run; with no samples the division is 0/0 and
            // gives NaN.
            double avgUsage = average(usageValues);
            String avgUsageStr = String.format(Locale.US, "%.1f", avgUsage);

            // Unlike the text in the comment, data keeps the unrounded average.
            result.data = avgUsage;
            result.comment = Diagnostics.get().ctx.getString(R.string.CPU_STRESS_MESSAGE)
                    .replace("$VALUE", avgUsageStr);
            test.onCompleted(result);
        } catch (Exception e) {
            handleException("can't get CPUUsage ", e);
        }
    }

    private double average(ArrayList<Double> values) {
        double sum = 0;
        for (int i = 0; i < values.size(); i++) {
            sum += values.get(i);
        }
        // This divides by the sample count as a double, so an empty list yields NaN and no
        // exception.
        return sum / values.size();
    }

    /**
     * Updates the progress bar with the time remaining by sending a PROGRESSBARUPDATE.
     * @param millisUntilFinished milliseconds left until the timer finishes
     */
    private void updateTimeRemaining(long millisUntilFinished) {
        String nPercent = "";
        if(millisUntilFinished == 0) {
            nPercent = "100";
        } else {
            // Progress is measured against the full interval, not against the timer's shorter
            // length. With 10000 ms total and 4000 ms left it is 60; the first ticks already show
            // about 5.
            long nTotalStressTime = nMeasurementIntervalMsec;
            long nSinceStart = nTotalStressTime - millisUntilFinished;
            nPercent = String.valueOf((int)(nSinceStart * 100 / nTotalStressTime));
        }

        Diagnostics.get().getCurrentListener()
                .onMessageToListener(null, 427, DiagMessageType.PROGRESSBARUPDATE, "", "", nPercent, "100", 0);
    }

    private void handleException(String message, Exception e) {
        cleanUp();
        test.onException(e);
    }

    @Override
    public void onAnswerFromListener(long messageID, boolean proceedAnswer) {
        // The progress dialog opened in run(). Any answer to it skips the test, whatever
        // proceedAnswer holds.
        if (messageID == Diagnostics.MSG_ID_SHOW_PROGRESSBAR) {
            // skipTest cancels the timer before reporting, so onFinish can no longer complete the
            // test after a skip.
            skipTest();
        }
    }



    /**
     * Cleans up the CountDownTimer, if it is set. Otherwise, it will do nothing.
     */
    public void cleanUp() {
        if (progressBarTimer != null) {
            progressBarTimer.cancel();
            progressBarTimer = null;
        }
    }

    private void skipTest() {
        cleanUp();
        test.onSkipped();
    }

    @Override
    public void abort() {
        cleanUp();
    }

    protected void initializeTransientFields() {
        // nothing to do here
    }
}
