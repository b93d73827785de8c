package de.meldalio.android.smartphonehilfe.tests.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.melverel.diagnostics.databases.DatabaseHelper;
import de.melverel.diagnostics.databases.DatabaseVariables;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.services.BatteryBackgroundTestInterruptonService;
import de.melverel.diagnostics.services.BatteryChargerTestService;
import de.melverel.diagnostics.services.DeviceIdleReceiverService;
import de.melverel.diagnostics.services.PeriodicMonitoringService;
import de.melverel.diagnostics.services.ScreenReceiverService;
import de.melverel.diagnostics.tests.battery.monitors.MonitoringStatus;
import de.melverel.diagnostics.tests.battery.monitors.datas.BatteryCycleSingleton;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The battery background test, once the user agrees, starts the periodic monitoring, screen
 * state and device idle services; they and the power and battery-level receivers write the
 * monitoring databases and post notifications.
 */
@RunWith(RobolectricTestRunner.class)
// the charger service times the charge with System.currentTimeMillis(); instrumented, it reads the test clock
@Config(instrumentedPackages = "de.melverel.diagnostics.services")
public class BatteryMonitoringTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        MonitoringStatus.PERIODIC_MONITORING = 0;
        MonitoringStatus.CYCLE_MONITORING = 0;
        BatteryCycleSingleton.getInstance().setBatteryCycleData(0, 0);
        AppFlow.reset();
    }

    private void battery(int level, int plugged) {
        Intent status = new Intent(Intent.ACTION_BATTERY_CHANGED);
        status.putExtra(BatteryManager.EXTRA_LEVEL, level);
        status.putExtra(BatteryManager.EXTRA_SCALE, 100);
        status.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        status.putExtra(BatteryManager.EXTRA_STATUS, plugged == 0
                ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING);
        app.sendStickyBroadcast(status);
    }

    private List<String[]> rows(String database, String table, String[] columns) {
        DatabaseHelper helper = new DatabaseHelper(app, database, table, columns);
        List<String[]> rows = new ArrayList<>();
        try (Cursor cursor = helper.getAllData()) {
            while (cursor.moveToNext()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
        }
        helper.close();
        return rows;
    }

    private List<String[]> monitoringRows() {
        return rows("periodic_monitoring.db", "periodic_monitoring_table", DatabaseVariables.PERIODIC_MONITORING_COLUMNS);
    }

    /**
     * Opens the battery tile of the diagnostics screen. No screen starts the battery group's
     * interactive tests (133, 159; order -1); they run in the screen's hardware test area, set up
     * as the running screen does it for the hardware group.
     */
    private static DiagnosticsFragmentActivity openBatteryScreen() {
        AppFlow.startHome().findViewById(R.id.lin_diag).performClick();
        DiagnosticsFragmentActivity diagnostics =
                Robolectric.buildActivity(DiagnosticsFragmentActivity.class, AppFlow.nextStarted()).setup().get();
        AppFlow.idle(0);
        diagnostics.findViewById(R.id.lin_diag_battery).performClick();
        AppFlow.idle(0);
        Diagnostics.get().initHardwareTestsGUI(R.id.diaghardwaretestscommongui, R.id.diaghardwaretestscontainer, R.id.content_frame,
                R.id.btn_continue, R.id.test_repeat, R.id.btn_skip, R.id.reltopicon, R.id.txt_test_counter, R.id.reltoptitle, R.id.reltoptitle);
        return diagnostics;
    }

    private static <T extends Service> T startService(Class<T> type) {
        return Robolectric.buildService(type, new Intent(RuntimeEnvironment.getApplication(), type)).create().startCommand(0, 1).get();
    }

    @Test
    public void theBackgroundTestStartsTheMonitorsThatRecordTheBattery() {
        battery(80, 0);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        DiagnosticsFragmentActivity diagnostics = openBatteryScreen();

        Diagnostics.get().runTest(133, Diagnostics.CALLER_ID_UI);
        AppFlow.idle(0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok_btn).performClick();
        AppFlow.idle(0);

        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(PeriodicMonitoringService.class.getName()));
        assertTrue(started.contains(ScreenReceiverService.class.getName()));
        assertTrue(started.contains(DeviceIdleReceiverService.class.getName()));

        // the periodic service samples once, shows its notification and asks to run again in 10 s
        startService(PeriodicMonitoringService.class);
        List<String[]> rows = monitoringRows();
        assertEquals(1, rows.size());
        assertEquals("80", rows.get(0)[9]);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // the screen state service writes a row when the screen goes off
        startService(ScreenReceiverService.class);
        startService(DeviceIdleReceiverService.class);
        battery(75, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppFlow.idle(0);
        rows = monitoringRows();
        assertEquals(2, rows.size());
        assertEquals("75", rows.get(1)[9]);

        // charging from 40 % to 85 % is recorded as the gain of one charging cycle
        battery(40, BatteryManager.BATTERY_PLUGGED_AC);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        AppFlow.idle(0);
        battery(85, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        AppFlow.idle(0);
        List<String[]> cycles = rows("clock_cycle.db", "clock_cycle_table", DatabaseVariables.CLOCK_CYCLE_COLUMNS);
        assertEquals(1, cycles.size());
        assertEquals(0.45f, Float.parseFloat(cycles.get(0)[2]), 0.001f);

        // a low battery stops the monitoring
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        AppFlow.idle(0);
        assertEquals(BatteryBackgroundTestInterruptonService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Runs the charger test (159) with the charger plugged in at 40 %; the level rises to 41 %
     * after secondsToRise seconds. Returns the finished test.
     */
    private de.melverel.diagnostics.engine.Test measureCharging(int secondsToRise) {
        battery(40, BatteryManager.BATTERY_PLUGGED_AC);
        BatteryChargerTestService service = Robolectric.buildService(BatteryChargerTestService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BatteryChargerTestService.class),
                service.onBind(new Intent(app, BatteryChargerTestService.class)));
        DiagnosticsFragmentActivity diagnostics = openBatteryScreen();

        Diagnostics.get().runTest(159, Diagnostics.CALLER_ID_UI);
        AppFlow.idle(0);
        diagnostics.findViewById(R.id.btn_continue_charger).performClick();
        AppFlow.idle(secondsToRise * 1000L);
        battery(41, BatteryManager.BATTERY_PLUGGED_AC);
        AppFlow.idle(0);

        for (de.melverel.diagnostics.engine.Test test : DiagnosticsModel.get().allTests()) {
            if (test.getIdaId() == 159) {
                return test;
            }
        }
        throw new AssertionError("no charger test");
    }

    @Test
    public void theChargerTestMeasuresHowFastTheLevelRises() {
        de.melverel.diagnostics.engine.Test charger = measureCharging(60);

        assertEquals(TestResult.Evaluation.OK, charger.getResultEvaluation());
        assertTrue(charger.getResult().comment, charger.getResult().comment.contains(app.getString(R.string.BATTERY_CHARGERING_STATUS_FAST)));
        // the result also goes out as a notification
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void aLevelThatRisesOnlyAfterFourMinutesIsASlowCharger() {
        de.melverel.diagnostics.engine.Test charger = measureCharging(250);

        assertEquals(TestResult.Evaluation.PROBLEM, charger.getResultEvaluation());
        assertTrue(charger.getResult().comment.contains(app.getString(R.string.BATTERY_CHARGERING_STATUS_SLOW)));

        // going on from the shown result keeps it
        Diagnostics.get().getCurrentActivity().findViewById(R.id.btn_hw_continue).performClick();
        AppFlow.idle(0);
        assertEquals(TestResult.Evaluation.PROBLEM, charger.getResultEvaluation());
    }
}
