package de.meldalio.android.smartphonehilfe.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.R;
import de.melverel.diagnostics.engine.Diagnostics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * J10 from the home screen: after the battery group a tap on a listed test opens its fix, which
 * runs through FixProcedure.run; Optimize changes the device setting, and the list shows then
 * which fix was done and which were not.
 */
@RunWith(RobolectricTestRunner.class)
public class FixesTest {

    @After
    public void tearDown() {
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
    public void theBatterySaverFixOpensTheBatterySaverSettings() {
        Activity diagnostics = batteryFix(R.string.TEST_BATTERY_ENERGY_SAVING_TITLE);

        diagnostics.findViewById(R.id.btn_continue_fix).performClick();

        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS,
                shadowOf(diagnostics).getNextStartedActivityForResult().intent.getAction());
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
        // an app asking for six of the configured bad permissions
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.spy";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.requestedPermissions = new String[] {"android.permission.GET_ACCOUNTS", "android.permission.MANAGE_ACCOUNTS",
                "android.permission.WRITE_SETTINGS", "android.permission.WRITE_APN_SETTINGS",
                "android.permission.CALL_PHONE", "android.permission.DISABLE_KEYGUARD"};
        shadowOf(home.getPackageManager()).installPackage(app);
        DiagnosticsFlow.runGroup(diagnostics, R.id.lin_diag_software);
        openFix(diagnostics, R.string.TEST_APPS_PERMISSIONS_TITLE);

        // an app with so many bad permissions is preselected
        diagnostics.findViewById(R.id.btn_continue_fix).performClick();

        Intent uninstall = shadowOf(diagnostics).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.spy", uninstall.getDataString());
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

    private static int statusImage(ViewGroup rows, int row) {
        ImageView status = rows.getChildAt(row).findViewById(R.id.img_test_status);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }
}
