package de.meldalio.android.smartphonehilfe.tests.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.meldalio.android.smartphonehilfe.gui.StartScreenActivity;
import de.meldalio.android.smartphonehilfe.utils.io.TeqCycleRequest;
import de.meldalio.android.thc.ThcTestSupport;
import de.meldalio.android.thc.backendclient.core.CoreClient;
import de.meldalio.android.thc.backendclient.core.model.SpeedTestConfigurationValues;
import de.meldalio.android.thc.server.ThcBackendServer;
import de.meldalio.android.thc.speedtest.THCTestConfigurationBuilder;
import de.meldalio.android.thc.storage.repository.MeasurementEntry;
import de.meldalio.android.thc.usecase.DatabaseController;
import de.melverel.diagnostics.utils.io.PreferenceUtils;
import de.melvono.telekom.speedtest.RealClockTestRunner;
import de.melvono.telekom.speedtest.server.SpeedTestServer;

import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * From the home screen: the speed-test tile (group 200) runs DTAGSpeedTestProcedure, whose
 * THCController measures ping, download and upload against the local speed-test server, from a
 * fresh install: named in the built-in default configuration and in the one the local backend
 * serves. The values show on the results screen, are stored in the Room database and reach the
 * backend at the SDK's next start.
 */
@RunWith(RealClockTestRunner.class)
public class SpeedTestGroupTest {

    private static final Integer[] TIMES = {250, 500, 750, 1000};
    private static final String[] DEFAULT_HOSTS = {SpeedTestConfigurationValues.sPingHost,
            SpeedTestConfigurationValues.sDownloadHost, SpeedTestConfigurationValues.sUploadHost};

    private SpeedTestServer speedTestServer;
    private ThcBackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        speedTestServer = new SpeedTestServer(0).start();
        // the credentials DTAGSpeedTestProcedure registers with
        backend = new ThcBackendServer("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET").start();
        backend.setSpeedTestConfig(new THCTestConfigurationBuilder()
                .setPingHost(speedTestServer.getHost())
                .setDownloadHost(speedTestServer.getDownloadUrl())
                .setUploadHost(speedTestServer.getUploadUrl())
                .setDownloadMeasurementTimes(TIMES)
                .setUploadMeasurementTimes(TIMES)
                .setDownloadMinimumThreadCount(2).setDownloadMaximumThreadCount(2)
                .build());
        CoreClient.sBaseUrl = backend.getBaseUrl();
        SpeedTestConfigurationValues.sPingHost = speedTestServer.getHost();
        SpeedTestConfigurationValues.sDownloadHost = speedTestServer.getDownloadUrl();
        SpeedTestConfigurationValues.sUploadHost = speedTestServer.getUploadUrl();

        app = RuntimeEnvironment.getApplication();
        ThcTestSupport.prepareDevice(app, Manifest.permission.READ_PHONE_STATE);
        // not the first start: release notes read, privacy notice accepted, price asked this week
        PreferenceUtils.writeToPrefs(app, "has_read_release_notes", "true");
        PreferenceUtils.writeToPrefs(app, "data_privacy_seen", true);
        PreferenceUtils.writeToPrefs(app, TeqCycleRequest.PREV_TEQCYCLE_REQUEST_KEY, "" + System.currentTimeMillis());
    }

    @After
    public void tearDown() throws Exception {
        speedTestServer.close();
        backend.close();
        CoreClient.sBaseUrl = null;
        SpeedTestConfigurationValues.sPingHost = DEFAULT_HOSTS[0];
        SpeedTestConfigurationValues.sDownloadHost = DEFAULT_HOSTS[1];
        SpeedTestConfigurationValues.sUploadHost = DEFAULT_HOSTS[2];
        ThcTestSupport.closeDatabase();
        AppFlow.reset();
    }

    @Test
    public void theSpeedTestTileMeasuresAgainstTheLocalServerStoresAndUploads() throws Exception {
        // a fresh install: the first run starts before the backend's configuration has come, with
        // the built-in default configuration, whose servers are pointed at the local one
        Robolectric.buildActivity(StartScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.get().switchToStartScreenAfterMs));
        Activity home = Robolectric.buildActivity(DiagnosticsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        Map<String, String> shown = new LinkedHashMap<>();
        ActivityController<DiagnosticsFragmentActivity> firstRun = runSpeedTestGroup(home, shown);

        assertEquals(app.getString(R.string.SPEEDTEST_EVALUATION_VERY_GOOD), shown.get("grade"));
        DatabaseController database = new DatabaseController(app);
        // the run's three records, kept in Room; the upload that the SDK begins when it starts
        // may already have sent the first of them to the backend
        Set<String> stored = new HashSet<>();
        ThcTestSupport.waitFor(() -> {
            for (MeasurementEntry entry : database.findMeasurements().blockingGet()) {
                stored.add(entry.getResultData());
            }
            stored.addAll(backend.getMeasurements());
            return stored.size() == 3;
        }, 5000);
        // what the screen shows is what the records hold: the ping average within the round trip
        // times, the last download and upload speeds (bit/s) in Mbit/s
        JsonObject ping = record(stored, "lcy");
        JsonArray roundTrips = ping.getAsJsonArray("rdt");
        int shownPing = Integer.parseInt(shown.get("Ping").replace(" ms", "").trim());
        assertEquals(0, ping.get("pls").getAsInt());
        assertTrue(shownPing >= min(roundTrips) && shownPing <= max(roundTrips));
        assertEquals(megabits(record(stored, "tdn")), megabits(shown.get("Download")), 0.01);
        assertEquals(megabits(record(stored, "tup")), megabits(shown.get("Upload")), 0.01);
        assertTrue(speedTestServer.getHttpBytesSent() > 0 && speedTestServer.getHttpBytesReceived() > 0);

        // the SDK sends what it stored when it starts again: the next speed test
        firstRun.pause().stop().destroy();
        runSpeedTestGroup(home, new LinkedHashMap<>());
        ThcTestSupport.waitFor(() -> backend.getMeasurements().size() == 3, 10000);
        assertEquals(stored, new HashSet<>(backend.getMeasurements()));
    }

    @Test
    public void aDownloadOfUnderOneMegabitIsGradedBad() throws Exception {
        // the backend's configuration downloads over one connection from a server sending
        // 16 kB/s: about 64 kB in the 3 s measured, far below 1 Mbit/s
        try (SpeedTestServer slow = new SpeedTestServer(0, 16 * 1000).start()) {
            backend.setSpeedTestConfig(new THCTestConfigurationBuilder()
                    .setPingHost(speedTestServer.getHost())
                    .setDownloadHost(slow.getDownloadUrl())
                    .setUploadHost(speedTestServer.getUploadUrl())
                    .setDownloadMeasurementTimes(new Integer[]{3000})
                    .setUploadMeasurementTimes(TIMES)
                    .setDownloadMinimumThreadCount(1).setDownloadMaximumThreadCount(1)
                    .build());
            Robolectric.buildActivity(StartScreenActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.get().switchToStartScreenAfterMs));
            Activity home = Robolectric.buildActivity(DiagnosticsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            // the first run fetches the backend's configuration, the second one measures with it
            runSpeedTestGroup(home, new LinkedHashMap<>()).pause().stop().destroy();
            Map<String, String> shown = new LinkedHashMap<>();
            runSpeedTestGroup(home, shown);

            assertTrue(shown.get("Download"), megabits(shown.get("Download")) < 1);
            assertEquals(app.getString(R.string.SPEEDTEST_EVALUATION_BAD), shown.get("grade"));
        }
    }

    /**
     * Opens the diagnostics screen from the home tile, taps the speed-test tile and starts the
     * group; puts the grade and the result rows into shown once they show.
     */
    private ActivityController<DiagnosticsFragmentActivity> runSpeedTestGroup(Activity home, Map<String, String> shown)
            throws InterruptedException {
        home.findViewById(R.id.lin_diag).performClick();
        ActivityController<DiagnosticsFragmentActivity> controller =
                Robolectric.buildActivity(DiagnosticsFragmentActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Activity diagnostics = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        diagnostics.findViewById(R.id.lin_diag_speedtest).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        diagnostics.findViewById(R.id.btn_cont).performClick();

        // the rows are added at once when the group has finished
        ViewGroup rows = diagnostics.findViewById(R.id.list_confirming_tests);
        ThcTestSupport.waitFor(() -> rows.getChildCount() > 1, 60000);
        shown.put("grade", ((TextView) diagnostics.findViewById(R.id.txt_fixes_desc)).getText().toString());
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.txt_test_item_title);
            if (title != null) {
                shown.put(title.getText().toString(), ((TextView) rows.getChildAt(i).findViewById(R.id.txt_end_text)).getText().toString());
            }
        }
        return controller;
    }

    /** The record under key of the one stored measurement in which it was measured. */
    private static JsonObject record(Set<String> measurements, String key) {
        for (String measurement : measurements) {
            JsonObject record = JsonParser.parseString(measurement).getAsJsonObject().getAsJsonObject("spd").getAsJsonObject(key);
            if (record.get("dur").getAsInt() != -1) {
                return record;
            }
        }
        throw new AssertionError("no measurement with " + key);
    }

    /** The last speed of a TCP record (bit/s) in Mbit/s. */
    private static double megabits(JsonObject tcpRecord) {
        JsonArray speeds = tcpRecord.getAsJsonArray("spd");
        return speeds.get(speeds.size() - 1).getAsDouble() / (1000 * 1000);
    }

    /** A speed as the screen writes it, " 12.34 MBit/s", in Mbit/s. */
    private static double megabits(String shown) throws ParseException {
        return NumberFormat.getInstance().parse(shown.replace("MBit/s", "").trim()).doubleValue();
    }

    private static int min(JsonArray values) {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < values.size(); i++) {
            min = Math.min(min, values.get(i).getAsInt());
        }
        return min;
    }

    private static int max(JsonArray values) {
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < values.size(); i++) {
            max = Math.max(max, values.get(i).getAsInt());
        }
        return max;
    }
}
