package de.meldalio.android.smartphonehilfe.diagnostics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.tests.software.ScanService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/**
 * Steps of the diagnostics screens for the tests of this package: open the diagnostics screen
 * from the home tile, run a test group, read the results list; set the device state the battery
 * group reads.
 */
final class DiagnosticsFlow {

    private static final List<ActivityController<DiagnosticsFragmentActivity>> OPENED = new ArrayList<>();

    private DiagnosticsFlow() {
    }

    /**
     * Undoes what outlives a test in this process: AppFlow.reset() and the engine's singletons,
     * which a new process would start without.
     */
    static void reset() {
        // LocalBroadcastManager outlives the test: an open screen would keep receiving results
        for (ActivityController<DiagnosticsFragmentActivity> screen : OPENED) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        OPENED.clear();
        AppFlow.reset();
        if (Diagnostics.get() != null) {
            Diagnostics.get().abortDiagnostics();
            Diagnostics.get().cleanup();
        }
        DiagnosticsModel.purge();
    }

    /** Opens the diagnostics screen through the home screen's diagnostics tile. */
    static ActivityController<DiagnosticsFragmentActivity> openDiagnostics(Activity home) {
        home.findViewById(R.id.lin_diag).performClick();
        ActivityController<DiagnosticsFragmentActivity> controller =
                Robolectric.buildActivity(DiagnosticsFragmentActivity.class, AppFlow.nextStarted()).setup();
        OPENED.add(controller);
        AppFlow.idle(0);
        return controller;
    }

    /** Taps a group tile, starts the group and waits until its results show. */
    static void runGroup(Activity diagnostics, int tileId) {
        diagnostics.findViewById(tileId).performClick();
        AppFlow.idle(0);
        diagnostics.findViewById(R.id.btn_cont).performClick();
        // the tests take 1.2 s each on their own timers, the apps-permissions test 5 s
        waitFor("the group's results", () -> resultsShown(diagnostics));
    }

    /**
     * Whether the run is over and its results show: a group with fixes to offer lists its tests,
     * one without shows the report buttons.
     */
    static boolean resultsShown(Activity diagnostics) {
        return Diagnostics.get().allTestsFinished
                && (!resultRows(diagnostics).isEmpty() || diagnostics.findViewById(R.id.run_bottom_buttons).isShown());
    }

    /**
     * AppFlow's wait, which also runs the app scan service that the engine starts.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        AppFlow.waitFor(what, () -> {
            runStartedScan();
            return condition.getAsBoolean();
        });
    }

    /**
     * Does what Android does for the app: runs the app scan service that the apps-permissions
     * test starts.
     */
    private static void runStartedScan() {
        Intent started;
        while ((started = shadowOf(AppFlow.app()).getNextStartedService()) != null) {
            if (ScanService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(ScanService.class, started).create().handleIntent();
            }
        }
    }

    /** The titles of the rows of the results list. */
    static List<String> resultRows(Activity diagnostics) {
        ViewGroup rows = diagnostics.findViewById(R.id.list_confirming_tests);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.txt_test_item_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * The battery state the battery group reads: charge level, battery saver, brightness mode,
     * screen timeout, Wi-Fi and Bluetooth; the device has a light sensor.
     */
    static void setBatteryState(int level, boolean saver, boolean autoBrightness, int timeoutMs, boolean radios) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        AppFlow.app().sendStickyBroadcast(battery);
        shadowOf((PowerManager) AppFlow.app().getSystemService(PowerManager.class)).setIsPowerSaveMode(saver);
        Settings.System.putInt(AppFlow.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                autoBrightness ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(AppFlow.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeoutMs);
        AppFlow.app().getSystemService(android.net.wifi.WifiManager.class).setWifiEnabled(radios);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(radios);
        SensorManager sensors = AppFlow.app().getSystemService(SensorManager.class);
        if (sensors.getDefaultSensor(Sensor.TYPE_LIGHT) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        }
    }

    /** Installs com.example.spy, an app asking for six of the configured bad permissions. */
    static void installAppWithBadPermissions() {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.spy";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.requestedPermissions = new String[] {"android.permission.GET_ACCOUNTS", "android.permission.MANAGE_ACCOUNTS",
                "android.permission.WRITE_SETTINGS", "android.permission.WRITE_APN_SETTINGS",
                "android.permission.CALL_PHONE", "android.permission.DISABLE_KEYGUARD"};
        shadowOf(AppFlow.app().getPackageManager()).installPackage(app);
    }
}
