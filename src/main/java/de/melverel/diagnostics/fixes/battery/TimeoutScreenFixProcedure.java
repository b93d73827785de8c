/*
 * Lets the user pick a screen-off timeout from a resource list and writes the choice to the system
 * settings. run builds one FixOption per entry of screen_timeout_value, binds the options to a
 * list through FixOptionAdapter, shows the current timeout through onRefresh and
 * setTextviewContents, and wires the host activity's optimize and skip buttons. Optimize writes
 * the value of the last selected option and skip reports status 2. runSilent ignores the options
 * and writes a fixed 30-second timeout, checking at most twice for the write-settings permission
 * when it is missing on Android M and later. options and screenTimeoutArray are built together in
 * run and matched by index in the click handler, so their orders must stay aligned.
 */
package de.melverel.diagnostics.fixes.battery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.engine.FixOption;
import de.melverel.diagnostics.engine.FixProcedure;
import de.melverel.diagnostics.engine.Test;
import de.melverel.diagnostics.fixes.FixOptionAdapter;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Offers the user different time-out values for the screen. If accepted the new time-out gets applied
 * to the device.
 */
public class TimeoutScreenFixProcedure extends FixProcedure {

    /**
     * serial version uid
     */
    private static final long serialVersionUID = -2816607924797139309L;

    // Selectable time-out values in ms
    private int[] screenTimeoutArray;

    /**
     * Both values are in milliseconds. msTimeoutOld holds the device value last read by
     * setTextviewContents, and msTimeoutNew holds the value last written by optimize.
     */
    int msTimeoutOld, msTimeoutNew;
    /**
     * Kept as a field so that onRefresh can re-enable it after run has found it.
     */
    View btnOptimize;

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
    @Override
    protected void run(Activity act, ViewGroup root) {
        super.run (act, root);
        LayoutInflater inflater = LayoutInflater.from(act);
        fixView = (ViewGroup) inflater.inflate(R.layout.diag_fix_layout, root, false);
        // The checkbox is hidden below but is still passed to the adapter.
        CheckBox chkSelectAll = (CheckBox) fixView.findViewById(R.id.diag_check_select_all);
        fixView.findViewById(R.id.diag_check_select_all).setVisibility(View.GONE);
        fixView.findViewById(R.id.diag_txt_select_all).setVisibility(View.GONE);
        // Replaced on every run, so selections from an earlier run are discarded.
        options = new ArrayList<FixOption>();

        // Screen time out
        screenTimeoutArray = act.getResources().getIntArray(R.array.screen_timeout_value);
        // Option i corresponds to screenTimeoutArray[i]. The click handler relies on this to turn
        // a selected index back into milliseconds.
        for (int i = 0; i < screenTimeoutArray.length; i++){
            FixOption fixOption = new FixOption();
            // Integer division gives whole seconds in the title: 15000 becomes "15", and 15500
            // would also show "15".
            fixOption.title = Integer.toString(screenTimeoutArray[i]/1000) + " "
                                      + act.getString(R.string.TIME_SECS);
            // First one is preselected
            fixOption.isSelected = (i == 0
                                    ? true
                                    : false);
            options.add(fixOption);
        }

        fixText = Diagnostics.get().ctx.getString(R.string.OPTIMIZE);

        // Set up the GUI using the custom layout
        setUpGUIForCustomLayout (this.fixView);
        // Initialize adapter
        adapter = new FixOptionAdapter(act, getFixOptions(), chkSelectAll, fixView, true);
        // Initialize listing
        ListView lv = (ListView) fixView.findViewById (R.id.diag_fix_list);
        lv.setAdapter(adapter);

        // Find buttons
        btnOptimize = act.findViewById(FixProcedure.btnFixID);
        final View btnSkip = act.findViewById(FixProcedure.btnSkipID);

        // Must follow the adapter setup, because onRefresh calls adapter.onRefresh. It runs before
        // the null check because onRefresh guards btnOptimize itself.
        onRefresh();

        // Check if button exists
        if (btnOptimize == null)
            return;

        btnOptimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission check
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.System.canWrite(Diagnostics.get().ctx)) {
                    // Requests the permission and returns without writing; the user must press
                    // optimize again afterwards.
                    Diagnostics.get().requestPermission(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    return;
                }
                // The last selected option wins, and index 0 is the fallback. Example: if options
                // 0 and 2 are selected, index becomes 2. If none are selected, the first value is
                // written.
                int index = 0;
                for (int i = 0; i < getFixOptions().size(); i++) {
                    if (getFixOptions().get(i).isSelected)
                        index = i;
                }
                msTimeoutNew = screenTimeoutArray[index];
                Settings.System.putInt(Diagnostics.get().ctx.getContentResolver(),
                                       Settings.System.SCREEN_OFF_TIMEOUT,
                                       msTimeoutNew);
                btnOptimize.setEnabled(false);

                // $TIMEOUT is replaced with whole seconds, so a written value of 120000 shows as
                // "120".
                String msg = currentFixActivity.getString(
                                                          R.string.FIX_SCREENTIMEOUT_AFTER_OPTIMIZATION)
                                 .replace("$TIMEOUT", String.valueOf(msTimeoutNew/1000));
                reportResult(1, msg);
            }
        });
        btnSkip.setOnClickListener (new View.OnClickListener() {
            @Override public void onClick (View v) {
                // Skipping writes nothing and reports status 2 with an empty message.
                reportResult(2, "");
            }
        });

        // Set up the view texts
        TextView tmp = (TextView) fixView.findViewById (R.id.diag_fix_layout_title);
        tmp.setText(R.string.TEST_BATTERY_SCREEN_TIME_OUT_TITLE);
        tmp = (TextView) fixView.findViewById (R.id.diag_txt_state_info);
        tmp.setVisibility (View.GONE);
        tmp = (TextView) fixView.findViewById (R.id.diag_txt_fix_subheader);
        tmp.setVisibility (View.VISIBLE);
        // The button is re-enabled every time run rebuilds the view, undoing the disable from an
        // earlier optimize press.
        btnOptimize.setEnabled(true);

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
            Diagnostics.get().requestPermission(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // Wait for permission once
            checkForPermissionAfterTimeout(4000);
            return 2;
        }
        // Always writes 30 * 1000 ms, regardless of the options or any earlier selection.
        Settings.System.putInt(Diagnostics.get().ctx.getContentResolver(),
                               Settings.System.SCREEN_OFF_TIMEOUT,
                               30 * 1000);
        return 4;
    }

    /**
     * Works like the brightness poll: the first check runs after 4000 ms and a retry runs after
     * 8000 ms. On success it writes the fixed 30-second timeout and reruns the test with id 85, if
     * one is registered.
     */
    private void checkForPermissionAfterTimeout(final int timeout) {
        Handler handler = new Handler(Diagnostics.get().ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @SuppressLint("NewApi")
            public void run() {
                if (Settings.System.canWrite(Diagnostics.get().ctx)) {
                    // The same fixed 30-second value as runSilent; a timeout chosen in the list is
                    // not used here.
                    Settings.System.putInt(Diagnostics.get().ctx.getContentResolver(),
                                           Settings.System.SCREEN_OFF_TIMEOUT,
                                           30 * 1000);
                    // Run the screen time-out test again, if present
                    Test t = null;
                    Iterator<Test> tIterator = DiagnosticsModel.get().allTests().iterator();
                    while (tIterator.hasNext()) {
                        Test next = tIterator.next();
                        if (next.getIdaId() == 85) {
                            t = next;
                            break;
                        }
                    }
                    if (t != null)
                        Diagnostics.get().runTest(t.getIdaId(), -1);
                    return;
                }
                // The retry passes 8000, so this bound allows at most two checks.
                if (timeout > 4000)
                    return;
                // Try again
                checkForPermissionAfterTimeout(8000);
            }
        }, timeout);
    }

    /**
     * Rereads options from {@link #getFixOptions()} and applies them to the
     * list view.
     */
    @Override
    protected void onRefresh() {
        // The cast holds because run builds options as an ArrayList; calling this before run would
        // fail on the adapter or the list.
        adapter.onRefresh((ArrayList<FixOption>) getFixOptions(), R.string.FIX_SD_MEMORY_NO_APPS);
        // Rereads the device timeout, so the subheader shows the current value rather than the
        // selected one.
        setTextviewContents ((TextView) fixView.findViewById (R.id.diag_txt_fix_subheader));
        if (btnOptimize != null)
            btnOptimize.setEnabled (true);
        // The base refresh runs last, after the list and subheader have been updated.
        super.onRefresh();
    }

    /**
     * Returns the fix options.
     * 
     * @return The fix options.
     */
    @Override
    protected List<FixOption> getFixOptions() {
        // Returns the live list rather than a copy, so the click handler reads isSelected from the
        // same objects the adapter was given.
        return options;
    }

    /**
     * Reports a fix status and message back to the fix dialog.
     * 
     * @param status
     *            The fix status.
     * @param msg
     *            A test message to be displayed.
     */
    void reportResult(int status, String msg) {
        // fix must be non-null here; there is no guard, unlike the brightness procedure.
        fix.onFixProcedureCompleted(status, msg);
    }

    /**
     * Sets the text view's text to the current display's time-out value.
     */
    protected void setTextviewContents (TextView tv) {
        try {
            msTimeoutOld = android.provider.Settings.System.getInt(Diagnostics.get().ctx
                                                                              .getContentResolver(),
                                                                   Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            // Reports status 0 and carries on with the previous msTimeoutOld, which is 0 if no
            // value has been read yet, so the seconds text would show "0".
            reportResult(0, e.getMessage());
        }
        String msg = "";
        // Choice of message: 30000 falls in the seconds branch and shows "30"; exactly 60000 gives
        // the single-minute text "1"; 120000 gives the minutes text "2". Integer division rounds
        // down, so 1850000 shows "30" minutes, while 1860000 (31 minutes) gives the "never" text.
        if ( msTimeoutOld < 60 * 1000)
            msg = Diagnostics.get().ctx.getString(R.string.SCREEN_TIMEOUT_SECONDS_COMMENT)
                          .replace("$TIMEOUT", Integer.toString(msTimeoutOld/1000));
        else if (msTimeoutOld == 60 * 1000)
            msg = Diagnostics.get().ctx.getString(R.string.SCREEN_TIMEOUT_MINUTE_COMMENT)
                          .replace("$TIMEOUT",
                                   Integer.toString(msTimeoutOld/(60 * 1000)));
        else if (msTimeoutOld/(60 * 1000) > 30)
            msg = Diagnostics.get().ctx.getString(R.string.SCREEN_TIMEOUT_MINUTE_COMMENT_NEVER);
        else
            msg = Diagnostics.get().ctx.getString(R.string.SCREEN_TIMEOUT_MINUTES_COMMENT)
                          .replace("$TIMEOUT",
                                   Integer.toString(msTimeoutOld/(60 * 1000)));
        // Adds the selection prompt below the current-value text.
        msg += "\n\n" + currentFixActivity.getString(R.string.FIX_SELECT_SCREEN_TIMEOUT);
        tv.setText(msg);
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
        // Nothing to do here
    }
}
