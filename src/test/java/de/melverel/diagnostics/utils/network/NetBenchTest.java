package de.melverel.diagnostics.utils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.melvono.telekom.speedtest.RealClockTestRunner;
import de.melvono.telekom.speedtest.server.SpeedTestServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The fallbacks and error paths of the network measurements: packet loss over UDP when ping gets
 * nowhere, and the gauges against a server that refuses.
 */
@RunWith(RealClockTestRunner.class)
public class NetBenchTest {

    private SpeedTestServer server;

    @Before
    public void setUp() throws IOException {
        server = new SpeedTestServer(0).start();
        NetBench.sPacketlossHost = server.getHost();
        NetBench.sPacketlossUdpPort = NetBench.sPacketlossHttpPort = server.getPort();
    }

    @After
    public void tearDown() {
        server.close();
        NetBench.sPacketlossHost = "packetloss.example";
        NetBench.sPacketlossUdpPort = 13531;
        NetBench.sPacketlossHttpPort = 53135;
        DLGauge.sDefaultHost = ULGauge.sHost = "203.0.113.10";
        DLGauge.sDefaultPort = ULGauge.sPort = 80;
    }

    @Test
    public void packetLossFallsBackToTheUdpServerWhenPingGetsNowhere() {
        // ping can't resolve the host: the datagrams go to the packet-loss server, which counts them
        NetBench.PacketlossResult result = NetBench.packetloss(
                Collections.singletonList("http://host.invalid/"), 5, 0.05f, 56, 1);
        assertEquals(5, result.getPacketsTransmitted());
        assertEquals(server.getUdpPacketsReceived(), result.getPacketsReceived());
        assertEquals(5, result.getPacketsReceived());

        // without an answer from the packet-loss server there is no result
        server.close();
        assertNull(NetBench.packetloss(Collections.singletonList("http://host.invalid/"), 2, 0.05f, 56, 1));
    }

    @Test
    public void theGaugesEndWithoutSpeedsWhenTheServerRefuses() throws IOException {
        int refusingPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            refusingPort = socket.getLocalPort();
        }
        DLGauge.sDefaultHost = ULGauge.sHost = "127.0.0.1";
        DLGauge.sDefaultPort = ULGauge.sPort = refusingPort;

        assertTrue(new DLGauge().gauge(1000).isEmpty());
        try {
            new ULGauge().gauge(1000);
            throw new AssertionError("upload to a refusing server measured");
        } catch (IOException expected) {
            // the upload test reports it as impossible
        }
    }
}
