package de.meldalio.android.smartphonehilfe.tests.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.thc.ThcTestSupport;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.tests.network.CheckHttpRequestForAPNAsyncTask;
import de.melverel.diagnostics.utils.network.DLGauge;
import de.melverel.diagnostics.utils.network.NetBench;
import de.melverel.diagnostics.utils.network.ULGauge;
import de.melvono.telekom.speedtest.RealClockTestRunner;
import de.melvono.telekom.speedtest.server.SpeedTestServer;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Network group (3) from the home screen: the tile runs the group's tests on the device state
 * that Robolectric's shadows hold, with latency and packet loss from the machine's ping of
 * 127.0.0.1 and the speeds from the gauges against the local speed-test server; the results are
 * evaluated (results_evaluation) and the problems shown. Once over Wi-Fi, then, with Wi-Fi off,
 * over mobile data.
 */
@RunWith(RealClockTestRunner.class)
public class NetworkGroupTest {

    private SpeedTestServer server;
    private Application app;
    /** What the modem reports while a test listens for the signal strength, if anything */
    private SignalStrength signal;

    @Before
    public void setUp() throws Exception {
        server = new SpeedTestServer(0).start();
        DLGauge.sDefaultHost = ULGauge.sHost = server.getHost();
        DLGauge.sDefaultPort = ULGauge.sPort = server.getNetcheckPort();
        NetBench.sPacketlossHost = server.getHost();
        NetBench.sPacketlossUdpPort = NetBench.sPacketlossHttpPort = server.getPort();
        CheckHttpRequestForAPNAsyncTask.sCheckUrl = server.getPageUrl("apn");

        app = AppFlow.app();
        ThcTestSupport.prepareDevice(app, Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSubscriberId("262011234567890");
        shadowOf(telephony).setNetworkOperatorName("Telekom.de");
        ServiceState service = new ServiceState();
        service.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(telephony).setServiceState(service);
    }

    @After
    public void tearDown() {
        server.close();
        DLGauge.sDefaultHost = ULGauge.sHost = "203.0.113.10";
        DLGauge.sDefaultPort = ULGauge.sPort = 80;
        NetBench.sPacketlossHost = "packetloss.example";
        NetBench.sPacketlossUdpPort = 13531;
        NetBench.sPacketlossHttpPort = 53135;
        CheckHttpRequestForAPNAsyncTask.sCheckUrl = "http://www.google.com";
        AppFlow.reset();
    }

    @Test
    public void theNetworkTileMeasuresOverWifiThenOverMobileData() throws Exception {
        Activity home = AppFlow.startHome();

        // Wi-Fi connected, mobile data off: the user keeps Wi-Fi on when the mobile tests ask
        connectWifi();
        Map<String, DialogAction> answers = new LinkedHashMap<>();
        answers.put(app.getString(R.string.MOBILE_DISABLE_WIFI_MESSAGE), DialogAction.NEGATIVE);
        answers.put(app.getString(R.string.MOBILE_ENABLE_IMPOSSILBE_CHOSE_NOT_TO_TURN_OFF_WIFI), DialogAction.POSITIVE);
        Activity diagnostics = runNetworkGroup(home, answers);

        assertEquals(TestResult.Evaluation.OK, evaluation("TestWifiConnected"));
        // only a weak neighbour two channels from ours: our channel is the one to keep
        TestResult scan = DiagnosticsModel.get().getTestByName("TestWifiScan").getResult();
        assertEquals(scan.comment, TestResult.Evaluation.OK, evaluation("TestWifiScan"));
        assertEquals(Boolean.TRUE, scan.data);
        assertEquals(TestResult.Evaluation.OK, evaluation("TestWifiLatency"));
        assertEquals(TestResult.Evaluation.OK, evaluation("TestWifiPacketLoss"));
        assertEquals(0.0, data("TestWifiPacketLoss"), 0);
        double latency = data("TestWifiLatency");
        assertTrue(latency > 0 && latency < 100);
        // the gauges' bytes went through the local server: Mbit/s as the server's bytes allow
        long downloaded = server.getHttpBytesSent();
        long uploaded = server.getHttpBytesReceived();
        assertTrue(downloaded > 0 && uploaded > 0);
        assertEquals(TestResult.Evaluation.OK, evaluation("TestWifiDownloadSpeed"));
        assertEquals(TestResult.Evaluation.OK, evaluation("TestWifiUploadSpeed"));
        assertTrue(data("TestWifiDownloadSpeed") <= downloaded * 8 / 1e6 / 0.75);
        assertEquals(TestResult.Evaluation.RESULT_IMPOSSIBLE, evaluation("TestMobileDataEnabled"));
        assertEquals(TestResult.Evaluation.RESULT_IMPOSSIBLE, evaluation("TestMobileDataDownloadSpeed"));
        // no problem found: the results screen lists none
        assertEquals("", shown(diagnostics));

        // the user switched Wi-Fi off and mobile data on; the Wi-Fi question is skipped, the
        // downloads and uploads over mobile data are confirmed
        useMobileData();
        answers.clear();
        answers.put(app.getString(R.string.TEST_WIFI_TURN_ON_Q_TITLE), DialogAction.NEGATIVE);
        answers.put(app.getString(R.string.MOBILE_DOWNLOAD_CONFIRM_MESSAGE).replace("$FILES", "1"), DialogAction.POSITIVE);
        answers.put(app.getString(R.string.MOBILE_DATA_UPLOAD_CONFIRM_MESSAGE), DialogAction.POSITIVE);
        diagnostics = runNetworkGroup(home, answers);

        assertEquals(TestResult.Evaluation.SKIPPED, evaluation("TestWifiEnabled"));
        assertEquals(TestResult.Evaluation.RESULT_IMPOSSIBLE, evaluation("TestWifiDownloadSpeed"));
        assertEquals(TestResult.Evaluation.RESULT_IMPOSSIBLE, evaluation("TestWifiUploadSpeed"));
        assertEquals(TestResult.Evaluation.OK, evaluation("TestMobileDataEnabled"));
        assertEquals(TestResult.Evaluation.OK, evaluation("TestMobileDataConnected"));
        assertEquals(TestResult.Evaluation.OK, evaluation("TestAPNCheck"));
        assertEquals(TestResult.Evaluation.OK, evaluation("TestIMSI"));
        assertEquals(TestResult.Evaluation.OK, evaluation("TestMobileNetworkSignal"));
        assertEquals(-91.0, data("TestMobileNetworkSignal"), 0);
        assertEquals("Telekom.de", DiagnosticsModel.get().getTestByName("TestNetworkOperator").getResult().data);
        assertEquals(TestResult.Evaluation.OK, evaluation("TestMobileDataLatency"));
        assertEquals(TestResult.Evaluation.OK, evaluation("TestMobileDataPacketLoss"));
        assertEquals(TestResult.Evaluation.OK, evaluation("TestMobileDataDownloadSpeed"));
        assertEquals(TestResult.Evaluation.OK, evaluation("TestMobileDataUploadSpeed"));
        assertTrue(server.getHttpBytesSent() > downloaded && server.getHttpBytesReceived() > uploaded);
        // without a Wi-Fi address the packet loss over Wi-Fi is not measured: no problem to list
        assertEquals(TestResult.Evaluation.RESULT_IMPOSSIBLE, evaluation("TestWifiPacketLoss"));
        assertEquals("", shown(diagnostics));
    }

    @Test
    public void onAnLteCellTheSignalIsTheDbmOfTheRegisteredCell() throws Exception {
        Activity home = AppFlow.startHome();
        useMobileData();
        // a registered LTE cell at -120 dBm; the modem has no GSM strength to report
        CellSignalStrengthLte lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-120).build();
        signal = new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(), new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(), lte, new CellSignalStrengthNr());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Collections.<CellInfo>singletonList(
                CellInfoLteBuilder.newBuilder().setRegistered(true).setCellSignalStrength(lte).build()));
        home.findViewById(R.id.lin_diag).performClick();
        Robolectric.buildActivity(DiagnosticsFragmentActivity.class, AppFlow.nextStarted()).setup();
        AppFlow.idle(0);

        Diagnostics.get().runTest(50, Diagnostics.CALLER_ID_UI);
        measureUntil(() -> DiagnosticsModel.get().getTestByName("TestMobileNetworkSignal").getResult() != null,
                Collections.<String, DialogAction>emptyMap());

        assertEquals(-120.0, data("TestMobileNetworkSignal"), 0);
        assertEquals(TestResult.Evaluation.PROBLEM, evaluation("TestMobileNetworkSignal"));
    }

    private static int evaluation(String test) {
        return DiagnosticsModel.get().getTestByName(test).getResultEvaluation();
    }

    private static double data(String test) {
        return (Double) DiagnosticsModel.get().getTestByName(test).getResult().data;
    }

    /** The texts of the results screen's list of tests with a problem, one a line. */
    private static String shown(Activity diagnostics) {
        StringBuilder shown = new StringBuilder();
        android.view.ViewGroup rows = diagnostics.findViewById(R.id.list_confirming_tests);
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (TextView text : textViews(rows.getChildAt(i))) {
                if (text.length() > 0) {
                    shown.append(text.getText()).append('\n');
                }
            }
        }
        return shown.toString();
    }

    private static java.util.List<TextView> textViews(android.view.View view) {
        java.util.List<TextView> texts = new java.util.ArrayList<>();
        if (view instanceof TextView) {
            texts.add((TextView) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textViews(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private void connectWifi() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Neighbour", "02:00:00:00:00:02", "[WPA2-PSK-CCMP]", -70, 2412),
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2437)));
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, 0);
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 0);
    }

    private void useMobileData() {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);
        // a GSM cell at -91 dBm
        signal = new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(-91, 0, Integer.MAX_VALUE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
    }

    private void setActiveNetwork(int type, int subType) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType,
                true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(type, network);
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    /**
     * Opens the diagnostics screen from the home tile, taps the network tile and starts the group;
     * answers the questions the tests ask (dialog text to button) until the group has finished.
     */
    private Activity runNetworkGroup(Activity home, Map<String, DialogAction> answers) throws InterruptedException {
        home.findViewById(R.id.lin_diag).performClick();
        Activity diagnostics = Robolectric.buildActivity(DiagnosticsFragmentActivity.class, AppFlow.nextStarted()).setup().get();
        AppFlow.idle(0);
        diagnostics.findViewById(R.id.lin_diag_network).performClick();
        AppFlow.idle(0);
        diagnostics.findViewById(R.id.btn_cont).performClick();
        measureUntil(() -> Diagnostics.get().allTestsFinished, answers);
        AppFlow.idle(0);
        return diagnostics;
    }

    /**
     * Lets the tests run until done, with the modem reporting the signal and the questions answered.
     */
    private void measureUntil(BooleanSupplier done, Map<String, DialogAction> answers) throws InterruptedException {
        // The measurements run on the real clock; the tests' timers on the test clock, moved on
        // four times as fast (the download gauge stops after 10 s of it).
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            assertTrue("network group still running", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            if (signal != null) {
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(signal);
            }
            DialogFragment dialog = DialogUtils.getDialog();
            if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()
                    && answers.containsKey(AppFlow.dialogText())) {
                AppFlow.tapDialogButton(answers.get(AppFlow.dialogText()));
            }
        }
    }
}
