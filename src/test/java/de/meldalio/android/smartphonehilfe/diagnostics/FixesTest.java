package de.meldalio.android.smartphonehilfe.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.thc.ThcTestSupport;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.fixes.network.APNFixProcedure;
import de.melverel.diagnostics.tests.network.CheckHttpRequestForAPNAsyncTask;
import de.melvono.telekom.speedtest.server.SpeedTestServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * From the home screen: after the battery group a tap on a listed test opens its fix, which
 * runs through FixProcedure.run; Optimize changes the device setting, and the list shows then
 * which fix was done and which were not. The other fixes of the battery, software and network
 * groups change the device state or start the system screen in which the user changes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FixesTest {

    @After
    public void tearDown() {
        CheckHttpRequestForAPNAsyncTask.sCheckUrl = "http://www.google.com";
        DiagnosticsFlow.reset();
    }

    @Test
    public void theBrightnessFixTurnsOnAutomaticBrightnessAndTheSummaryShowsIt() throws Exception {
        Activity home = AppFlow.startHome();
        DiagnosticsFlow.setBatteryState(80, false, false, 600000, true);
        // the user allowed the app to change system settings
        shadowOf(AppFlow.app()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        Activity diagnostics = DiagnosticsFlow.openDiagnostics(home).get();
        DiagnosticsFlow.runGroup(diagnostics, R.id.lin_diag_battery);

        // the third listed test: screen brightness
        ViewGroup rows = diagnostics.findViewById(R.id.list_confirming_tests);
        rows.getChildAt(2).performClick();
        AppFlow.idle(0);
        // the fix offered for the tapped test runs for that test
        assertSame(Diagnostics.get().getTestsWithSolutions().get(2), Diagnostics.get().solutions.get(2).triggeringTest);
        TextView title = diagnostics.findViewById(R.id.diag_fix_layout_title);
        assertEquals(home.getString(R.string.TEST_BATTERY_SCREEN_BRIGHTNESS_TITLE), title.getText().toString());

        diagnostics.findViewById(R.id.btn_continue_fix).performClick();
        AppFlow.idle(0);

        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(home.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        rows = diagnostics.findViewById(R.id.list_confirming_tests);
        assertEquals(4, rows.getChildCount());
        assertEquals(R.drawable.status_ok, statusImage(rows, 2));
        assertEquals(home.getString(R.string.DIAGNOSTICS_WAS_OPTIMIZED_BATTERY),
                ((TextView) diagnostics.findViewById(R.id.txt_fixes_desc)).getText().toString());
    }

    @Test
    public void theBatterySaverFixOpensTheBatterySaverSettingsAndReportsTheSaverOn() {
        Activity diagnostics = batteryFix(R.string.TEST_BATTERY_ENERGY_SAVING_TITLE);

        diagnostics.findViewById(R.id.btn_continue_fix).performClick();

        ShadowActivity.IntentForResult settings = shadowOf(diagnostics).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, settings.intent.getAction());
        // the user switches the saver on there and comes back
        shadowOf(diagnostics.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        shadowOf(diagnostics).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AppFlow.idle(0);
        assertEquals(R.drawable.status_ok, statusImage(diagnostics, R.string.TEST_BATTERY_ENERGY_SAVING_TITLE));
    }

    @Test
    public void theScreenTimeoutFixWritesTheChosenTimeout() {
        shadowOf(AppFlow.app()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        Activity diagnostics = batteryFix(R.string.TEST_BATTERY_SCREEN_TIME_OUT_TITLE);

        // the first choice is preselected
        diagnostics.findViewById(R.id.btn_continue_fix).performClick();
        AppFlow.idle(0);

        assertEquals(diagnostics.getResources().getIntArray(R.array.screen_timeout_value)[0],
                Settings.System.getInt(diagnostics.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertEquals(R.drawable.status_ok, statusImage(diagnostics.findViewById(R.id.list_confirming_tests), 3));
    }

    @Test
    public void theConnectionsFixSwitchesOffBluetoothAndOpensTheWifiPanel() {
        shadowOf(AppFlow.app().getSystemService(LocationManager.class)).setLocationEnabled(false);
        Activity diagnostics = batteryFix(R.string.TEST_BATTERY_ACTIVE_CONNECTIONS_TITLE);

        ((CheckBox) diagnostics.findViewById(R.id.diag_check_select_all)).setChecked(true);
        diagnostics.findViewById(R.id.btn_continue_fix).performClick();
        DiagnosticsFlow.waitFor("Bluetooth off", () -> !BluetoothAdapter.getDefaultAdapter().isEnabled());

        // from Android 10 on the user switches Wi-Fi off in the system's panel
        DiagnosticsFlow.waitFor("the Wi-Fi panel", () -> {
            ShadowActivity.IntentForResult started = shadowOf(diagnostics).peekNextStartedActivityForResult();
            return started != null && Settings.Panel.ACTION_WIFI.equals(started.intent.getAction());
        });
    }

    @Test
    public void theAppsPermissionsFixUninstallsTheDangerousApp() {
        Activity home = AppFlow.startHome();
        Activity diagnostics = DiagnosticsFlow.openDiagnostics(home).get();
        DiagnosticsFlow.installAppWithBadPermissions();
        DiagnosticsFlow.runGroup(diagnostics, R.id.lin_diag_software);
        openFix(diagnostics, R.string.TEST_APPS_PERMISSIONS_TITLE);

        // an app with so many bad permissions is preselected
        diagnostics.findViewById(R.id.btn_continue_fix).performClick();

        Intent uninstall = shadowOf(diagnostics).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.spy", uninstall.getDataString());
    }

    @Test
    public void theWifiFixOffersTheWifiPanelAfterTheNetworkGroupFoundWifiOff() throws Exception {
        Activity home = AppFlow.startHome();
        WifiManager wifi = AppFlow.app().getSystemService(WifiManager.class);
        Activity diagnostics = networkResults(home, true);
        // Wi-Fi off is a warning with its fix; the Wi-Fi measurements wait for a Wi-Fi address
        assertEquals(TestResult.Evaluation.WARNING,
                DiagnosticsModel.get().getTestByName("TestWifiEnabled").getResultEvaluation());
        assertEquals(TestResult.Evaluation.RESULT_IMPOSSIBLE,
                DiagnosticsModel.get().getTestByName("TestWifiPacketLoss").getResultEvaluation());
        // the Wi-Fi test opened the panel too
        while (shadowOf(diagnostics).getNextStartedActivityForResult() != null) {
        }
        openFix(diagnostics, R.string.TEST_WIFI_SWITCH_TITLE);

        diagnostics.findViewById(R.id.btn_continue_fix).performClick();
        AppFlow.idle(0);
        assertEquals(home.getString(R.string.DLG_WIFI_FIX_MESSAGE), AppFlow.dialogText());
        AppFlow.tapDialogButton(DialogAction.POSITIVE);
        // from Android 10 on the user switches Wi-Fi on in the system's panel
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(diagnostics).getNextStartedActivityForResult().intent.getAction());
        wifi.setWifiEnabled(true);
        AppFlow.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        AppFlow.idle(0);

        assertEquals(R.drawable.status_ok, statusImage(diagnostics, R.string.TEST_WIFI_SWITCH_TITLE));
    }

    @Test
    public void theAirplaneModeFixOpensTheAirplaneModeSettings() throws Exception {
        Activity home = AppFlow.startHome();
        Settings.Global.putInt(home.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Activity diagnostics = networkResults(home, false);
        assertEquals(TestResult.Evaluation.WARNING,
                DiagnosticsModel.get().getTestByName("TestAirplaneMode").getResultEvaluation());
        while (shadowOf(diagnostics).getNextStartedActivityForResult() != null) {
        }
        openFix(diagnostics, R.string.TEST_AIRPLANE_MODE_TITLE);

        diagnostics.findViewById(R.id.btn_continue_fix).performClick();
        AppFlow.idle(0);
        AppFlow.tapDialogButton(DialogAction.POSITIVE);
        // the user switches airplane mode off in the settings and comes back
        ShadowActivity.IntentForResult settings = shadowOf(diagnostics).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, settings.intent.getAction());
        Settings.Global.putInt(home.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        shadowOf(diagnostics).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AppFlow.idle(0);

        assertEquals(R.drawable.status_ok, statusImage(diagnostics, R.string.TEST_AIRPLANE_MODE_TITLE));
    }

    @Test
    public void theApnFixSetsNoApnOfAnotherNetworkAndReportsNoSuccess() throws Exception {
        // the user skips the wait for a connection and answers the APN question with Yes; the APN
        // check's HTTP request fails as well
        Activity diagnostics = networkResultsWithoutConnection(AppFlow.startHome(), false);
        assertEquals(TestResult.Evaluation.WARNING, DiagnosticsModel.get().getTestByName("TestAPNCheck").getResultEvaluation());

        // the fix runs as its row opens it (its task at once here); the configured APN is for
        // 262/01, not for this SIM's network: nothing is set, and no success is reported
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        openFix(diagnostics, R.string.TEST_APN_CHECK_TITLE);
        assertTrue(Diagnostics.get().currentFixProcedure instanceof APNFixProcedure);
        // a reported result would change the test's result 1.2 s later
        Thread.sleep(2000);
        AppFlow.idle(0);
        assertEquals(TestResult.Evaluation.WARNING, DiagnosticsModel.get().getTestByName("TestAPNCheck").getResultEvaluation());
    }

    @Test
    public void anApnCheckWhoseHttpRequestGetsItsPageFindsTheApnRight() throws Exception {
        networkResultsWithoutConnection(AppFlow.startHome(), true);
        assertEquals(TestResult.Evaluation.OK, DiagnosticsModel.get().getTestByName("TestAPNCheck").getResultEvaluation());
    }

    /**
     * Runs the network group as networkResults does, with mobile data on but without a connection;
     * the APN check's HTTP request goes to the local server, which has its page or not.
     */
    private static Activity networkResultsWithoutConnection(Activity home, boolean pageFound) throws Exception {
        TelephonyManager telephony = AppFlow.app().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        shadowOf(telephony).setDataEnabled(true);
        shadowOf(AppFlow.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        try (SpeedTestServer server = new SpeedTestServer(0).start()) {
            CheckHttpRequestForAPNAsyncTask.sCheckUrl = pageFound ? server.getPageUrl("apn")
                    : "http://127.0.0.1:" + server.getPort() + "/nothing";
            return networkResults(home, false);
        }
    }

    /**
     * Runs the network group with a SIM in service and Wi-Fi off, answering the Wi-Fi test's
     * question with Continue (the user then leaves the Wi-Fi panel with Wi-Fi off) or Skip and
     * the other questions (mobile data, downloads over it) with Skip/No, and skips the wait for a
     * mobile data connection; waits for the results (the listed problems or, with none, the
     * report buttons).
     */
    private static Activity networkResults(Activity home, boolean switchWifiOn) throws InterruptedException {
        // a SIM in service, Wi-Fi off
        ThcTestSupport.prepareDevice(AppFlow.app(), Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = AppFlow.app().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSubscriberId("262011234567890");
        shadowOf(telephony).setNetworkOperatorName("Telekom.de");
        ServiceState service = new ServiceState();
        service.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(telephony).setServiceState(service);
        AppFlow.app().getSystemService(WifiManager.class).setWifiEnabled(false);
        shadowOf(AppFlow.app().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.DISCONNECTED));
        Activity diagnostics = DiagnosticsFlow.openDiagnostics(home).get();

        diagnostics.findViewById(R.id.lin_diag_network).performClick();
        AppFlow.idle(0);
        diagnostics.findViewById(R.id.btn_cont).performClick();
        for (int i = 0; i < 3000 && !DiagnosticsFlow.resultsShown(diagnostics); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
            DialogFragment dialog = DialogUtils.getDialog();
            if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                String text = AppFlow.dialogText();
                AppFlow.tapDialogButton(switchWifiOn && text.equals(home.getString(R.string.TEST_WIFI_TURN_ON_Q_TITLE))
                        || text.equals(home.getString(R.string.MOBILE_DATA_CONNECTION_ESTABLISHING_MESSAGE))
                        ? DialogAction.POSITIVE : DialogAction.NEGATIVE);
            }
        }
        DiagnosticsFlow.waitFor("the network results", () -> DiagnosticsFlow.resultsShown(diagnostics));
        return diagnostics;
    }

    /** Runs the battery group with everything draining the battery and opens the fix of a listed test. */
    private static Activity batteryFix(int title) {
        Activity home = AppFlow.startHome();
        DiagnosticsFlow.setBatteryState(80, false, false, 600000, true);
        Activity diagnostics = DiagnosticsFlow.openDiagnostics(home).get();
        DiagnosticsFlow.runGroup(diagnostics, R.id.lin_diag_battery);
        openFix(diagnostics, title);
        return diagnostics;
    }

    /** Taps the row of the results list with the given title, which opens its fix. */
    private static void openFix(Activity diagnostics, int title) {
        int row = DiagnosticsFlow.resultRows(diagnostics).indexOf(diagnostics.getString(title));
        ViewGroup rows = diagnostics.findViewById(R.id.list_confirming_tests);
        rows.getChildAt(row).performClick();
        AppFlow.idle(0);
    }

    /** The status image of the results list's row with the given title. */
    private static int statusImage(Activity diagnostics, int title) {
        int row = DiagnosticsFlow.resultRows(diagnostics).indexOf(diagnostics.getString(title));
        return statusImage(diagnostics.findViewById(R.id.list_confirming_tests), row);
    }

    private static int statusImage(ViewGroup rows, int row) {
        ImageView status = rows.getChildAt(row).findViewById(R.id.img_test_status);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }
}
