package de.meldalio.android.smartphonehilfe.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;

import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.tests.software.AppsPermissionsTestProcedure;
import de.melverel.diagnostics.tests.software.ScanService;
import de.melverel.diagnostics.utils.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * From the home screen: the diagnostics tile, a group's tile and Start run the group's tests
 * one after the other; their results are evaluated through results_evaluation and the results
 * screen lists the tests that have a fix, or the failed ones when a test found a problem. A
 * changed device state changes the verdict.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsGroupTest {

    @After
    public void tearDown() {
        DiagnosticsFlow.reset();
    }

    @Test
    public void theBatteryGroupListsWhatDrainsTheBatteryAndNothingOnceItIsSet() {
        Activity home = AppFlow.startHome();
        // saver off, manual brightness, 10 minutes, Wi-Fi and Bluetooth on
        DiagnosticsFlow.setBatteryState(80, false, false, 600000, true);
        ActivityController<DiagnosticsFragmentActivity> firstRun = DiagnosticsFlow.openDiagnostics(home);
        Activity diagnostics = firstRun.get();
        DiagnosticsFlow.runGroup(diagnostics, R.id.lin_diag_battery);

        assertEquals(Arrays.asList(
                        home.getString(R.string.TEST_BATTERY_ENERGY_SAVING_TITLE),
                        home.getString(R.string.TEST_BATTERY_ACTIVE_CONNECTIONS_TITLE),
                        home.getString(R.string.TEST_BATTERY_SCREEN_BRIGHTNESS_TITLE),
                        home.getString(R.string.TEST_BATTERY_SCREEN_TIME_OUT_TITLE)),
                DiagnosticsFlow.resultRows(diagnostics));

        firstRun.pause().stop().destroy();
        DiagnosticsFlow.setBatteryState(80, true, true, 30000, false);
        diagnostics = DiagnosticsFlow.openDiagnostics(home).get();
        DiagnosticsFlow.runGroup(diagnostics, R.id.lin_diag_battery);

        assertTrue(DiagnosticsFlow.resultRows(diagnostics).isEmpty());
        assertEquals(View.VISIBLE, diagnostics.findViewById(R.id.imgalltestsok).getVisibility());
    }

    @Test
    public void theSoftwareGroupFindsLowMemoryAndAnAppWithDangerousPermissions() {
        Activity home = AppFlow.startHome();
        Activity diagnostics = DiagnosticsFlow.openDiagnostics(home).get();
        // 5 % of the RAM free
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = memory.totalMem / 20;
        shadowOf(diagnostics.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        DiagnosticsFlow.installAppWithBadPermissions();

        DiagnosticsFlow.runGroup(diagnostics, R.id.lin_diag_software);

        // a problem lists the failed tests only; the warning's fix is offered with the RAM's
        assertEquals(Arrays.asList(home.getString(R.string.TEST_RAM_LOAD_TITLE)), DiagnosticsFlow.resultRows(diagnostics));
        assertEquals(home.getString(R.string.DIAGNOSTICS_FAILED_TESTS),
                ((TextView) diagnostics.findViewById(R.id.txt_fixes_desc)).getText().toString());
        List<String> withFixes = new ArrayList<>();
        for (de.melverel.diagnostics.engine.Test test : Diagnostics.get().getTestsWithSolutions()) {
            withFixes.add(test.getName());
        }
        assertEquals(Arrays.asList("TestRAMLoad", "TestAppsPermissions"), withFixes);
    }

    @Test
    public void theAppWhitelistOnSharedStorageIsReadOnlyWhenItHoldsTheAppsOwnEntries() throws Exception {
        AppFlow.startHome();
        AppsPermissionsTestProcedure.DangerousAppData spy = new AppsPermissionsTestProcedure.DangerousAppData();
        spy.sPackageName = "com.example.spy";
        IOUtils.writeSerializableObjectToFile(spy, ScanService.localWhiteListFileName);
        assertEquals(Arrays.asList(spy), IOUtils.loadSerializableObjectFromFile(ScanService.localWhiteListFileName));

        // another app wrote objects of other classes under that name
        File file = new File(Environment.getExternalStorageDirectory(), ScanService.localWhiteListFileName);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new ArrayList<Object>(Arrays.asList(spy, new Date())));
        }
        assertNull(IOUtils.loadSerializableObjectFromFile(ScanService.localWhiteListFileName));
    }
}
