package de.meldalio.android.thc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.meldalio.android.thc.datacollection.MissingPermissionError;
import de.meldalio.android.thc.speedtest.THCTestConfigurationBuilder;
import de.meldalio.android.thc.speedtest.THCTransferDirection;
import de.meldalio.android.thc.usecase.DatabaseController;
import de.meldalio.android.thc.usecase.SDKError;
import de.meldalio.android.thc.usecase.SdkController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What a test reports when the server refuses, when it does not answer in time, and when the app
 * lacks the permissions that data collection needs. The backend is never contacted here: the
 * controller is not initialised with credentials.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeedTestErrorsTest {

    private static final Integer[] TIMES = {250, 500};

    private Application app;
    private SdkController controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = new SdkController(app, false, error -> { });
    }

    @After
    public void tearDown() throws Exception {
        ThcTestSupport.closeDatabase();
    }

    @Test
    public void aRefusedConnectionEndsTheTransferInAnError() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String config = new THCTestConfigurationBuilder()
                .setDownloadHost("http://127.0.0.1:" + closedPort + "/download/1GB.bin")
                .setDownloadMeasurementTimes(TIMES)
                .setDownloadMinimumThreadCount(1).setDownloadMaximumThreadCount(1)
                .build();

        ThcTestSupport.Transfer download = new ThcTestSupport.Transfer();
        assertNotNull(controller.startTransferSpeedTest(config, download, THCTransferDirection.download));
        ThcTestSupport.waitFor(download::ended, 10000);

        assertNull(download.result);
        assertTrue(download.errors.get(0).getErrorMessage(), download.errors.get(0).getErrorMessage().startsWith("Failed to connect"));
        assertTrue(new DatabaseController(app).findMeasurements().blockingGet().isEmpty());
    }

    @Test
    public void aServerThatDoesNotAnswerEndsTheTransferInATimeout() throws Exception {
        // accepts the connections and then neither reads nor answers
        List<Socket> held = new ArrayList<>();
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        held.add(silent.accept());
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            acceptor.start();
            String config = new THCTestConfigurationBuilder()
                    .setUploadHost("http://127.0.0.1:" + silent.getLocalPort() + "/upload/")
                    .setUploadMeasurementTimes(TIMES)
                    .setUploadMinimumThreadCount(1).setUploadMaximumThreadCount(1)
                    .setUploadConnectionTimeout(500)
                    .build();

            ThcTestSupport.Transfer upload = new ThcTestSupport.Transfer();
            assertNotNull(controller.startTransferSpeedTest(config, upload, THCTransferDirection.upload));
            ThcTestSupport.waitFor(upload::ended, 10000);

            assertNull(upload.result);
            assertTrue(upload.errors.get(0).getErrorMessage(), upload.errors.get(0).getErrorMessage().contains("time"));
        } finally {
            for (Socket socket : held) {
                socket.close();
            }
        }
    }

    @Test
    public void missingPermissionsAreReportedAndTheResultIsStoredAnyway() throws Exception {
        String config = new THCTestConfigurationBuilder().setPingHost("127.0.0.1").build();

        ThcTestSupport.Ping ping = new ThcTestSupport.Ping();
        assertNotNull(controller.startPingTest(config, ping));
        ThcTestSupport.waitFor(() -> ping.result != null && ping.errors.size() == 4, 20000);

        List<String> types = new ArrayList<>();
        for (SDKError error : ping.errors) {
            types.add(((MissingPermissionError) error).getType());
        }
        assertEquals(List.of(MissingPermissionError.Type.FINE_LOCATION, MissingPermissionError.Type.COARSE_LOCATION,
                MissingPermissionError.Type.WIFI_STATE, MissingPermissionError.Type.NETWORK_STATE), types);
        assertEquals(10, ping.result.getSentPackets());
        DatabaseController database = new DatabaseController(app);
        ThcTestSupport.waitFor(() -> database.findMeasurements().blockingGet().size() == 1, 5000);
    }
}
