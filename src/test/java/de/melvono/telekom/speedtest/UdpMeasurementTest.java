package de.melvono.telekom.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.melvono.telekom.speedtest.configuration.UdpConfiguration;
import de.melvono.telekom.speedtest.configuration.listener.UdpTestListener;
import de.melvono.telekom.speedtest.server.SpeedTestServer;
import de.melvono.telekom.speedtest.udp.UdpTestConfig;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * UDP download, upload and round trip of ScanManager against the local speed-test server: the
 * packets the client counts are the ones the server sent back.
 */
@RunWith(RealClockTestRunner.class)
@Config(application = Application.class)
public class UdpMeasurementTest {

    private static final int PACKETS = 100;
    private static final int SIZE = 512;

    private SpeedTestServer server;

    @Before
    public void startServer() throws Exception {
        server = new SpeedTestServer(0).start();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void downloadReceivesThePacketsTheServerSends() throws Exception {
        Recorder recorder = new Recorder();
        new ScanManager().startUdpDownload(null, config(server.getPort(), 3000, recorder));
        UdpTestResult result = recorder.await();

        // one request, answered with PACKETS datagrams, all of which arrived
        assertEquals(1, server.getUdpPacketsReceived());
        assertEquals(PACKETS, server.getUdpPacketsSent());
        assertEquals(PACKETS, result.getPacketCount());
        assertEquals(SIZE, result.getPacketSize());
        assertEquals(0, result.getPacketLoss());
        assertEquals(PACKETS, result.getUdpPackets().size());
        assertEquals(PACKETS, recorder.progress);
    }

    @Test
    public void uploadIsAcknowledgedPacketByPacket() throws Exception {
        Recorder recorder = new Recorder();
        new ScanManager().startUdpUpload(null, config(server.getPort(), 3000, recorder));
        UdpTestResult result = recorder.await();

        assertEquals(PACKETS, server.getUdpPacketsReceived());
        assertEquals(PACKETS, server.getUdpPacketsSent());
        assertEquals(0, result.getPacketLoss());
        assertEquals(PACKETS, result.getUdpPackets().size());
        assertEquals(0, result.getPacketOutOfOrderUpload());
    }

    @Test
    public void roundTripTimesEachPacketToItsReply() throws Exception {
        Recorder recorder = new Recorder();
        long start = System.currentTimeMillis();
        new ScanManager().startUdpRoundTrip(null, config(server.getPort(), 3000, recorder));
        UdpTestResult result = recorder.await();
        long elapsed = System.currentTimeMillis() - start;

        assertEquals(PACKETS, server.getUdpPacketsReceived());
        assertEquals(0, result.getPacketLoss());
        int[] times = result.getPacketRoundTripTimes();
        assertEquals(PACKETS, times.length);
        long sum = 0;
        for (int i = 0; i < times.length; i++) {
            // each reply came back while the test ran
            assertTrue(times[i] >= 0 && times[i] <= elapsed);
            UdpPacket packet = result.getUdpPackets().get(i);
            assertEquals(times[i], packet.getRoundTripTime());
            sum += times[i];
        }
        assertEquals(sum / (float) PACKETS, result.getAvgPacketTime(), 0.001f);
    }

    @Test
    public void serverThatDoesNotAnswerLosesEveryPacketAtTheTimeout() throws Exception {
        int closedPort;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        Recorder recorder = new Recorder();
        long start = System.currentTimeMillis();
        new ScanManager().startUdpUpload(null, config(closedPort, 300, recorder));
        UdpTestResult result = recorder.await();

        assertTrue(System.currentTimeMillis() - start >= 300);
        assertEquals(ScanManager.StatusCode.FINISHED, recorder.status);
        assertEquals(PACKETS, result.getPacketLoss());
        assertTrue(result.getUdpPackets().isEmpty());
    }

    @Test
    public void invalidConfigurationIsReportedWithoutRunning() throws Exception {
        Recorder recorder = new Recorder();
        new ScanManager().startUdpRoundTrip(null, new UdpConfiguration.Builder("127.0.0.1")
                .port(server.getPort()).numberOfPackets(0).packetSize(SIZE).connectionTimeout(3000)
                .listener(recorder).build());

        assertTrue(recorder.done.await(5, TimeUnit.SECONDS));
        assertTrue(String.valueOf(recorder.error), recorder.error instanceof UdpTestConfig.ConfigurationException);
        assertNull(recorder.result);
        assertEquals(0, server.getUdpPacketsReceived());
    }

    private static UdpConfiguration config(int port, int timeout, UdpTestListener listener) {
        return new UdpConfiguration.Builder("127.0.0.1").port(port).numberOfPackets(PACKETS)
                .packetSize(SIZE).connectionTimeout(timeout).listener(listener).build();
    }

    private static class Recorder implements UdpTestListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile UdpTestResult result;
        volatile ScanManager.StatusCode status;
        volatile Throwable error;
        volatile int progress;

        @Override
        public void onComplete(UdpTestResult result, ScanManager.StatusCode code) {
            this.result = result;
            this.status = code;
            done.countDown();
        }

        @Override
        public void onUiProgress(int progressPercent) {
            progress = progressPercent;
        }

        @Override
        public void onError(Throwable e) {
            error = e;
            done.countDown();
        }

        UdpTestResult await() throws InterruptedException {
            assertTrue("no result in time", done.await(10, TimeUnit.SECONDS));
            assertNull(error);
            assertEquals(ScanManager.StatusCode.FINISHED, status);
            return result;
        }
    }
}
