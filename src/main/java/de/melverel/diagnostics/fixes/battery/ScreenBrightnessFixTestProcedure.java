/*
 * Switches the device's screen brightness mode to automatic, either through an interactive fix
 * screen or silently. run inflates the shared fix layout, shows the current mode through
 * onRefresh, and wires the host activity's optimize and skip buttons: optimize writes the system
 * setting and skip reports status 2. From Android M on, writing needs the write-settings
 * permission. When it is missing, the interactive path only requests it, while runSilent requests
 * it and then checks for it on the main looper at most twice. getFixOptions reads the live setting
 * on every call, so refreshed text follows the device rather than stored state, and outcomes reach
 * the fix dialog through reportResult.
 */
package de.melverel.diagnostics.fixes.battery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.engine.FixOption;
import de.melverel.diagnostics.engine.FixProcedure;
import de.melverel.diagnostics.engine.Test;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

public class ScreenBrightnessFixTestProcedure extends FixProcedure {

    private static final long serialVersionUID = -6536303067825619066L;

    // transient to avoid serialization
    private transient TextView txtBrightnessMode;

    /**
     * Package-private and 0 unless set elsewhere. It is the fallback that getFixOptions passes to
     * getInt when the setting is absent. Because SCREEN_BRIGHTNESS_MODE_AUTOMATIC is 1, a value of
     * 1 makes a missing setting count as fixed, and it also makes run skip its initial onRefresh.
     */
    int nBrightnessMode;

    /**
     * Each test requires a run() method. This method actually create the user
     * interface and - if required - stores the result from the silent
     * execution.
     * 
     * @param act
     *            Reference to the host activity.
     * @param root
     *            Pointer to the ViewGroup to be displayed in the user
     *            interface.
     * 
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void run(Activity act, ViewGroup root) {
        super.run(act, root);
        LayoutInflater inflater = LayoutInflater.from(act);
        // attachToRoot is false, so the view is not added to root here; setUpGUIForCustomLayout
        // receives it later.
        fixView = (ViewGroup) inflater.inflate(R.layout.diag_fix_layout, root, false);
        // Only one option exists, so the select-all checkbox and its label are hidden.
        fixView.findViewById(R.id.diag_check_select_all).setVisibility (View.GONE);
        fixView.findViewById(R.id.diag_txt_select_all).setVisibility (View.GONE);
        // This must be assigned before the onRefresh call below, because onRefresh writes to
        // txtBrightnessMode and would throw on null.
        txtBrightnessMode = (TextView) fixView.findViewById(R.id.diag_txt_fix_subheader);
        
        // With the default value of 0 this branch runs, so the subheader shows "on" or "off" from
        // the live setting before the buttons are wired.
        if (nBrightnessMode != 1) {
            onRefresh();
        }
        // The buttons are looked up in Diagnostics' current activity, not in act; only the
        // optimize button is checked for null before use.
        final View btnSkip = Diagnostics.get().getCurrentActivity().findViewById(FixProcedure.btnSkipID);
        final View btnOptimize = Diagnostics.get().getCurrentActivity().findViewById(FixProcedure.btnFixID);

        // Check if button exists
        if (btnOptimize == null)
            return;

        btnOptimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission check
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.System.canWrite(Diagnostics.get().ctx)) {
                    // Opens the system permission screen and leaves without writing anything.
                    // Nothing polls on this path, so the user has to press optimize again after
                    // granting.
                    Diagnostics.get().requestPermission(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    return;
                }
                Settings.System.putInt(Diagnostics.get().ctx.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                // Rereads the setting just written, so the subheader switches to the "on" text and
                // the state info to the success text.
                onRefresh();
                // Disabled so a second press cannot report the result twice.
                btnOptimize.setEnabled(false);
                reportResult(1, currentFixActivity.getString(R.string.FIX_SCREEN_BRIGHTNESS_SUCCESS));
            }
        });
        
        btnSkip.setOnClickListener (new View.OnClickListener (){
            @Override public void onClick(View v){
                // Skipping leaves the brightness setting untouched and reports status 2 with the
                // "off" message.
                reportResult(2, currentFixActivity.getString(R.string.FIX_SCREEN_BRIGHTNESS_OFF));
            }
        });

        fixText = Diagnostics.get().ctx.getString(R.string.OPTIMIZE);

        // Set up the GUI using the custom layout
        setUpGUIForCustomLayout(fixView);

        TextView tmp = (TextView) fixView.findViewById(R.id.diag_fix_layout_title);
        tmp.setText(R.string.TEST_BATTERY_SCREEN_TIME_OUT_TITLE);
        // The subheader carries the mode text that onRefresh writes into txtBrightnessMode.
        fixView.findViewById(R.id.diag_txt_fix_subheader).setVisibility(View.VISIBLE);
        tmp = (TextView) fixView.findViewById(R.id.diag_fix_layout_title);
        tmp.setText (currentFixActivity.getString(R.string.TEST_BATTERY_SCREEN_BRIGHTNESS_TITLE));
        tmp = (TextView) fixView.findViewById(R.id.diag_txt_state_info);
        // Because this runs after the initial onRefresh, the description replaces any success text
        // onRefresh placed here until the next refresh.
        tmp.setText (currentFixActivity.getString(R.string.FIX_SCREEN_BRIGHTNESS_DESC2));

        // Button labels are set only when the views are TextViews; btnSkip is cast on the same
        // condition.
        if (btnOptimize instanceof TextView) {
            ((TextView) btnOptimize).setText(R.string.OPTIMIZE);
            ((TextView) btnSkip).setText(R.string.SKIP);
        }
    }

    /**
     * Executes the fix silently.
     * 
     * @return 2 while waiting for the write settings permission, 4 otherwise
     */
    @SuppressWarnings("deprecation")
    public int runSilent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.System.canWrite(Diagnostics.get().ctx)) {
            // Stores this instance in Diagnostics before the user is sent to the permission
            // screen.
            Diagnostics.get().currentFixProcedure = this;
            Diagnostics.get().requestPermission(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // Wait for permission once
            checkForPermissionAfterTimeout(4000);
            // Returns at once while the delayed permission check continues on the main looper.
            return 2;
        }
        Settings.System.putInt(Diagnostics.get().ctx.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // Status 1 goes to the fix dialog, while the caller receives 4.
        reportResult(1, Diagnostics.get().ctx.getString(R.string.FIX_SCREEN_BRIGHTNESS_SUCCESS));
        return 4;
    }

    /**
     * Schedules a permission check after timeout milliseconds. If permission has been granted by
     * then, it writes automatic mode and reruns the test with id 84, if one is registered.
     * Otherwise, a call with 4000 schedules one more check with 8000, and that second check stops
     * because 8000 > 4000. Example: runSilent at t=0 leads to checks at 4 s and 12 s, then nothing
     * further.
     */
    private void checkForPermissionAfterTimeout(final int timeout) {
        // Bound to the main looper, so the Runnable runs on the UI thread whichever thread
        // scheduled it.
        Handler handler = new Handler(Diagnostics.get().ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            // canWrite exists only from API 23; this Runnable is scheduled only from runSilent
            // after its SDK check has passed.
            @SuppressLint("NewApi")
            public void run() {
                // Check permission
                if (Settings.System.canWrite(Diagnostics.get().ctx)) {
                    Settings.System.putInt(Diagnostics.get().ctx.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    // Run the brightness test again, if present
                    Test t = null;
                    // Linear search through all tests, stopping at the first one whose id is 84;
                    // the search finds nothing when no such test exists.
                    Iterator<Test> tIterator = DiagnosticsModel.get().allTests().iterator();
                    while (tIterator.hasNext()) {
                        Test next = tIterator.next();
                        if (next.getIdaId() == 84) {
                            t = next;
                            break;
                        }
                    }
                    if (t != null)
                        Diagnostics.get().runTest(t.getIdaId(), -1);
                    return;
                }
                // The retry call passes 8000, so this bound ends polling after the second check.
                if (timeout > 4000)
                    return;
                // Try again!
                checkForPermissionAfterTimeout(8000);
            }
        }, timeout);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // getFixOptions returns exactly one option here, so isFixed simply mirrors whether the
        // current mode is automatic.
        boolean isFixed = false;
        // Check if any option is currently fixed
        for (FixOption fixOpt : getFixOptions()) {
            if(fixOpt.isFixed)
                isFixed = true;
        }
        if(isFixed) {
            // Requires run to have assigned txtBrightnessMode and fixView; calling onRefresh
            // before run would throw.
            txtBrightnessMode.setText(Diagnostics.get().ctx.getString(R.string.FIX_SCREEN_BRIGHTNESS_ON));
            TextView tmp = (TextView) fixView.findViewById (R.id.diag_txt_state_info);
            tmp.setText(currentFixActivity.getString(R.string.FIX_SCREEN_BRIGHTNESS_SUCCESS));
        }
        else
            txtBrightnessMode.setText(Diagnostics.get().ctx.getString(R.string.FIX_SCREEN_BRIGHTNESS_OFF));

        // Hide system info list
        fixView.findViewById(R.id.diag_scrl_fix).setVisibility (View.GONE);
    }

    /**
     * Returns a single fix option reflecting the brightness mode.
     * 
     * @return The fix options.
     */
    @Override
    protected List<FixOption> getFixOptions() {
        List<FixOption> options = new ArrayList<FixOption>();
        FixOption fixOpt = new FixOption();
        // Returns nBrightnessMode instead of throwing when the setting is absent.
        int mode = Settings.System.getInt(Diagnostics.get().ctx.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, nBrightnessMode);
        // Only automatic mode counts as fixed; any other stored value, including manual, leaves
        // isFixed false.
        fixOpt.isFixed = (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                        ? true
                        : false;
        options.add(fixOpt);
        return options;
    }

    // ///////////////
    // REPORT RESULT
    // ///////////////
    /**
     * Reports a fix status and message back to the fix dialog.
     * 
     * @param status
     *            The fix status.
     * @param msg
     *            A test message to be displayed.
     */
    public void reportResult(int status, String msg) {
        // When no fix dialog is attached, the result is dropped without notice.
        if (fix != null) {
            fix.onFixProcedureCompleted(status, msg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initializeTransientFields() {
    }

    @Override
    protected void initialize(Attributes attrs) throws ConfigurationException {
    }

    @Override
    protected void verify() throws ConfigurationException {
    }

    @Override
    protected void abort() {
        // Nothing here
    }

}
