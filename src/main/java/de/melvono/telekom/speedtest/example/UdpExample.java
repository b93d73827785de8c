package de.melvono.telekom.speedtest.example;

import de.melvono.telekom.speedtest.server.SpeedTestServer;
import de.melvono.telekom.speedtest.udp.AbstractRunner;
import de.melvono.telekom.speedtest.udp.reporter.UdpReporter;
import de.melvono.telekom.speedtest.udp.runner.UdpDownloadRunner;
import de.melvono.telekom.speedtest.udp.runner.UdpRoundTripRunner;
import de.melvono.telekom.speedtest.udp.runner.UdpUploadRunner;

/**
 * Runs the UDP download, upload and round trip of getConfig() against the local speed-test
 * server, which it starts on 127.0.0.1:9999, and prints what each run measured. android.util.Log
 * needs an Android runtime, so this runs on a device or under Robolectric (see the README).
 */
public class UdpExample extends AbstractExample {

    public static void main(String[] args) throws Exception {
        try (SpeedTestServer server = new SpeedTestServer(9999).start()) {
            report(new UdpDownloadRunner(null, getConfig()));
            report(new UdpUploadRunner(null, getConfig()));
            report(new UdpRoundTripRunner(null, getConfig()));
        }
    }

    private static void report(AbstractRunner runner) throws Exception {
        reportProgress(runner);
        UdpReporter reporter = runner.getReporter();
        System.out.println(runner.getTag() + ": " + runner.getAcknowledgedRecords() + " of "
                + reporter.getNumberOfPackets() + " packets acknowledged, "
                + reporter.getBytesTransferred() + " bytes in " + runner.getElapsedTime() + " ms");
    }
}
