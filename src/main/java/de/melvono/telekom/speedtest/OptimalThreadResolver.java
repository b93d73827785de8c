/*
 * Finds the number of parallel TCP connections that gives the highest throughput by running rounds
 * of TcpTest instances, starting at minThreads and adding one connection per round. Each round
 * runs for timeout milliseconds, after which a Timer task sums the tests' bytes per second and
 * either ends the search or starts the next round. The search ends when a round is slower than the
 * one before it or when maxThreads is reached. Progress and the result are posted to the main
 * thread through a Handler. start must run first, because it creates that Handler and the speed
 * list.
 */
package de.melvono.telekom.speedtest;

import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.reactivex.functions.Cancellable;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class OptimalThreadResolver implements Cancellable {
  private static final String TAG = "OptimalThreadResolver";
  /**
   * Written by cancel and read from the Timer thread, hence volatile; it is never reset, so each
   * instance measures only once.
   */
  private volatile boolean cancelled = false;
  private final List<TcpTest> tests = new ArrayList<>();
  private final TestCallback testCallback = new TestCallback();
  private int minThreads = 1;
  private int maxThreads = 4;
  private boolean didTest = false;
  private Network network;
  private long timeout;
  private int optimalNumberOfThreads;
  /**
   * Entry i is the throughput of the round with minThreads + i connections; a round slower than
   * the previous one is not added.
   */
  private List<Long> speedsPerRun;
  private Handler handler;
  private TestFactory testFactory;

  public OptimalThreadResolver(TestFactory testFactory, Network network, int maxTimeout, int minThreads, int maxThreads) {
    this.testFactory = testFactory;
    this.network = network;
    this.timeout = maxTimeout;
    this.minThreads = minThreads;
    this.maxThreads = maxThreads;
  }

  /**
   * In case minThreads == maxThreads, it will assume the best number of threads is minThreads
   * without performing any measurement at all, although this overrules the possibility to
   * determine the parameter.
   */
  public void start(Callback callback) {
    // Posting through the main looper means callbacks run on the main thread, although results are
    // produced on Timer threads.
    handler = new Handler(Looper.getMainLooper());
    speedsPerRun = new ArrayList<>();
    if (getMinThreads() == getMaxThreads()) {
      // only one possible value, no measurement needed
      optimalNumberOfThreads = getMinThreads();
      postResult(callback);
    } else {
      testWith(getMinThreads(), callback);
    }
  }

  private void testWith(final int numberOfThreads, Callback callback) {
    didTest = true;
    Log.i(TAG, "Pre-testing with " + numberOfThreads + " threads");
    postProgress(callback, numberOfThreads);
    synchronized (tests) {
      // The previous run's connections are stopped, so they do not compete with this run's.
      for (TcpTest test : tests) {
        test.cancel();
      }
      tests.clear();
      if (cancelled) {
        return;
      }
      // One count per connection, shared by all tests of this round.
      final CountDownLatch latch = new CountDownLatch(numberOfThreads);
      for (int i = 0; i < numberOfThreads; i++) {
        final TcpTest test = testFactory.createTest(testCallback);
        tests.add(test);
        new Thread(() -> test.start(network, latch)).start();
      }
    }
    // Each round gets its own Timer; cancelling it inside the task lets its thread end after this
    // single run.
    final Timer timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        timer.cancel();
        if (cancelled) {
          return;
        }
        long bytesPerSecond = 0;
        for (TcpTest test : tests) {
          bytesPerSecond += test.getBytesPerSecond();
        }
        // Only the previous round is compared: with speeds 100 and 180, a third round at 150 stops
        // the search without being recorded.
        if (speedsPerRun.size() > 0 && speedsPerRun.get(speedsPerRun.size() - 1) > bytesPerSecond) {
          // no speedup => stop testing (a plain cancel() here would be this TimerTask's own)
          OptimalThreadResolver.this.cancel();
          reportOptimalNumberOfThreads(callback);
          return;
        }
        speedsPerRun.add(bytesPerSecond);

        if (numberOfThreads >= getMaxThreads()) {
          // Stopped as in the no-speedup case, so the pre-test does not run on into the real test.
          OptimalThreadResolver.this.cancel();
          reportOptimalNumberOfThreads(callback);
        } else {
          // Each run schedules the next from the Timer thread; the list of tests is replaced, not
          // extended, once its tests are stopped.
          testWith(numberOfThreads + 1, callback);
        }
      }
    }, getTimeout());
  }

  private void reportOptimalNumberOfThreads(Callback callback) {
    long max = 0;
    for (long speed : speedsPerRun) {
      if (speed > max) {
        max = speed;
      }
    }
    // indexOf returns the first match, so ties resolve to fewer connections; e.g. minThreads 1 and
    // speeds [100, 180] give index 1, so 2 connections.
    int numberOfOptimalThread = speedsPerRun.indexOf(max);
    optimalNumberOfThreads = getMinThreads() + numberOfOptimalThread;
    Log.i(TAG, "Resolved optimal number of threads: " + optimalNumberOfThreads);
    postResult(callback);
  }

  private void postResult(Callback callback) {
    handler.post(() -> {
      try {
        int optimalNumberOfThreads = getOptimalNumberOfThreads();
        callback.onComplete(optimalNumberOfThreads, didTest);
      } catch (Exception e) {
        Log.e(TAG, e.getMessage(), e);
      }
    });
  }


  private void postProgress(Callback callback, int numberOfThreads) {
    handler.post(() -> {
      try {
        // With minThreads 1 and maxThreads 4, the round with 2 connections reports (1 / 3) * 100,
        // truncated to 33 percent.
        float range = getMaxThreads() - getMinThreads();
        float position = numberOfThreads - getMinThreads();
        callback.onProgress((int) (position / range * 100));
      } catch (Exception e) {
        Log.e(TAG, e.getMessage(), e);
      }
    });
  }


  public int getOptimalNumberOfThreads() {
    return optimalNumberOfThreads;
  }

  public long getTimeout() {
    return timeout;
  }


  public int getMaxThreads() {
    return maxThreads;
  }


  public int getMinThreads() {
    return minThreads;
  }

  @Override
  public void cancel() {
    cancelled = true;
    synchronized (tests) {
      for (TcpTest test : tests) {
        test.cancel();
      }
    }
  }

  /**
   * Only errors are logged; all other test events are ignored because just the summed rate is
   * read.
   */
  private static class TestCallback implements TcpTestCallback {
    @Override
    public void onError(Throwable e) {
      Log.e(TAG, e.getMessage(), e);
    }

    @Override
    public void onUiUpdate(BandwidthSample sample) {
    }

    @Override
    public void onStart(TcpTest test) {
    }

    @Override
    public void onMeasurement(BandwidthSample sample) {
    }

    @Override
    public void onComplete(ScanManager.StatusCode statusCode) {
    }
  }

  /**
   * Both methods may throw; the posted runnables catch and log any exception, so it never reaches
   * the main looper.
   */
  public interface Callback {
    void onComplete(int optimalNumberOfThreads, boolean didTest) throws Exception;

    void onProgress(int percentage) throws Exception;
  }
}
