package de.meldalio.android.thc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.meldalio.android.thc.backendclient.core.CoreClient;
import de.meldalio.android.thc.backendclient.core.storage.CoreDataRepository;
import de.meldalio.android.thc.server.ThcBackendServer;
import de.meldalio.android.thc.speedtest.THCConfigCallback;
import de.meldalio.android.thc.speedtest.THCTestConfigurationBuilder;
import de.meldalio.android.thc.speedtest.THCTransferDirection;
import de.meldalio.android.thc.speedtest.model.ui.THCTransferSample;
import de.meldalio.android.thc.usecase.DatabaseController;
import de.meldalio.android.thc.usecase.SDKError;
import de.melvono.telekom.speedtest.server.SpeedTestServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Without the app's screens: THCController runs ping, download and upload against the local
 * speed-test server, stores each result in the Room database and uploads them to the local backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class THCControllerTest {

    private static final Integer[] TIMES = {250, 500, 750, 1000};

    private SpeedTestServer speedTestServer;
    private ThcBackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        speedTestServer = new SpeedTestServer(0).start();
        backend = new ThcBackendServer("client", "secret").start();
        CoreClient.sBaseUrl = backend.getBaseUrl();
        app = RuntimeEnvironment.getApplication();
        ThcTestSupport.prepareDevice(app);
    }

    @After
    public void tearDown() throws Exception {
        speedTestServer.close();
        backend.close();
        CoreClient.sBaseUrl = null;
        ThcTestSupport.closeDatabase();
    }

    @Test
    public void pingDownloadUploadAreMeasuredStoredAndUploaded() throws Exception {
        // the speed-test configuration comes from the backend's settings/speedtestCfg
        backend.setSpeedTestConfig(new THCTestConfigurationBuilder()
                .setPingHost(speedTestServer.getHost())
                .setDownloadHost(speedTestServer.getDownloadUrl())
                .setUploadHost(speedTestServer.getUploadUrl())
                .setDownloadMeasurementTimes(TIMES)
                .setUploadMeasurementTimes(TIMES)
                .setDownloadMinimumThreadCount(2).setDownloadMaximumThreadCount(2)
                .setUploadMinimumThreadCount(2).setUploadMaximumThreadCount(2)
                .build());
        List<SDKError> sdkErrors = new CopyOnWriteArrayList<>();
        // the database is open before the controller is built: the upload it starts then reads the
        // still empty database at once, not later than the measurements' storing
        DatabaseController database = new DatabaseController(app);
        database.findMeasurements().blockingGet();
        THCController controller = new THCController(app, "client", "secret", sdkErrors::add, false);
        AtomicReference<String> config = new AtomicReference<>();
        controller.getConfigurationFromServer(backend.getSpeedTestConfigUrl(), new THCConfigCallback() {
            @Override
            public void onConfigDownloaded(String json) {
                config.set(json);
            }

            @Override
            public void onConfigNotAvailable() {
            }

            @Override
            public void onError(Throwable t) {
            }
        });
        ThcTestSupport.waitFor(() -> config.get() != null, 5000);

        ThcTestSupport.Ping ping = new ThcTestSupport.Ping();
        assertNotNull(controller.startPingTest(config.get(), ping));
        ThcTestSupport.waitFor(ping::ended, 20000);
        ThcTestSupport.Transfer download = new ThcTestSupport.Transfer();
        assertNotNull(controller.startTCPTest(config.get(), download, THCTransferDirection.download));
        ThcTestSupport.waitFor(download::ended, 20000);
        ThcTestSupport.Transfer upload = new ThcTestSupport.Transfer();
        assertNotNull(controller.startTCPTest(config.get(), upload, THCTransferDirection.upload));
        ThcTestSupport.waitFor(upload::ended, 20000);

        assertTrue(ping.errors.isEmpty() && download.errors.isEmpty() && upload.errors.isEmpty());
        assertEquals(10, ping.result.getSentPackets());
        assertEquals(0, ping.result.getLostPackets());
        assertEquals("FINISHED", download.status.getErrorMessage());
        assertEquals("FINISHED", upload.status.getErrorMessage());
        // one sample per measurement time, counting the bytes so far: within what the server moved
        long downloaded = lastBytes(download.result.getSamples());
        long uploaded = lastBytes(upload.result.getSamples());
        assertEquals(TIMES.length, download.result.getSamples().size());
        assertTrue(downloaded > 0 && downloaded <= speedTestServer.getHttpBytesSent());
        assertTrue(uploaded > 0 && uploaded <= speedTestServer.getHttpBytesReceived());
        assertTrue(download.result.getSpeed() > 0 && upload.result.getSpeed() > 0);

        ThcTestSupport.waitFor(() -> database.findMeasurements().blockingGet().size() == 3, 5000);

        controller.sendCachedData();
        ThcTestSupport.waitFor(() -> backend.getMeasurements().size() == 3
                && database.findMeasurements().blockingGet().isEmpty(), 10000);
        assertTrue(sdkErrors.isEmpty());

        JsonObject pingRecord = speedTestRecord(backend.getMeasurements(), "lcy");
        assertEquals(10, pingRecord.getAsJsonObject("lcy").get("pst").getAsInt());
        assertEquals(10, pingRecord.getAsJsonObject("lcy").getAsJsonArray("rdt").size());
        JsonArray downloadBytes = speedTestRecord(backend.getMeasurements(), "tdn").getAsJsonObject("tdn").getAsJsonArray("bst");
        // the record keeps bytes as floats
        assertEquals((float) downloaded, downloadBytes.get(downloadBytes.size() - 1).getAsFloat(), 0f);
        JsonObject uploadRecord = speedTestRecord(backend.getMeasurements(), "tup").getAsJsonObject("tup");
        JsonArray uploadBytes = uploadRecord.getAsJsonArray("bst");
        assertEquals((float) uploaded, uploadBytes.get(uploadBytes.size() - 1).getAsFloat(), 0f);
        // the test ran at least until its last measurement time
        assertTrue(uploadRecord.get("dur").getAsInt() >= TIMES[TIMES.length - 1]);
    }

    @Test
    public void aControllerBuiltBeforeTheBackendAnsweredTakesItsConfigForItsLaterTests() throws Exception {
        backend.setSpeedTestConfig(new THCTestConfigurationBuilder()
                .setDownloadHost(speedTestServer.getDownloadUrl())
                .setDownloadMeasurementTimes(TIMES)
                .build());
        // a fresh install: the controller is built, and registers, before the backend's config is kept
        THCController controller = new THCController(app, "client", "secret", error -> { }, false);
        CoreDataRepository repository = new CoreDataRepository(app);
        ThcTestSupport.waitFor(() -> repository.getSpeedTestConfig().contains(speedTestServer.getDownloadUrl()), 5000);

        // a later test without a configuration of its own measures against the backend's host
        ThcTestSupport.Transfer download = new ThcTestSupport.Transfer();
        assertNotNull(controller.startTCPTest(null, download, THCTransferDirection.download));
        ThcTestSupport.waitFor(download::ended, 20000);
        assertTrue(download.errors.toString(), download.errors.isEmpty());
        assertTrue(speedTestServer.getHttpBytesSent() > 0);
    }

    private static long lastBytes(List<THCTransferSample> samples) {
        return samples.get(samples.size() - 1).getBytes();
    }

    /** The "spd" object of the one uploaded measurement whose record under key was measured. */
    private static JsonObject speedTestRecord(List<String> measurements, String key) {
        JsonObject found = null;
        for (String measurement : measurements) {
            JsonObject speedTest = JsonParser.parseString(measurement).getAsJsonObject().getAsJsonObject("spd");
            if (speedTest.getAsJsonObject(key).get("dur").getAsInt() != -1) {
                assertEquals(null, found);
                found = speedTest;
            }
        }
        assertNotNull(found);
        return found;
    }
}
