package de.meldalio.android.smartphonehilfe.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the home screen: the security tile and its communication tile run the security test
 * through Diagnostics.runTest; the screen lists the API features the test checked (through
 * APIFeatureChecks, reached by reflection), and a feature's details switch it with their button.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityCheckTest {

    @After
    public void tearDown() {
        DiagnosticsFlow.reset();
    }

    @Test
    public void theCommunicationCheckListsTheFeaturesAndTurnsBluetoothOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity home = AppFlow.startHome();
        home.findViewById(R.id.lin_datasecurity).performClick();
        AppFlow.idle(0);
        home.findViewById(R.id.lin_sec_comm).performClick();
        AppFlow.waitFor("the security list", () -> home.findViewById(R.id.list_api_check_results) != null
                && rows(home).contains(home.getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_BLUETOOTH_TITLE)));

        List<String> rows = rows(home);
        assertTrue(rows.toString(), rows.contains(home.getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_WIFI_TITLE)));
        assertTrue(rows.toString(), rows.contains(home.getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_NFC_TITLE)));

        row(home, home.getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_BLUETOOTH_TITLE)).performClick();
        AppFlow.idle(0);
        Button toggle = home.findViewById(R.id.btn_continue);
        assertEquals(home.getString(R.string.TEST_SECURITY_DETAILS_TURN_OFF), toggle.getText().toString());
        TextView heading = home.findViewById(R.id.feature_details_txt_title);
        assertEquals(firstLine(home.getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_BLUETOOTH_ON)), heading.getText().toString().trim());
        // the glossary term in the text explains itself in a dialog
        TextView text = home.findViewById(R.id.feature_details_txt);
        URLSpan[] terms = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(home.getString(R.string.GLOSSARY_BLUETOOTH_TITLE), terms[0].getURL());
        AppFlow.tapLink(text);
        assertTrue(AppFlow.dialogText(), AppFlow.dialogText().endsWith(home.getString(R.string.GLOSSARY_BLUETOOTH)));
        AppFlow.tapDialogButton(DialogAction.POSITIVE);

        toggle.performClick();
        AppFlow.idle(400);

        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(home.getString(R.string.TEST_SECURITY_DETAILS_TURN_ON), toggle.getText().toString());
        assertEquals(firstLine(home.getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_BLUETOOTH_OFF)), heading.getText().toString().trim());
    }

    private static List<String> rows(Activity home) {
        ViewGroup list = home.findViewById(R.id.list_api_check_results);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.feature_info_list_text);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static View row(Activity home, String title) {
        ViewGroup list = home.findViewById(R.id.list_api_check_results);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.feature_info_list_text);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String firstLine(String text) {
        return text.split("\n")[0];
    }
}
