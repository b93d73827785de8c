package de.meldalio.android.smartphonehilfe.diagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.meldalio.android.smartphonehilfe.tests.network.ui.DonutProgressView;
import de.melverel.diagnostics.engine.TaskWriteTestReport;
import de.melverel.diagnostics.utils.MailAttacher;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * From the home screen: after a group, "write report" writes the HTML report and opens it;
 * the reports tile lists it and opens it with the HTML and the memory donuts; the MailAttacher
 * provider, through which a report is sent, serves it. Also what the report says about a run.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private File dataPartition;

    @Before
    public void setUp() {
        // the device's data partition (Environment.getDataDirectory), which the report measures
        dataPartition = Environment.getDataDirectory();
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", AppFlow.app().getDataDir());
        // a quarter of the RAM free
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = memory.totalMem / 4;
        shadowOf(AppFlow.app().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dataPartition);
        DiagnosticsFlow.reset();
    }

    @Test
    public void theReportIsWrittenListedAndOpenedAndItsProviderServesIt() throws Exception {
        Activity home = AppFlow.startHome();
        DiagnosticsFlow.setBatteryState(80, true, true, 30000, false);
        Activity diagnostics = DiagnosticsFlow.openDiagnostics(home).get();
        DiagnosticsFlow.runGroup(diagnostics, R.id.lin_diag_battery);

        // the report opens once it is written
        diagnostics.findViewById(R.id.btn_writing_report_yes).performClick();
        DiagnosticsFlow.waitFor("the report", () -> diagnostics.findViewById(R.id.txt_report_title) != null);
        File[] reports = home.getFilesDir().listFiles((dir, name) -> name.startsWith(TaskWriteTestReport.REPORT_FILE_PREFIX));
        assertEquals(1, reports.length);
        String battery = home.getString(R.string.TEST_GROUP_BATTERY_TITLE);
        assertTrue(reports[0].getName().endsWith("." + battery + ".html"));
        assertTrue(((TextView) diagnostics.findViewById(R.id.txt_report_title)).getText().toString().startsWith(battery + " Test: "));

        // the reports tile of a new diagnostics screen lists it and opens it
        DiagnosticsFragmentActivity list = DiagnosticsFlow.openDiagnostics(home).get();
        list.findViewById(R.id.lin_diag_reports).performClick();
        AppFlow.idle(0);
        ViewGroup listed = list.findViewById(R.id.list_test_reports);
        assertEquals(1, listed.getChildCount());
        TextView entry = listed.getChildAt(0).findViewById(R.id.txt_menu_item_text);
        assertTrue(entry.getText().toString().startsWith(battery + "\n"));
        listed.getChildAt(0).performClick();
        // the report's part of the page opens after half a second
        AppFlow.idle(1000);
        WebView page = find(list.getWindow().getDecorView(), WebView.class);
        assertEquals("file://" + reports[0].getPath(), shadowOf(page).getLastLoadedUrl());

        // the device part of the page: used memory as donuts
        ExpandableListView parts = list.findViewById(R.id.list_test_report_details);
        parts.performItemClick(parts.getChildAt(0), 0, parts.getItemIdAtPosition(0));
        AppFlow.idle(100);
        DonutProgressView ram = list.findViewById(R.id.pr_status_ram);
        // 75 % used, in the colour of 25-49 % free
        assertEquals(75, (int) ReflectionHelpers.<Integer>getField(ram, "progress"));
        assertEquals(list.getColor(R.color.wtg_orange), ReflectionHelpers.<Paint>getField(ram, "finishedPaint").getColor());

        // the provider the report is sent through serves the app's files to the mail app
        Uri attachment = Uri.parse("content://" + home.getPackageName() + MailAttacher.AUTHORITY + "/" + reports[0].getName());
        // left open: closing a descriptor needs java.io opened to Robolectric on Java 17
        InputStream served = home.getContentResolver().openInputStream(attachment);
        assertArrayEquals(Files.readAllBytes(reports[0].toPath()), served.readAllBytes());

        // back from sending (App.REQ_CODE_REPORT) the report stays open
        list.onActivityResult(App.REQ_CODE_REPORT, Activity.RESULT_OK, null);
        assertFalse(list.isFinishing());
    }

    @Test
    public void theReportTellsEachTestsResultOfTheRun() throws Exception {
        Activity home = AppFlow.startHome();
        // saver off, manual brightness, 10 minutes, Wi-Fi and Bluetooth on
        DiagnosticsFlow.setBatteryState(80, false, false, 600000, true);
        Activity diagnostics = DiagnosticsFlow.openDiagnostics(home).get();
        DiagnosticsFlow.runGroup(diagnostics, R.id.lin_diag_battery);

        de.melverel.diagnostics.engine.Diagnostics.get().writeTestReport();
        DiagnosticsFlow.waitFor("the report", () -> diagnostics.findViewById(R.id.txt_report_title) != null);
        File report = home.getFilesDir().listFiles((dir, name) -> name.endsWith(".html"))[0];
        String html = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);

        assertTrue(html, html.matches("(?s).*<tr class=\"diagnostics_ok\"><td>[^<]*"
                + home.getString(R.string.TEST_BATTERY_CAPACITY_TITLE) + ".*"));
        assertTrue(html, html.matches("(?s).*<tr class=\"diagnostics_warning\"><td>[^<]*"
                + home.getString(R.string.TEST_BATTERY_SCREEN_BRIGHTNESS_TITLE) + ".*"));
        assertTrue(html, html.contains(home.getString(R.string.BATTERY_SCREEN_BRIGHTNESS_OFF)));
    }

    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void sendingTheReportWritesItsPdfAndSharesItThroughTheProvider() throws Exception {
        Activity home = AppFlow.startHome();
        DiagnosticsFlow.setBatteryState(80, true, true, 30000, false);
        // a mail app that takes HTML
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), mail);
        DiagnosticsFragmentActivity diagnostics = DiagnosticsFlow.openDiagnostics(home).get();
        DiagnosticsFlow.runGroup(diagnostics, R.id.lin_diag_battery);
        diagnostics.findViewById(R.id.btn_writing_report_yes).performClick();
        DiagnosticsFlow.waitFor("the report", () -> diagnostics.findViewById(R.id.txt_report_title) != null);
        AppFlow.idle(1000);
        // a device's web view spans the list and is as high as the report it shows; Robolectric's
        // keeps no frame when laid out
        WebView page = find(diagnostics.getWindow().getDecorView(), WebView.class);
        int width = ((View) page.getParent()).getWidth();
        page.setRight(page.getLeft() + width);
        page.setBottom(page.getTop() + 640);

        diagnostics.findViewById(R.id.btn_test_report_send).performClick();
        AppFlow.idle(100);

        File[] pdfs = home.getFilesDir().listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        // one page as wide as the report's list: header, title, device part and report one below the other
        String pdf = new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.US_ASCII);
        assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("/Count 1 ")
                && pdf.contains("/MediaBox [0 0 " + width + " "));
        Intent chooser = shadowOf(diagnostics).getNextStartedActivityForResult().intent;
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", share.getPackage());
        Uri attachment = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(home.getPackageName() + MailAttacher.AUTHORITY, attachment.getAuthority());
        InputStream served = home.getContentResolver().openInputStream(attachment);
        assertArrayEquals(Files.readAllBytes(pdfs[0].toPath()), served.readAllBytes());

        // deleted from the same screen after sending: neither the report nor its PDF stays
        diagnostics.findViewById(R.id.btn_test_report_delete).performClick();
        AppFlow.idle(0);
        AppFlow.tapDialogButton(DialogAction.POSITIVE);
        assertEquals(0, home.getFilesDir().listFiles((dir, name) -> name.startsWith("Report_")).length);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
