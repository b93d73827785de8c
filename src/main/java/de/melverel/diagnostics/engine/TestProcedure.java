/*
 * Base class for a configurable test step that, while its test runs, fills a progress bar over a
 * fixed duration and then publishes the test's outcome to views held by the Diagnostics singleton.
 * processTestGUI starts a single-thread scheduler that ticks every 10 ms and advances a counter
 * only while the test is not paused. When the counter reaches durationOfTest, the tick calls
 * reportTestStatusToGUI, then test.onCompleted, then stops the scheduler. The shared
 * isProcessingGUI flag keeps a second call from starting another timer while one is active.
 */
package de.melverel.diagnostics.engine;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.SerializableObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.xml.sax.Attributes;

/**
 * The abstract superclass for executing tests. A TestProcedure is a class that concretely implements running
 * a Test.
 */
public abstract class TestProcedure extends SerializableObject {

    private static final long serialVersionUID = -6681376413953882371L;

    /**
     * If a parent activity calls onActivityResult for the test, this implementation can be referred to.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void pause() {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void resume() {
    }

    public abstract void initialize(Attributes attributes);

    protected abstract boolean isConfigurationObligatory();

    protected abstract void verify() throws ConfigurationException;

    protected abstract void onNestedXMLElementEnded(String currentElementQName);

    protected abstract void onNestedXMLElementStarted(String qname, Attributes att);

    /**
     * Must be set before processTestGUI or reportTestStatusToGUI runs, since both dereference it
     * without a null check.
     */
    public Test test;

    /**
     * the test duration in milliseconds - defaults to 1.2 secs.
     */
    protected long durationOfTest = 1200;

    boolean bHasBeenConfigured = false;

    public abstract void run();

    public abstract void abort();

    /**
     * Transient, so these views are not serialized. Each may be null and is checked before use. A
     * non-null view of a kind lets reportTestStatusToGUI use the per-test view of that kind
     * instead of the shared one.
     */
    transient ProgressBar bar;
    transient TextView resultTxt;
    transient ImageView statusImg;

    /**
     * A new scheduler is created by each processTestGUI call that passes the guard, and its own
     * final tick shuts it down.
     */
    public transient ScheduledExecutorService scheduler = null;

    /**
     * Volatile because the scheduler thread clears it while other threads read it. It is true from
     * the start of a timed run until completion.
     */
    public volatile boolean isProcessingGUI = false;

    public void run(Activity cont) {
    }

    public void onAnswerFromListener(long messageID, boolean userPressedYes) {

    }

    protected void onPermissionGranted(String permission) {

    }

    /**
     * Synchronized, so concurrent callers check and set isProcessingGUI one at a time. A call made
     * during a run, or with no current activity, does nothing.
     */
    public synchronized void processTestGUI(final TestResult result) {

        if (!isProcessingGUI) {

            if (Diagnostics.get().getCurrentActivity() == null) {
                return;
            }

            Diagnostics.get().getCurrentActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (bar != null) {
                        bar.setVisibility(View.VISIBLE);
                    }
                }
            });

            test.setSelectedToRun(false);

            isProcessingGUI = true;

            scheduler = Executors.newSingleThreadScheduledExecutor();

            // advances the progress bar every 10 ms until the test duration has elapsed
            scheduler.scheduleAtFixedRate(new Runnable() {

                // This counter lives in the Runnable, so every run starts counting from zero.
                long time = 0;

                @Override
                public void run() {

                    // Paused ticks add nothing, so pausing delays completion without skipping
                    // progress.
                    if (!test.isPaused()) {
                        time = time + 10;

                        // The bar shows a percentage of durationOfTest, computed in double so it
                        // does not truncate to zero. With the default 1200 ms, after 60 ticks time
                        // is 600 and the bar shows 600 / 1200 * 100 = 50; completion comes on the
                        // 120th unpaused tick.
                        if (bar != null)
                        bar.setProgress((int) (time / (double) durationOfTest * 100d));
                        if (time >= durationOfTest) {

                            synchronized (this) {

                                // Separate try blocks let onCompleted run even if reporting fails.
                                // The finally stops the scheduler and clears the flag even if
                                // onCompleted throws.
                                try {
                                    reportTestStatusToGUI();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    test.onCompleted(result);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    scheduler.shutdown();

                                    isProcessingGUI = false;
                                }
                            }
                        }
                    }
                }
            }, 0, 10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns early if the singleton, its listener or the current activity is missing. Otherwise
     * it posts a UI-thread task that shows the result image and readable text, then hides and
     * resets the bar.
     */
    public void reportTestStatusToGUI() {

        synchronized (this) {

            if (Diagnostics.get() == null || Diagnostics.get().listener == null) {
                return;
            }

            if (Diagnostics.get().getCurrentActivity() == null) {
                return;
            }

            Diagnostics.get().getCurrentActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (Diagnostics.get() == null || Diagnostics.get().tests == null) {
                        Logger.warn("TestProcedure.reportTestStatusToGUI", "Diagnostics or Diagnostics.get().tests == null");
                        return;
                    }

                    // A per-test entry is used only when this procedure has its own view of that
                    // kind and the test's position in tests is a valid index into the matching
                    // list. For example, a test at index 2 uses imageViews.get(2) when the list
                    // holds 3 views, but falls back to imView when it holds 2.
                    boolean isViewMode = statusImg != null
                            & Diagnostics.get().tests.indexOf(test) != -1
                            & Diagnostics.get().tests.indexOf(test) < Diagnostics.get().imageViews.size();

                    if (isViewMode) {

                        Diagnostics.get().imageViews.get
                                (Diagnostics.get().tests.indexOf(test)).setVisibility(View.VISIBLE);
                        Diagnostics.get().imageViews.get
                                (Diagnostics.get().tests.indexOf(test)).setImageResource(test.getResultEvaluationImageResId());
                    } else {

                        if (Diagnostics.get().imView != null) {
                            Diagnostics.get().imView.setVisibility(View.VISIBLE);
                            Diagnostics.get().imView.setImageResource(test.getResultEvaluationImageResId());
                        }
                    }

                    boolean isViewMode2 = resultTxt != null
                            & Diagnostics.get().tests.indexOf(test) != -1
                            & Diagnostics.get().tests.indexOf(test) < Diagnostics.get().textViews.size();

                    if (isViewMode2) {
                        Diagnostics.get().textViews.get
                                (Diagnostics.get().tests.indexOf(test)).setVisibility(View.VISIBLE);
                        Diagnostics.get().textViews.get
                                (Diagnostics.get().tests.indexOf(test)).setText(test.getReadableResult());
                    } else {

                        if (Diagnostics.get().txtView != null) {
                            Diagnostics.get().txtView.setVisibility(View.VISIBLE);
                            Diagnostics.get().txtView.setText(test.getReadableResult());
                        }
                    }

                    boolean isViewMode3 = bar != null
                            & Diagnostics.get().tests.indexOf(test) != -1
                            & Diagnostics.get().tests.indexOf(test) < Diagnostics.get().bars.size();

                    // Hiding the bar and resetting it to 0 leaves the next run starting from an
                    // empty bar.
                    if (isViewMode3) {
                        Diagnostics.get().bars.get
                                (Diagnostics.get().tests.indexOf(test)).setVisibility(View.INVISIBLE);
                        Diagnostics.get().bars.get
                                (Diagnostics.get().tests.indexOf(test)).setProgress(0);
                    } else {

                        if (Diagnostics.get().bar != null) {
                            Diagnostics.get().bar.setVisibility(View.INVISIBLE);
                            // reset
                            Diagnostics.get().bar.setProgress(0);
                        }
                    }
                }
            });
        }
    }
}
