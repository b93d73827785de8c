package de.melvono.telekom.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import de.melvono.telekom.speedtest.configuration.TcpConfiguration;
import de.melvono.telekom.speedtest.configuration.listener.TcpTestListener;
import de.melvono.telekom.speedtest.server.SpeedTestServer;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * TCP download, upload and flash test of ScanManager against the local speed-test server, which
 * serves each connection at a fixed rate: the speed the listener reports is that rate.
 */
@RunWith(RealClockTestRunner.class)
@Config(application = Application.class)
public class TcpMeasurementTest {

    /** bytes per second and connection */
    private static final long RATE = 20L * 1000 * 1000;
    private static final int[] TIMES = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};

    private SpeedTestServer server;

    @Before
    public void startServer() throws Exception {
        server = new SpeedTestServer(0, RATE).start();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void downloadMeasuresTheRateTheServerSends() throws Exception {
        Recorder recorder = new Recorder();
        new ScanManager().startDownload(null, new TcpConfiguration.Builder(server.getDownloadUrl())
                .minThreads(2).maxThreads(2).connectionTimeout(3000).measurementTimes(TIMES)
                .listener(recorder).build());
        recorder.await();

        assertFinished(recorder, 2);
        assertTrue(recorder.last().size <= server.getHttpBytesSent());
        assertTrue(recorder.progress > 0);
    }

    @Test
    public void uploadMeasuresTheRateTheServerReads() throws Exception {
        int buffer = 32 * 1024;
        Recorder recorder = new Recorder();
        new ScanManager().startUpload(null, new TcpConfiguration.Builder(server.getUploadUrl())
                .minThreads(2).maxThreads(2).connectionTimeout(3000).uploadBufferSize(buffer)
                .measurementTimes(TIMES).listener(recorder).build());
        recorder.await();

        assertFinished(recorder, 2);
        // each connection's last written chunk is not counted by the client
        assertTrue(recorder.last().size <= server.getHttpBytesReceived() - 2L * buffer);
    }

    @Test
    public void preTestPicksTheFasterConnectionCountAndEndsBeforeTheRun() throws Exception {
        Recorder recorder = new Recorder();
        // one connection, then two: two carry twice the rate, so two are taken
        new ScanManager().startDownload(null, new TcpConfiguration.Builder(server.getDownloadUrl())
                .minThreads(1).maxThreads(2).preTestTimeout(1000).connectionTimeout(3000)
                .measurementTimes(TIMES).listener(recorder).build());
        recorder.await();

        assertFinished(recorder, 2);
        // while the measured run went on, the server served its connections only
        assertEquals(2, recorder.openDownloadsDuringRun);
    }

    @Test
    public void flashDownloadStopsAtTheByteLimit() throws Exception {
        long byteLimit = 8L * 1000 * 1000;
        Recorder recorder = new Recorder();
        long start = System.currentTimeMillis();
        new ScanManager().startFlashDownload(null, new TcpConfiguration.Builder(server.getDownloadUrl())
                .minThreads(2).maxThreads(4).connectionTimeout(3000).measurementTimes(TIMES)
                .flashTestDurationLimit(5000).flashTestByteLimit(byteLimit).listener(recorder).build());
        recorder.await();
        long elapsed = System.currentTimeMillis() - start;

        // a flash test runs with the least number of connections and no pre-test; at 2 x RATE the
        // limit is reached after about 200 ms, long before the 5 s duration limit
        assertEquals(ScanManager.StatusCode.FINISHED, recorder.status);
        assertEquals(2, recorder.threads);
        assertTrue("took " + elapsed + " ms", elapsed < 4000);
        // stopped at a 100 ms sample past the limit; the server's count also holds what the
        // sockets still buffered, which grows when a loaded machine reads late
        long sent = server.getHttpBytesSent();
        assertTrue(sent + " bytes sent", sent >= byteLimit && sent < 4 * byteLimit);
        assertEquals(100, recorder.progress);
    }

    @Test
    public void refusedConnectionIsReportedAsError() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        Recorder recorder = new Recorder();
        new ScanManager().startDownload(null, new TcpConfiguration.Builder("http://127.0.0.1:" + closedPort + "/download/1GB.bin")
                .minThreads(2).maxThreads(2).connectionTimeout(3000).measurementTimes(TIMES).listener(recorder).build());
        recorder.await();

        assertTrue(String.valueOf(recorder.error), recorder.error instanceof ConnectException);
        assertNull(recorder.status);
    }

    @Test
    public void serverThatNeverAnswersTimesOut() throws Exception {
        // accepts connections (through its backlog) but never reads or answers
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            Recorder recorder = new Recorder();
            new ScanManager().startUpload(null, new TcpConfiguration.Builder("http://127.0.0.1:" + silent.getLocalPort() + "/upload/")
                    .minThreads(1).maxThreads(1).connectionTimeout(300).measurementTimes(TIMES)
                    .listener(recorder).build());
            recorder.await();

            assertTrue(String.valueOf(recorder.error), recorder.error instanceof SocketTimeoutException);
            assertNull(recorder.status);
        }
    }

    @Test
    public void flashTestWithoutMeasurementTimeRefusesToStart() throws Exception {
        Recorder recorder = new Recorder();
        // 100 ms or less gives no 100 ms sampling point, so the test has no duration
        new ScanManager().startFlashUpload(null, new TcpConfiguration.Builder(server.getUploadUrl())
                .minThreads(1).maxThreads(1).connectionTimeout(3000)
                .flashTestDurationLimit(100).flashTestByteLimit(1000).listener(recorder).build());
        recorder.await();

        assertTrue(String.valueOf(recorder.error), recorder.error instanceof IllegalStateException);
        assertEquals("Cannot call start on test without duration", recorder.error.getMessage());
        assertEquals(0, server.getHttpBytesReceived());
    }

    /**
     * One sample per measurement time; the speed (bits per second over the middle of the interval
     * speeds) is the server's rate times the connections, within 25 %.
     */
    private void assertFinished(Recorder recorder, int threads) {
        assertEquals(ScanManager.StatusCode.FINISHED, recorder.status);
        assertEquals(threads, recorder.threads);
        assertEquals(TIMES.length, recorder.samples.size());
        assertEquals(1000, recorder.last().time);
        double expected = RATE * threads * 8d;
        assertTrue(recorder.speed + " bit/s, expected " + expected,
                Math.abs(recorder.speed - expected) < expected * 0.25);
    }

    private class Recorder implements TcpTestListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile List<BandwidthSample> samples;
        volatile double speed;
        volatile int threads;
        volatile ScanManager.StatusCode status;
        volatile Throwable error;
        volatile int progress;
        volatile int openDownloadsDuringRun = -1;

        BandwidthSample last() {
            return samples.get(samples.size() - 1);
        }

        @Override
        public void onUiProgress(int progressPercent) {
            progress = progressPercent;
        }

        @Override
        public void onDataUpdate(BandwidthSample sample, double speed, ScanManager.ScanStoreBandwidthType type, Integer numberOfThreads) {
            if (openDownloadsDuringRun < 0) {
                openDownloadsDuringRun = server.getOpenDownloads();
            }
        }

        @Override
        public void onComplete(List<BandwidthSample> samples, double speed, ScanManager.ScanStoreBandwidthType type, Integer numberOfThreads, ScanManager.StatusCode code) {
            this.samples = samples;
            this.speed = speed;
            this.threads = numberOfThreads;
            this.status = code;
            done.countDown();
        }

        @Override
        public void onError(Throwable e) {
            error = e;
            done.countDown();
        }

        /**
         * Waits for the end while running the main looper, where the pre-test posts its result
         * and the measured run is started after a delay.
         */
        void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (!done.await(20, TimeUnit.MILLISECONDS)) {
                assertTrue("no result in time", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
        }
    }
}
