/*
 * Runs the steps of a speed test: ping, TCP download and upload, UDP download, upload and round
 * trip, and web page load timing. Ping and UDP tests run as RxJava streams on background
 * schedulers. Their Disposables go into compositeDisposable and into maps keyed by the current
 * scanId, so they can be cancelled together or by id. TCP tests are MultithreadedTcpTest objects
 * kept in a list, and the newest long-running TCP step is held in currentOperation for cancel().
 * Progress, errors and results reach the listener of each configuration through helpers that skip
 * a null listener. The scanId must be set before a test starts, because each test captures it at
 * that moment.
 */
package de.melvono.telekom.speedtest;

import android.net.Network;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import de.melvono.telekom.speedtest.configuration.PingConfiguration;
import de.melvono.telekom.speedtest.configuration.TcpConfiguration;
import de.melvono.telekom.speedtest.configuration.UdpConfiguration;
import de.melvono.telekom.speedtest.configuration.listener.Listener;
import de.melvono.telekom.speedtest.configuration.listener.PingTestListener;
import de.melvono.telekom.speedtest.configuration.listener.UdpTestListener;
import de.melvono.telekom.speedtest.udp.AbstractRunner;
import de.melvono.telekom.speedtest.udp.UdpPacketRecord;
import de.melvono.telekom.speedtest.udp.UdpTestConfig;
import de.melvono.telekom.speedtest.udp.runner.UdpDownloadRunner;
import de.melvono.telekom.speedtest.udp.runner.UdpRoundTripRunner;
import de.melvono.telekom.speedtest.udp.runner.UdpUploadRunner;
import de.melvono.telekom.speedtest.utils.ArrayUtil;
import de.melvono.telekom.speedtest.utils.PingUtil;
import de.melvono.telekom.speedtest.webmeasurement.WebListener;
import de.melvono.telekom.speedtest.webmeasurement.WebMeasurementModule;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScanManager {

    private static final String TAG = ScanManager.class.getSimpleName();

    /**
     * Spacing in milliseconds between flash-test checkpoints, used by calculateMeasurementTimes.
     */
    private static final int FLASH_TEST_MEASUREMENT_TIMES_STEP_MS = 100;

    public enum ScanStoreBandwidthType {
        DOWNLOAD, UPLOAD
    }

    public enum StatusCode {
        FINISHED, CANCELLED, ERROR
    }

    /**
     * Holds the subscriptions of ping and UDP tests. clear() disposes them but leaves the
     * container usable for later tests.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * TCP tests leave this list only through cancelAllMeasurements or cancelTcpTestById, and only
     * when manualCancel does not throw.
     */
    private List<MultithreadedTcpTest> multithreadedTcpTests = new ArrayList<>();
    private WebMeasurementModule webMeasurementModule;
    /**
     * Copied into each test when it starts, so calling setScanId later does not re-tag tests that
     * are already running.
     */
    private String scanId;
    /**
     * Each TCP start overwrites this, so cancel() reaches only the most recently started resolver
     * or TCP test.
     */
    private Cancellable currentOperation;
    /**
     * A second UDP test under the same scanId replaces the entry here, and the earlier Disposable
     * is then reachable only through compositeDisposable.
     */
    private HashMap<String, Disposable> udpTests = new HashMap<>();
    private HashMap<String, Disposable> pingTests = new HashMap<>();

    public ScanManager() {
        // Installs a process-wide RxJava error handler, replacing any earlier one, each time a
        // ScanManager is built. Errors that can no longer be delivered, for example after a test
        // was disposed, are logged with their unwrapped cause instead of going to the thread's
        // uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(e -> {
            if (e instanceof UndeliverableException) {
                e = e.getCause();
            }
            Log.w(TAG, "Undeliverable exception received", e);
        });
    }

    public void setScanId(String scanId) {
        this.scanId = scanId;
    }

    /**
     * A new module is created on each call, so cancelWebMeasurement can only reach the most recent
     * one.
     */
    public void startWebMeasurement(View webView, String[] urls, int pageLoadIterations, WebListener completionListener) {
        webMeasurementModule = new WebMeasurementModule();
        webMeasurementModule.measureLoadingTime(webView, urls, pageLoadIterations, completionListener);
    }

    public void startPing(PingConfiguration pingConfiguration) {

        Log.d(TAG, "startPing() called with: pingConfiguration = [" + pingConfiguration + "]");

        if (pingConfiguration == null) {
            throw new IllegalStateException("A PingConfiguration must be provided to ScanManager");
        }

        // The third argument is how many main pings may fail: total minus required. For example,
        // with 10 pings and 8 required, 2 failures are tolerated and the third ends the test with
        // an error. The blocking pings run on a new thread.
        pingTest(pingConfiguration.getNumberOfPings(), pingConfiguration.getNumberOfPingsToIgnore(), pingConfiguration.getNumberOfPings() - pingConfiguration.getNumberOfPingsRequired(), pingConfiguration.getUrl(),
                        (pingConfiguration.getTimeout()))
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Observer<PingPacket>() {

                    // Collects every emitted packet, including failed ones with a ping of -1, and
                    // passes them to the listener when the test ends.
                    private List<PingPacket> results = new ArrayList<>();

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered under the scanId current at subscription time, so
                        // cancelPingTestById can dispose it.
                        pingTests.put(scanId, d);
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(PingPacket pingPacket) {
                        Log.d(TAG, "Next ping received: " + pingPacket.getPing());
                        results.add(pingPacket);
                        nullSafeOnProgress(pingConfiguration.getListener(), pingPacket, getPingProgress());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the listener gets onError and then also onComplete with ERROR
                        // status, built from the partial results.
                        nullSafeOnError(pingConfiguration.getListener(), e);
                        nullSafeOnComplete(pingConfiguration.getListener(), results, PingUtil.getPingAverage(results, pingConfiguration.getNumberOfPingsRequired()), StatusCode.ERROR);
                    }

                    @Override
                    public void onComplete() {
                        nullSafeOnComplete(pingConfiguration.getListener(), results, PingUtil.getPingAverage(results, pingConfiguration.getNumberOfPingsRequired()), StatusCode.FINISHED);
                    }

                    // Percent of main pings received. For example, 3 of 10 gives round(30.0) = 30.
                    // Warm-up pings are never emitted, so they add no progress.
                    private int getPingProgress() {
                        return Math.round((results.size() * 100.0f) / pingConfiguration.getNumberOfPings());
                    }
                });
    }

    private Observable<PingPacket> pingTest(int totalPings, int numberOfPingsToIgnore, int numberOfPingsToIgnoreWhenFailed, String targetHost, int msTimeout) {
        // A cold Observable: nothing is pinged until subscription. It sends warm-up pings, then
        // totalPings main pings, and blocks the subscribing thread throughout.
        return Observable.create((ObservableEmitter<PingPacket> emitter) -> {
            try {
                List<PingPacket> firstPings = new ArrayList<>();
                // The timeout in ms is cut to whole seconds and then split across the pings with
                // integer division. For example, 10000 ms and 10 pings gives 1 s each, while 5000
                // ms and 10 pings gives 0. When totalPings is 0 the division throws an
                // ArithmeticException, and the catch below reports it through onError.
                int secondTimeout = (int) TimeUnit.MILLISECONDS.toSeconds(msTimeout) /totalPings;
                int total = 0;

                // Warm-up pings are only stored for the reachability check below. They are never
                // emitted to the subscriber.
                for (int pingCounter = 0; pingCounter < numberOfPingsToIgnore; pingCounter++) {
                    if(emitter.isDisposed()) {
                        return;
                    }
                    PingPacket firstPingPacket = PingUtil.getPing(targetHost, secondTimeout);
                    firstPings.add(firstPingPacket);
                }

                // A ping of -1 marks a failed packet. With no warm-up pings the list is empty, and
                // the check is skipped.
                boolean allFailed = !firstPings.isEmpty();
                for(PingPacket p: firstPings) {
                    if(p.getPing() != -1) {
                        allFailed = false;
                    }
                }
                if(allFailed) {
                    if(!emitter.isDisposed()) {
                        // Fails before any main ping is sent, so the subscriber completes with
                        // ERROR status and an empty result list.
                        emitter.onError(new Throwable("Ping test failed: " + targetHost + " cannot be reached"));
                    }
                    return;
                }

                // Disposal is checked before each ping, so a cancel takes effect between pings and
                // not during a blocking ping.
                for (int pingCounter = 0; pingCounter < totalPings; pingCounter++) {
                    if(emitter.isDisposed()) {
                        return;
                    }
                    PingPacket pingPacket = PingUtil.getPing(targetHost, secondTimeout);
                    Log.d(TAG, "PING VAL:" + pingPacket.toString());
                    if (!emitter.isDisposed()) {
                        emitter.onNext(pingPacket);
                    }

                    // A failed packet is emitted first and counted after. For example, with a
                    // tolerance of 2, the third -1 makes total 3 > 2, and the exception thrown
                    // here is turned into onError by the catch below.
                    if (pingPacket.getPing() == -1) {
                        total++;
                        if (total > numberOfPingsToIgnoreWhenFailed) {
                            throw new RuntimeException(total + " pings failed: required ping count cannot be reached");
                        }
                    }
                }
                if (!emitter.isDisposed())
                    emitter.onComplete();
            } catch (Exception e) {
                // Once the emitter is disposed, the error is dropped here and never reaches the
                // RxJava error handler.
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Builds checkpoints spaced 100 ms apart up to the limit. For example, 450 gives 4 items,
     * {100, 200, 300, 400}, and the remaining 50 ms is dropped. A limit of 100 or less gives an
     * empty array.
     */
    private int[] calculateMeasurementTimes(int durationLimit) {
        int[] times = new int[]{};
        if(durationLimit > FLASH_TEST_MEASUREMENT_TIMES_STEP_MS) {
            int itemCount = durationLimit / FLASH_TEST_MEASUREMENT_TIMES_STEP_MS;
            times = new int[itemCount];
            for (int i = 0; i < itemCount; i++) {
                times[i] = (i+1)*FLASH_TEST_MEASUREMENT_TIMES_STEP_MS;
            }
        }
        return times;
    }

    public void startFlashDownload(Network networkForSocket, TcpConfiguration downloadConfiguration) {

        Log.d(TAG, "startFlashDownload() called with: downloadConfiguration = [" + downloadConfiguration + "]");

        if (downloadConfiguration == null) {
            throw new IllegalStateException("A DownloadConfiguration must be provided to ScanManager");
        }

        // The flash variant skips the thread pre-test: it runs at the configured minimum thread
        // count with checkpoints derived from the flash duration limit.
        runTcpTest(networkForSocket, downloadConfiguration,
                tcpListener -> new DownloadTest(downloadConfiguration, tcpListener, calculateMeasurementTimes(downloadConfiguration.getFlashTestDurationLimit())),
                ScanStoreBandwidthType.DOWNLOAD,  true);
    }

    public void startFlashUpload(Network networkForSocket, TcpConfiguration uploadConfiguration) {

        Log.d(TAG, "startFlashUpload() called with: uploadConfiguration = [" + uploadConfiguration + "]");

        if (uploadConfiguration == null) {
            throw new IllegalStateException("A UploadConfiguration must be provided to ScanManager");
        }

        runTcpTest(networkForSocket, uploadConfiguration,
                tcpListener -> new UploadTest(uploadConfiguration, tcpListener, calculateMeasurementTimes(uploadConfiguration.getFlashTestDurationLimit())),
                ScanStoreBandwidthType.UPLOAD, true);
    }

    public void startDownload(Network networkForSocket, TcpConfiguration downloadConfiguration) {

        Log.d(TAG, "startDownload() called with: downloadConfiguration = [" + downloadConfiguration + "]");

        if (downloadConfiguration == null) {
            throw new IllegalStateException("A DownloadConfiguration must be provided to ScanManager");
        }

        // Two factories: the pre-test builds tests with a single measurement time, taken through
        // ArrayUtil.last from the configured times, while the real run uses the configuration's
        // own times.
        runOptimalTcpTest(networkForSocket, downloadConfiguration,
                tcpListener -> new DownloadTest(downloadConfiguration, tcpListener),
                tcpListener -> new DownloadTest(downloadConfiguration, tcpListener,new int[] {ArrayUtil.last(downloadConfiguration.getMeasurementTimes())}),
                ScanStoreBandwidthType.DOWNLOAD, false);
    }

    public void startUpload(Network networkForSocket, TcpConfiguration uploadConfiguration) {

        Log.d(TAG, "startUpload() called with: uploadConfiguration = [" + uploadConfiguration + "]");

        if (uploadConfiguration == null) {
            throw new IllegalStateException("An UploadConfiguration must be provided to ScanManager");
        }

        // Same two-phase flow as startDownload, using upload tests.
        runOptimalTcpTest(networkForSocket, uploadConfiguration,
                tcpListener -> new UploadTest(uploadConfiguration, tcpListener),
                tcpListener -> new UploadTest(uploadConfiguration, tcpListener,new int[] {ArrayUtil.last(uploadConfiguration.getMeasurementTimes())}),
                ScanStoreBandwidthType.UPLOAD, false);
    }

    /**
     * Runs at the configuration's minimum thread count. The test is tagged with the scanId and
     * registered in both currentOperation and the list before run(), so it can be cancelled while
     * running.
     */
    public void runTcpTest(Network networkForSocket, TcpConfiguration tcpConfiguration, TestFactory testFactory, ScanStoreBandwidthType scanStoreBandwidthType, boolean flashMeasurement) {

        MultithreadedTcpTest multithreadedTcpTest = new MultithreadedTcpTest(
                networkForSocket,
                tcpConfiguration,
                scanStoreBandwidthType,
                tcpConfiguration.getMinThreads(),
                testFactory,
                flashMeasurement);

        multithreadedTcpTest.setScanId(scanId);

        currentOperation = multithreadedTcpTest;

        multithreadedTcpTests.add(multithreadedTcpTest);
        multithreadedTcpTest.run();
    }

    public void runOptimalTcpTest(Network networkForSocket, TcpConfiguration tcpConfiguration, TestFactory testFactory,TestFactory pretestFactory, ScanStoreBandwidthType scanStoreBandwidthType, boolean flashMeasurement) {
        // The pre-test factory drives the resolver, and once it reports a thread count, a new test
        // built with testFactory runs at that count.
        resolveOptimalThreads(networkForSocket, tcpConfiguration,
                pretestFactory, new OptimalThreadResolver.Callback() {

                    @Override
                    public void onProgress(int progress) throws Exception {
                        if (tcpConfiguration.getListener() != null) {
                            // Resolver progress is forwarded as UI progress while the thread count
                            // is still being found.
                            tcpConfiguration.getListener().onUiProgress(progress);
                        }
                    }

                    @Override
                    public void onComplete(int optimalThreads, boolean needsAdditionalWait) throws Exception {
                        Log.i(TAG, "Optimal threads resolved: " + optimalThreads);
                        MultithreadedTcpTest multithreadedTcpTest = new MultithreadedTcpTest(
                                networkForSocket,
                                tcpConfiguration,
                                scanStoreBandwidthType,
                                optimalThreads,
                                testFactory,
                                flashMeasurement);

                        multithreadedTcpTest.setScanId(scanId);

                        // Replaces the resolver as the current operation, so cancel() now targets
                        // the real test.
                        currentOperation = multithreadedTcpTest;

                        multithreadedTcpTests.add(multithreadedTcpTest);
                        if (needsAdditionalWait) {
                            // Starts the test 2000 ms later. The no-argument Handler binds to the
                            // Looper of the thread calling onComplete, so that thread must have a
                            // Looper.
                            new Handler().postDelayed(() -> multithreadedTcpTest.run(),  2000);
                        } else {
                            multithreadedTcpTest.run();
                        }
                    }
                });
    }

    public void resolveOptimalThreads(Network networkForSocket, TcpConfiguration tcpConfiguration, TestFactory testFactory, OptimalThreadResolver.Callback optimalThreadResolverCallback) {
        Log.i(TAG, "Start resolving optimal number of threads");
        int maxThreads = tcpConfiguration.getMaxThreads();
        int minThreads = tcpConfiguration.getMinThreads();
        // The pre-test timeout is split evenly over every thread count in the inclusive range. For
        // example, a timeout of 6000 with min 1 and max 4 gives 6000 / 4 = 1500 per count.
        int measurementTime = Math.round(tcpConfiguration.getPreTestTimeout() / (maxThreads - minThreads + 1));
        OptimalThreadResolver optimalThreadResolver = new OptimalThreadResolver(testFactory, networkForSocket, measurementTime, minThreads, maxThreads);
        // Set before start so cancel() can stop the resolver while it is probing.
        currentOperation = optimalThreadResolver;
        optimalThreadResolver.start(optimalThreadResolverCallback);
    }

    public void startUdpDownload(Network networkForSocket, UdpConfiguration udpConfig) {

        Log.d(TAG, "startUdpDownload() called with: udpConfig = [" + udpConfig + "]");

        if (udpConfig == null) {
            throw new IllegalStateException("A UdpConfiguration must be provided to ScanManager");
        }

        UdpTestConfig udpTestConfig;
        try {
            udpTestConfig = new UdpTestConfig(udpConfig.getIpAddress(), udpConfig.getPort(),
                    udpConfig.getPacketSize(),
                    udpConfig.getNumberOfPackets(),
                    udpConfig.getTimeout());
        } catch (UdpTestConfig.ConfigurationException e) {
            // An invalid configuration reports only onError and starts no test, so the listener
            // gets no onComplete.
            nullSafeOnError(udpConfig.getListener(), e);
            return;
        }

        UdpDownloadRunner udpDownloadRunner = new UdpDownloadRunner(networkForSocket, udpTestConfig);
        startUdpTest(this.scanId, udpDownloadRunner, udpConfig);
    }

    public void startUdpUpload(Network networkForSocket, UdpConfiguration udpConfig) {

        Log.d(TAG, "startUdpUpload() called with: udpConfig = [" + udpConfig + "]");

        if (udpConfig == null) {
            throw new IllegalStateException("A UdpConfiguration must be provided to ScanManager");
        }

        UdpTestConfig udpTestConfig;
        try {
            udpTestConfig = new UdpTestConfig(udpConfig.getIpAddress(), udpConfig.getPort(),
                    udpConfig.getPacketSize(),
                    udpConfig.getNumberOfPackets(),
                    udpConfig.getTimeout());
        } catch (UdpTestConfig.ConfigurationException e) {
            // Same configuration handling as startUdpDownload. On failure only onError is
            // reported.
            nullSafeOnError(udpConfig.getListener(), e);
            return;
        }

        UdpUploadRunner udpUploadRunner = new UdpUploadRunner(networkForSocket, udpTestConfig);
        startUdpTest(this.scanId, udpUploadRunner, udpConfig);
    }

    public void startUdpRoundTrip(Network networkForSocket, UdpConfiguration udpConfig) {

        Log.d(TAG, "startUdpRoundTrip() called with: udpConfig = [" + udpConfig + "]");

        if (udpConfig == null) {
            throw new IllegalStateException("A UdpConfiguration must be provided to ScanManager");
        }

        UdpTestConfig udpTestConfig;
        try {
            udpTestConfig = new UdpTestConfig(udpConfig.getIpAddress(), udpConfig.getPort(),
                    udpConfig.getPacketSize(),
                    udpConfig.getNumberOfPackets(),
                    udpConfig.getTimeout());
        } catch (UdpTestConfig.ConfigurationException e) {
            // Same configuration handling as startUdpDownload. On failure only onError is
            // reported.
            nullSafeOnError(udpConfig.getListener(), e);
            return;
        }

        UdpRoundTripRunner udpRoundTripRunner = new UdpRoundTripRunner(networkForSocket, udpTestConfig);
        startUdpTest(this.scanId, udpRoundTripRunner, udpConfig);
    }

    private void startUdpTest(final String scanId, final AbstractRunner runner, final UdpConfiguration udpConfig) {

        // The runner's stream runs on the io scheduler. Each record sends a packet count, not a
        // percentage, as UI progress, and completion builds a UdpTestResult from the runner's
        // reporter.
        Disposable d = runner.run()
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<UdpPacketRecord>() {

                    // Kept inside the anonymous consumer, so each UDP test counts its packets
                    // separately.
                    int packetsReceived = 0;

                    @Override
                    public void accept(UdpPacketRecord record) throws Exception {
                        Log.d(TAG, "Packet received, time elapsed: " + runner.getElapsedTime() + "ms, transferred: " + runner.getReporter().getBytesTransferred() + ", " + (runner.getReporter().getSpeed() / 1000.0) + " kb/s");
                        nullSafeOnUiProgress(udpConfig.getListener(), ++packetsReceived);
                    }
                }, throwable -> {
                    Log.e(TAG, throwable.getMessage(), throwable);
                    // Unlike the ping test, a UDP error sends only onError and no completion
                    // callback with ERROR status.
                    nullSafeOnError(udpConfig.getListener(), throwable);

                }, () -> {
                    Log.d(TAG, "UdpTest completed");
                    nullSafeOnComplete(udpConfig.getListener(), new UdpTestResult(runner.getReporter()), StatusCode.FINISHED);
                });

        // Stored after subscribe() returns, under the scanId passed in, which is the current one
        // at start time.
        udpTests.put(scanId, d);
        compositeDisposable.add(d);
    }

    public void cancel() {
        // Disposes every ping and UDP subscription, but of the TCP work only currentOperation is
        // cancelled. Earlier TCP tests stay in the list and keep running.
        compositeDisposable.clear();
        if (currentOperation != null) {
            try {
                currentOperation.cancel();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public void cancelAllMeasurements() {

        // Cancels every listed TCP test. A test whose manualCancel throws is logged and stays in
        // the list. currentOperation is not used here, so a resolver still probing is not in the
        // list and is not cancelled.
        Iterator<MultithreadedTcpTest> iterator = multithreadedTcpTests.iterator();
        while (iterator.hasNext()) {
            MultithreadedTcpTest multithreadedTcpTest = iterator.next();
            try {
                multithreadedTcpTest.manualCancel();
                iterator.remove();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        cancelWebMeasurement();
        compositeDisposable.clear();
    }

    public void cancelMeasurementById(String scanId) {
        cancelTcpTestById(scanId);
        cancelUdpTestById(scanId);
        cancelPingTestById(scanId);
    }

    private void cancelTcpTestById(String scanId) {

        Iterator<MultithreadedTcpTest> iterator = multithreadedTcpTests.iterator();
        while (iterator.hasNext()) {
            MultithreadedTcpTest multithreadedTcpTest = iterator.next();
            // Matches ids with null handled, so tests started before any scanId was set are
            // cancelled by passing null.
            if (scanId == null ? multithreadedTcpTest.getScanId() == null : scanId.equals(multithreadedTcpTest.getScanId())) {
                try {
                    multithreadedTcpTest.manualCancel();
                    iterator.remove();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    private void cancelUdpTestById(String scanId) {
        if (udpTests.containsKey(scanId)) {
            // delete() removes the Disposable from the composite without disposing it, so it is
            // disposed explicitly on the next line and then dropped from the map.
            compositeDisposable.delete(udpTests.get(scanId));
            udpTests.get(scanId).dispose();
            udpTests.remove(scanId);
        }
    }

    private void cancelPingTestById(String scanId) {
        if (pingTests.containsKey(scanId)) {
            compositeDisposable.delete(pingTests.get(scanId));
            pingTests.get(scanId).dispose();
            pingTests.remove(scanId);
        }
    }

    public void cancelWebMeasurement() {
        if (webMeasurementModule != null) {
            webMeasurementModule.cancel();
        }
    }

    /**
     * These helpers log the call and skip delivery when the listener is null, so every
     * configuration may come without a listener.
     */
    void nullSafeOnUiProgress(final UdpTestListener progressListener, final int progress) {
        Log.d(TAG, "nullSafeOnUiProgress() called with: progressListener = [" + progressListener + "], progress = [" + Integer.toString(progress) + "]");
        if (progressListener != null) {
            progressListener.onUiProgress(progress);
        }
    }

    void nullSafeOnProgress(final PingTestListener progressListener, PingPacket lastPing, final int progress) {
        Log.d(TAG, "nullSafeOnProgress() called with: progressListener = [" + progressListener + "], progress = [" + Integer.toString(progress) + "]");
        if (progressListener != null) {
            progressListener.onProgress(lastPing, progress);
        }
    }

    /**
     * The average passed on is computed by PingUtil from the collected results and the required
     * ping count.
     */
    void nullSafeOnComplete(final PingTestListener completionListener, List<PingPacket> results, int pingAverage, StatusCode statusCode) {
        Log.d(TAG, "nullSafeOnComplete() called with: completionListener = [" + completionListener + "]");
        if (completionListener != null) {
            completionListener.onComplete(results, pingAverage, statusCode);
        }
    }

    void nullSafeOnComplete(final UdpTestListener completionListener, final UdpTestResult result, StatusCode statusCode) {
        Log.d(TAG, "nullSafeOnComplete() called with: completionListener = [" + completionListener + "]");
        if (completionListener != null) {
            completionListener.onComplete(result, statusCode);
        }
    }

    void nullSafeOnError(final Listener errorListener, final Throwable e) {
        Log.d(TAG, "nullSafeOnError() called with: errorListener = [" + errorListener + "], e = [" + e + "]");
        if (errorListener != null) {
            errorListener.onError(e);
        }
    }
}
