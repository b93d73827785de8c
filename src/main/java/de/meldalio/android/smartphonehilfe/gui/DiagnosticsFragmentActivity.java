/*
 * Runs the diagnostics screens: it hosts the test fragments, drives the hardware-test views and
 * shows the engine's dialogs. The Diagnostics singleton sends three kinds of broadcast to
 * diagReceiver: "result_test", "diag_message" and "fix_options". The receiver is subscribed in
 * onResume and unsubscribed in onPause, and it acts only on results and messages tagged with
 * caller ID -2. Results go to onTestCompleted. There each finished test either waits behind a
 * status view for the user (hardware group, IdaId 5) or goes straight to completeTestAndRunNext,
 * and the last test leads to setUpForAllTestsDone. Messages go to onMessageToListener, which turns
 * each DiagMessageType into a dialog, a popup or a change to the shared hardware-test views.
 * Solution events are passed on to DiagnosticsCallbacks or to the engine's fix queue.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.fragments.TestGroupsFragment;
import de.meldalio.android.smartphonehilfe.fragments.TestResultsDetailsFragment;
import de.meldalio.android.smartphonehilfe.fragments.TestsRunningFragment;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.melverel.diagnostics.engine.DeviceStateSnapshot;
import de.melverel.diagnostics.engine.DiagMessage;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsCallbacks;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.engine.Solution;
import de.melverel.diagnostics.engine.Test;
import de.melverel.diagnostics.tests.hardware.CameraImageTestProcedure;
import de.melverel.diagnostics.utils.os.OSUtils;

public class DiagnosticsFragmentActivity extends WTGActivity implements Solution.ProgressListener {

    /**
     * Request code for the Wi-Fi settings screen. onActivityResult restarts this activity for it
     * instead of forwarding the result to the engine. Not App.REQ_CODE_REPORT (243), with which a
     * report is shared.
     */
    public static final int REQ_OPEN_WIFI_SETTINGS = 244;

    /**
     * Taken from getSupportFragmentManager in onCreate. It is used for the test-report details
     * transaction and for the back-stack count that onBackPressed branches on.
     */
    public FragmentManager fragmentManager = null;

    /**
     * Reset to null in onCreate. Every use casts it to TestsRunningFragment, and a null value
     * skips resetFixesView in initFixesView and in the skip path of the abort dialog.
     */
    public Fragment testsRunningFragment = null;

    /**
     * When set, onSolutionCompleted switches to it on phone layouts (no tablet_content_frame).
     * When null, it falls back to testsRunningFragment.
     */
    public Fragment testsGroupsFragment = null;

    public boolean resetFragmentView = false;

    /**
     * Created in onCreate with this activity, so onSolutionProgress and onSolutionSkipped can only
     * delegate after onCreate has run.
     */
    private DiagnosticsCallbacks diagCallback;

    /**
     * Receives engine broadcasts only between onResume and onPause, because it is subscribed and
     * unsubscribed there.
     */
    protected BroadcastReceiver diagReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() is compared with equals below, so a missing intent or action must be
            // dropped first.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals("result_test")) {

                // After a test that ran on its own, the device state recorded before it is
                // restored using the engine's stored context, which onResume points at this
                // activity.
                if (Diagnostics.get().runSingleTest) {
                    // restore the device state saved before the single test ran
                    DeviceStateSnapshot.restoreToSnapshot(Diagnostics.get().ctx);
                }

                // A missing extra yields -1, so it is ignored. -2L is the caller ID this activity
                // passes to startTests and completeTestAndRunNext, so only results of its own runs
                // reach onTestCompleted.
                long callerID = intent.getLongExtra(
                        "extra_caller_id", -1);
                if (-2L == callerID) {
                    Test t = (Test) intent
                            .getSerializableExtra("extra_test_result");
                    onTestCompleted(t);
                }

            } else if (intent.getAction().equals(
                    "diag_message")) {
                DiagMessage message = (DiagMessage) intent
                        .getSerializableExtra("extra_diag_message");
                // A message without a test has no caller ID, so it is mapped to -2L and always
                // handled here. A message with a test is handled only when that test's callerID is
                // -2L.
                long callerID = message.getTest() == null ? -2L : message
                        .getTest().callerID;
                if (-2L == callerID) {
                    onMessageToListener(message.getTest(),
                            message.getMessageID(),
                            message.getType(), message.getTitle(),
                            message.getMsg(),
                            message.getYesText(),
                            message.getNoText(),
                            message.getImgResID());
                }
            } else if (intent.getAction().equals(
                    "fix_options")) {
                // Carries the label for the fix-continue button. It is passed through unchanged to
                // updateFixGUI.
                String fixlabel = intent
                        .getStringExtra("extra_fix_text");
                updateFixGUI(fixlabel);
            }
        }
    };

    /**
     * Set when a PROGRESSBAR message opens the progress popup. onResume dismisses that popup and
     * clears the flag, so it does not survive a pause.
     */
    boolean progressBarShown = false;

    // HW test fields
    int idx = 1;

    // Camera preview fields
    boolean hwImgLayoutDidChange = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Called before super.onCreate so the fade animation is applied to the transition into
        // this activity.
        overridePendingTransition(R.anim.fade, R.anim.fade);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.step_selecting_tests);

        fragmentManager = getSupportFragmentManager();

        testsRunningFragment = null;

        // initialize diagnostics model if necessary
        if (Diagnostics.get() == null) {
            // The instance is not kept here. Every later call reaches the engine only through
            // Diagnostics.get() and does not check it for null.
            new Diagnostics(this);
        }

        // delegate onCreate to the diagnostics callbacks
        diagCallback = new DiagnosticsCallbacks(this);
        // The callbacks object gets the saved state first, then the fragment setup below runs.
        diagCallback.onCreate(savedInstanceState);

        // The groups fragment is added only on a fresh start. After recreation the fragment
        // manager restores its own fragments, and adding another would duplicate the screen.
        if (savedInstanceState == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            final TestGroupsFragment testGroupsFragment = new TestGroupsFragment();
            ft.replace(R.id.content_frame, testGroupsFragment);
            ft.commit();
        }

        // send event to tealium
        App.get().track(getString(R.string.TEALIUM_TRACK_DIAG_SCREEN), true);

        // The action bar gets the app name. false is passed as the first argument.
        setUpActionBar(false, getString(R.string.app_name));

        // open the report list directly if the intent asks for it
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getBooleanExtra("test_report", false)) {
            // With test_report true in the launching intent, the report list is opened on top of
            // the groups fragment that was just added.
            GUIUtils.startReportListFragment(this);
        }
    }

    /**
     * Set up the UI for "Tests result" screen // Hardware tests
     */
    private void setUpForAllTestsDone() {

        // Hardware tests
        idx = 1;


        // Does nothing until the engine reports all tests done. Group IdaId 5 is handled as the
        // hardware group, and every other group is treated as an optimisation run.
        if (Diagnostics.get().allTestsDone()) {
            if (Diagnostics.get().getCurrentTestGroup() != null &&
                    Diagnostics.get().getCurrentTestGroup().getIdaId() == 5) {
                // Hardware tests are done

                // hide top description paragraph
                this.findViewById(R.id.reltopdesctests).setVisibility(View.GONE);

                // There are three outcomes. Any failure shows the not-ok face plus a shop link.
                // Otherwise, skipped tests at or above the list size show the neutral face.
                // Anything else shows the ok face. For example, with 4 tests and no failures, 4
                // skipped gives neutral and 1 skipped gives ok.
                if (DiagnosticsModel.get().getNumTestsWithFailures() > 0) {
                    // set final result to sad face
                    TextView txt = this.findViewById(R.id.txt_find_last_results);
                    txt.setVisibility(View.VISIBLE);
                    txt.setText(R.string.DIAGNOSTICS_FIND_SHOPS);
                    // The whole DIAGNOSTICS_FIND_SHOPS text becomes a link whose click is handled
                    // by TestsRunningFragment.ClickableSpan with argument 0.
                    GUIUtils.setUpLink(
                            getString(R.string.DIAGNOSTICS_FIND_SHOPS),
                            new TestsRunningFragment.ClickableSpan(
                                    0,
                                    this), this, txt);
                    ((TextView) this.findViewById(R.id.reltoptitletests))
                            .setText(R.string.HW_TESTS_RESULT_PROBLEM);
                    ((ImageView) this.findViewById(R.id.reltopicontests))
                            .setImageResource(R.drawable.final_result_notok);
                } else {
                    if (DiagnosticsModel.get().getNumSkippedTests() >= Diagnostics
                            .get().getTestListSize()) {
                        // set final result to meh face
                        ((TextView) this.findViewById(R.id.reltoptitletests))
                                .setText(R.string.RESULT_ALL_OPTIMISATIONS_SKIPPED);
                        ((ImageView) this.findViewById(R.id.reltopicontests))
                                .setImageResource(R.drawable.final_result_neutral);
                    } else {
                        // set final result to happy face
                        ((TextView) this.findViewById(R.id.reltoptitletests))
                                .setText(R.string.HW_TESTS_RESULT_OK);
                        ((ImageView) this.findViewById(R.id.reltopicontests))
                                .setImageResource(R.drawable.final_result_ok);
                    }
                }

                // The final result icon is sized to 180, larger than the 160 used while a hardware
                // test shows its instructions.
                GUIUtils.setMainIconSize(this, 180, R.id.reltopicontests);
                // hide button
                this.findViewById(R.id.btn_cont).setVisibility(View.GONE);

                // show button bar
                this.findViewById(R.id.run_bottom_buttons).setVisibility(View.VISIBLE);

                // Yes asks the engine to write the test report. The report flow then runs from the
                // engine.
                this.findViewById(R.id.btn_writing_report_yes).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // launch test report writing process
                        Diagnostics.get().writeTestReport();
                    }
                });

                // No goes through onBackPressed, so it still shows the abort dialog if the engine
                // has not set allTestsFinished.
                this.findViewById(R.id.btn_writing_report_no).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // go back
                        onBackPressed();
                    }
                });

            } else {
                // We are running a normal optimization test suite


                Diagnostics.get().resetGUIAfterHWTest();

                // For non-hardware groups, the engine first clears the hardware-test GUI state.
                // The fixes list is then refreshed with updateUI_ifAvailable set to true.
                initFixesView((LinearLayout) findViewById(R.id.list_confirming_tests), true);
            }

            // The progress view is absent from some layouts, hence the null check before hiding
            // it.
            if (this.findViewById(R.id.progress_tests) != null) {
                this.findViewById(R.id.progress_tests).setVisibility(View.GONE);
            }
        }
    }

    public void onTestCompleted(Test t) {

        // a popup may still be shown, dismiss it
        GUIUtils.dismissPopup();
        // Both kinds of popup are closed first, so a dialog from the finished test does not stay
        // on top of the next test's UI.
        DialogUtils.dismiss();

        // Results that arrive with no engine or no current group are dropped.
        if (Diagnostics.get() == null || Diagnostics.get().getCurrentTestGroup() == null) {
            return;
        }

        // A hardware test with any evaluation other than 1 stops here and shows its status view.
        // The run only moves on when the user presses continue (goToNextTest). Every other result
        // moves on at once.
        if (Diagnostics.get().getCurrentTestGroup().getIdaId() == 5
                && t.getResultEvaluation() != 1) {

            // send event to tealium
            App.get().track(
                    getString(OSUtils.getResId("TEALIUM_TRACK_HW_ID_"
                            + t.getIdaId() + "_RUN", R.string.class)), false);

            // display to the user initial info about the hardware test
            // that is will be performed
            findViewById(R.id.diaghardwaretestscommongui).setVisibility(
                    View.VISIBLE);
            // INVISIBLE rather than GONE keeps the fragment container's space in the layout while
            // the hardware-test overlay is visible.
            findViewById(R.id.content_frame).setVisibility(View.INVISIBLE);

            // Posting to the continue button delays the status view until that view's queued
            // layout work has run.
            findViewById(R.id.btn_continue).post(
                    () -> showHWTestStatusView(t));
        } else {

            ((ViewGroup) findViewById(R.id.custom_hw_view)).removeAllViews();

            // completeTestAndRunNext returns true while another test was started. Its negation
            // therefore means the list is exhausted.
            boolean allTestCompleted = !Diagnostics.get().completeTestAndRunNext(t, -2L);

            if (allTestCompleted) {
                // all tests finished.
                setUpForAllTestsDone();
            }
        }
    }

    /*
     * all test completed running and proper adjustments and UI updates are done
     */
    public void initFixesView(LinearLayout layout, boolean updateUI_ifAvailable) {

        // The hardware group replaces the content with a new TestsRunningFragment carrying
        // hw_tests=true and returns without touching the existing running fragment.
        if (getDiagnosticsTestGroupIdaId() == 5) {
            Fragment f = new TestsRunningFragment();

            Bundle args = new Bundle();
            args.putBoolean("hw_tests", true);
            f.setArguments(args);

            switchToFragment(f, true, false);
            return;
        }

        // reset the fixes view of the running fragment, if it exists
        if (testsRunningFragment != null) {
            ((TestsRunningFragment) testsRunningFragment)
                    .resetFixesView(updateUI_ifAvailable);
        }
    }

    /**
     * 2 is returned when there is no engine or group, so callers treat that case as a non-hardware
     * group.
     */
    public int getDiagnosticsTestGroupIdaId() {
        if (Diagnostics.get() == null || Diagnostics.get().getCurrentTestGroup() == null) {
            return 2;
        }
        return Diagnostics.get().getCurrentTestGroup().getIdaId();
    }

    @Override
    public void onMessageToListener(final Test test, final long messageID, final DiagMessageType type,
                                    final String title, final String msg, final String yesText,
                                    final String noText,
                                    final int imgResID) {
        // All view and dialog work is posted to the UI thread, so the engine may call this
        // override from any thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (type == DiagMessageType.YESORNO) {
                    // A YESORNO message that arrives while the activity is finishing is dropped
                    // before any dialog or fragment work.
                    if (isFinishing()) {
                        return;
                    }
                    // A test click replaces the engine's test list with just that test and starts
                    // it under caller ID -2L. Its result then comes back through diagReceiver.
                    if (messageID == Diagnostics.MSG_ID_TEST_CLICK) {
                        // run the requested test on its own
                        if (test != null) {
                            Diagnostics.get().clearTests();
                            Diagnostics.get().addTestToList(test);
                            Diagnostics.get().startTests(DiagnosticsFragmentActivity.this,
                                    -2L);
                        } else {
                            // A click without a test only shows a one-button dialog with the given
                            // title and message.
                            DialogUtils.showDialog1(DiagnosticsFragmentActivity.this, title, msg, getString(R.string.OK), new MaterialDialog.ButtonCallback() {

                                @Override
                                public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                                    DialogUtils.dismiss();
                                }
                            }, null, 0);
                        }
                    } else {

                        GUIUtils.dismissPopup();
                        // A freshly created fragment is never added yet, so this transaction
                        // always replaces the frame and pushes a back-stack entry. That entry is
                        // what onBackPressed later pops.
                        if (messageID == Diagnostics.MSG_ID_WRITTEN_TEST_REPORT) {
                            // display the test result details
                            final Fragment fragment = new TestResultsDetailsFragment();
                            final FragmentTransaction ft = fragmentManager
                                    .beginTransaction();
                            if (fragment.isAdded()) {
                                ft.show(fragment);
                            } else {
                                ft.replace(getFragmentFrameID(true), fragment);
                                ft.addToBackStack(null);
                            }
                            // commitAllowingStateLoss does not throw if the message arrives after
                            // the activity state was saved.
                            ft.commitAllowingStateLoss();

                        } else {
                            // The heading is PLEASE_NOTE only for message 337. Every other ID uses
                            // the title that came with the message.
                            String title1 = getString(R.string.PLEASE_NOTE);
                            if (messageID != 337L) {
                                title1 = title;
                            }

                            // The button texts are passed as noText then yesText. The positive
                            // button answers the engine with false and the negative one with true,
                            // so keep these pairings together if either side changes.
                            DialogUtils.showDialog2(DiagnosticsFragmentActivity.this, title1, msg, noText, yesText, 0, new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    GUIUtils.dismissPopup();
                                    Diagnostics.get().onAnswerFromListener(messageID, false);
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    Diagnostics.get().onAnswerFromListener(messageID, true);
                                }
                            }, null);


                        }
                    }
                } else if (type == DiagMessageType.ERROR || type == DiagMessageType.INFO) {

                    // Layout 0 is passed for every message except MSG_ID_CAMERA_INFO, which gets
                    // the camera dialog layout.
                    int dialogLayoutResId = 0;
                    if (messageID == CameraImageTestProcedure.MSG_ID_CAMERA_INFO) {
                        dialogLayoutResId = R.layout.dialog_hw_test_camera;
                    }
                    // Any open dialog is closed before the new one, because DialogUtils tracks the
                    // dialog it dismisses.
                    DialogUtils.dismiss();


                    // Showing a dialog on a finishing activity would attach it to a window that is
                    // going away, so the message is skipped.
                    if (!isFinishing()) {
                        DialogUtils.showDialog1(DiagnosticsFragmentActivity.this, title, msg, yesText, new MaterialDialog.ButtonCallback() {

                            @Override
                            public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                                DialogUtils.dismiss();
                                // Confirming an error or info dialog always answers the engine
                                // with true for this message ID.
                                Diagnostics.get().onAnswerFromListener(messageID, true);
                            }
                        }, null, dialogLayoutResId);
                    }

                } else if (type == DiagMessageType.PROGRESS) {

                    // A blank title becomes PLEASE_WAIT, and a message equal to PLEASE_WAIT is
                    // replaced by the longer waiting instructions. The only button is SKIP, which
                    // answers the engine with true, and the dialog uses the progress_view layout.
                    DialogUtils.showDialog1(DiagnosticsFragmentActivity.this, title.equals("") ? getString(R.string.PLEASE_WAIT) : title, msg.equals(getString(R.string.PLEASE_WAIT)) ? getString(R.string.APN_BAD_INSTRUCTIONS_WAITING) : msg, getString(R.string.SKIP), new MaterialDialog.ButtonCallback() {

                        @Override
                        public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                            DialogUtils.dismiss();
                            Diagnostics.get().onAnswerFromListener(messageID, true);
                        }
                    }, null, R.layout.progress_view);

                } else if (type == DiagMessageType.SHOW_INSTRUCTIONS) {

                    // With several tests the header reads "<TEST_TEXT> n/total" plus the title,
                    // and each call consumes one index. For example, idx 2 with 5 tests shows
                    // "2/5" and leaves idx at 3.
                    if (Diagnostics.get().getTestListSize() > 1) {
                        ((TextView) findViewById(R.id.hw_test_title))
                                .setText(getString(R.string.TEST_TEXT) + " " + getCurrentTestIdx() + "/"
                                        + Diagnostics.get().getTestListSize() + "\n"
                                        + test.getTitle());
                    } else {
                        ((TextView) findViewById(R.id.hw_test_title))
                                .setText(getString(R.string.TEST_TEXT) + "\n"
                                        + test.getTitle());
                    }

                    findViewById(R.id.hw_test_title).setVisibility(View.VISIBLE);

                    Button btnCont = findViewById(R.id.btn_continue);
                    Button btnSkip = findViewById(R.id.btn_skip);

                    // The buttons are checked here, but btnCont is used below without a check, so
                    // btn_continue must exist in this layout.
                    if (btnCont != null && btnSkip != null) {
                        btnCont.setEnabled(true);
                        btnSkip.setVisibility(View.VISIBLE);
                    }

                    // Tests 33, 35, 36 and 68 hide the top title and description. All other tests
                    // show them in the common font.
                    if (test.getIdaId() == 33
                            || test.getIdaId() == 35
                            || test.getIdaId() == 36
                            || test.getIdaId() == 68) {
                        ((TextView) findViewById(R.id.reltoptitle)).setVisibility(View.GONE);
                        findViewById(R.id.reltopdesc).setVisibility(View.GONE);
                    } else {
                        ((TextView) findViewById(R.id.reltoptitle))
                                .setTypeface(App.get().fontCommon);
                        findViewById(R.id.reltoptitle).setVisibility(View.VISIBLE);
                        findViewById(R.id.reltopdesc).setVisibility(View.VISIBLE);
                    }

                    // restore button state and margins
                    setButtonState(btnCont, true);
                    // Continue gets 7dp left and 12dp right margins. goToNextTest sets the mirror
                    // values (12 left, 7 right), so each switch restores the other layout.
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) btnCont
                            .getLayoutParams();
                    param.leftMargin = OSUtils.getDip(DiagnosticsFragmentActivity.this,
                            7.0F);
                    param.rightMargin = OSUtils.getDip(DiagnosticsFragmentActivity.this,
                            12.0F);
                    findViewById(R.id.btn_continue).setLayoutParams(param);

                    // send event to tealium
                    GUIUtils.trackHWGroupCancelEvent(DiagnosticsFragmentActivity.this, test.getIdaId());

                    // The icon is shrunk to 160 while instructions are shown. The final result
                    // screen uses 180.
                    GUIUtils.setMainIconSize(DiagnosticsFragmentActivity.this, 160,
                            R.id.reltopicon);

                    // The widened camera preview from an earlier feedback step is undone before
                    // the next test's instructions appear.
                    if (hwImgLayoutDidChange) {
                        changeLayoutAfterCameraFeedback();
                    }

                } else if (type == DiagMessageType.ASK_FEEDBACK) {

                    // The repeat link appears only in the feedback step. The status view sets it
                    // INVISIBLE and goToNextTest sets it GONE.
                    TextView tv = findViewById(R.id.test_repeat);
                    tv.setVisibility(View.VISIBLE);

                    // Only the camera image test widens the top image so the captured picture can
                    // be shown.
                    if (test.getName().equals("TestCameraImage")) {
                        changeLayoutForCameraFeedback();
                    }

                    tv.setPaintFlags(tv.getPaintFlags()
                            | Paint.UNDERLINE_TEXT_FLAG);

                    // The repeat link steps idx back by one, so the repeated run shows the same
                    // counter. For example, after "3/5" idx is 4, a repeat sets it to 3, and "3/5"
                    // is shown again.
                    tv.setOnClickListener(v -> {
                        idx--;
                        ((HardwareTestProcedure) test.getTestProcedure()).repeatTest();
                    });

                    ((TextView) findViewById(R.id.reltoptitle)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.reltoptitle))
                            .setTypeface(App.get().fontHeader);
                    ((TextView) findViewById(R.id.reltoptitle)).setText(msg);

                    // The feedback message was placed in reltoptitle just before this call. For
                    // test 33 that text is copied into the header.
                    modifyHWTestFeedbackView(test);

                } else if (type == DiagMessageType.PROGRESSBAR) {

                    // Remembers that a progress popup is open, so onResume can close it after a
                    // pause.
                    progressBarShown = true;

                    GUIUtils.showPopupProgress(DiagnosticsFragmentActivity.this,
                            R.drawable.bg_popup_neutral,
                            R.string.PLEASE_WAIT,
                            R.string.REPORT_PROGRESS_MESSAGE, 0, 0, 0, null);

                } else if (type == DiagMessageType.PROGRESSBARUPDATE) {

                    // yesText and noText carry numbers as strings here. Integer.valueOf throws
                    // NumberFormatException if either is not a decimal integer.
                    GUIUtils.setProgressInPopup(Integer.valueOf(yesText),
                            Integer.valueOf(noText));

                } else if (type == DiagMessageType.INFOWITHTIMEOUT) {

                    // do not show this during HW tests, except for tests 46 and 47
                    if (test == null
                            || (test.getIdaId() == 46
                            || test.getIdaId() == 47 ||
                            test.getTestGroup().getIdaId() != 5)) {
                        GUIUtils.showPopup(DiagnosticsFragmentActivity.this,
                                R.drawable.bg_popup_neutral, msg, 0, imgResID);

                        // Posted on the main looper, so the delayed dismissal runs on the UI
                        // thread whichever thread set it up.
                        new Handler(getMainLooper())
                                .postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                GUIUtils.dismissPopup();
                                            }
                                        }, 1500L);
                    }

                } else if (type == DiagMessageType.REQUESTFEATURE) {

                    // Every feature request rewrites the decor view's system UI flags and shows or
                    // hides the action bar.
                    View decorView = getWindow().getDecorView();
                    int uiOptions = 0;

                    // An ID not matched below leaves uiOptions at 0, which clears any fullscreen
                    // flags set earlier. This is also what MSG_ID_REQUEST_HEADER relies on.
                    if (messageID == Diagnostics.MSG_ID_REQUEST_FULLSCREEN) {
                        // Fullscreen lays out under the navigation bar and hides the status bar.
                        // The action bar is hidden as well.
                        uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN;

                        getSupportActionBar().hide();
                    } else if (messageID == Diagnostics.MSG_ID_REQUEST_HEADER) {
                        getSupportActionBar().show();
                    } else if (messageID == Diagnostics.MSG_ID_REQUEST_HIDE_NAVIGATION) {

                        // Test 35 on a device without a navigation bar gets only the fullscreen
                        // flag. All other cases also lay out fullscreen and hide navigation.
                        if (!GUIUtils.hasNavBar(DiagnosticsFragmentActivity.this) &&
                                test != null &&
                                test.getIdaId() == 35) {
                            uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                        } else {
                            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
                        }
                        getSupportActionBar().hide();
                    }
                    // The flags are applied in one call, so the flag set in the chosen branch
                    // fully replaces the previous one.
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }
        });
    }

    /**
     * Returns idx and then increments it (post-increment). setUpForAllTestsDone and onBackPressed
     * reset it to 1, and the repeat link steps it back by one.
     */
    final int getCurrentTestIdx() {
        return idx++;
    }

    /**
     * Shows a finished hardware test's result: skip hidden, continue visible, counter header
     * hidden. Pressing continue hands the test to goToNextTest.
     */
    @SuppressLint("WrongViewCast")
    private void showHWTestStatusView(Test test) {
        findViewById(R.id.btn_skip).setVisibility(View.GONE);
        findViewById(R.id.btn_continue).setVisibility(View.VISIBLE);
        findViewById(R.id.hw_test_title).setVisibility(View.INVISIBLE);
        // For tests 33 and 36 the icon and title are shown again and the custom view is hidden.
        if (test.getIdaId() == 33
                || test.getIdaId() == 36) {
            findViewById(R.id.reltopicon).setVisibility(View.VISIBLE);
            findViewById(R.id.reltoptitle).setVisibility(View.VISIBLE);
            findViewById(R.id.custom_hw_view).setVisibility(View.GONE);
        }

        ((ViewGroup) findViewById(R.id.custom_hw_view)).removeAllViews();

        final int iconTest = test.getResultEvaluationImageResId();
        String statusText = test.getReadableResult();

        // Evaluation 6 shows the not-ok drawable. Every other evaluation uses the test's own
        // result icon.
        int resDrawable = (test.getResultEvaluation() != 6) ? iconTest
                : R.drawable.final_result_notok;
        ((ImageView) findViewById(R.id.reltopicon)).setImageResource(resDrawable);
        ((TextView) findViewById(R.id.reltoptitle)).setTypeface(App.get().fontHeader);
        ((TextView) findViewById(R.id.reltoptitle)).setText(statusText);

        final Button btnCont = findViewById(R.id.btn_continue);
        btnCont.setText(R.string.CONTINUE);
        setButtonState(btnCont, true);

        // btn_skip was set GONE at the top of this method, so this check always passes here and
        // continue gets the single-button layout.
        if (findViewById(R.id.btn_skip).getVisibility() != View.VISIBLE) {
            GUIUtils.setSingleButtonLayoutParams(this, btnCont);
        }

        findViewById(R.id.test_repeat).setVisibility(View.INVISIBLE);

        // The listener is replaced on each call, so continue always completes the test whose
        // status is currently shown.
        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToNextTest(btnCont, test);
            }
        });
    }

    final void setButtonState(TextView btnCont, boolean positive) {
        // Lollipop and later swap the background drawable. Older versions tint btn_continue
        // through the AppCompat support tint list instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btnCont.setBackgroundResource(positive ? R.drawable.mtrl_default_button : R.drawable.mtrl_default_button_negative);
        } else {
            ((AppCompatButton) findViewById(R.id.btn_continue)).setSupportBackgroundTintList(ContextCompat.getColorStateList(this,
                    positive ? R.color.button_positive_selector : R.color.bg_light_gray));
        }

        // Positive buttons get white text. Negative ones get the header colour.
        btnCont.setTextColor(getResources().getColor(positive ? R.color.white : R.color.bg_telekom_header));
    }

    private void goToNextTest(TextView btnCont, Test test) {

        // update button params
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) btnCont
                .getLayoutParams();
        // These margins mirror the ones set for SHOW_INSTRUCTIONS (7dp left, 12dp right) and
        // restore the two-button layout.
        param.leftMargin = OSUtils.getDip(this, 12.0F);
        param.rightMargin = OSUtils.getDip(this, 7.0F);
        btnCont.setLayoutParams(param);

        // The repeat link, skip button and counter header go back to their state for the next test
        // before the engine starts it.
        findViewById(R.id.test_repeat).setVisibility(View.GONE);
        findViewById(R.id.btn_skip).setVisibility(View.VISIBLE);
        findViewById(R.id.hw_test_title).setVisibility(View.VISIBLE);

        // false means no further test was started, so the final result screen is built.
        if (!Diagnostics.get().completeTestAndRunNext(test, -2L)) {
            // all tests finished.
            setUpForAllTestsDone();
        }
    }

    final void modifyHWTestFeedbackView(Test test) {

        // Every test except 33 clears and hides the custom view, shows the title and icon, and
        // hides the counter header. Test 33 keeps the custom view and copies the feedback text
        // into the header.
        if (test.getIdaId() != 33) {
            findViewById(R.id.custom_hw_view).setVisibility(View.GONE);
            ((ViewGroup) findViewById(R.id.custom_hw_view)).removeAllViews();

            findViewById(R.id.reltoptitle).setVisibility(View.VISIBLE);
            findViewById(R.id.hw_test_title).setVisibility(View.GONE);
            findViewById(R.id.reltopicon).setVisibility(View.VISIBLE);
        } else {
            ((ViewGroup) findViewById(R.id.custom_hw_view)).removeAllViews();
            ((TextView) findViewById(R.id.hw_test_title))
                    .setText(((TextView) findViewById(R.id.reltoptitle)).getText());
        }

        // In the feedback step continue gets the negative style. showHWTestStatusView and
        // SHOW_INSTRUCTIONS switch it back to positive.
        setButtonState((TextView) findViewById(R.id.btn_continue), false);

        findViewById(R.id.reltopdesc).setVisibility(View.GONE);

        // Skip stays visible in the feedback step. Note that showHWTestStatusView hides it again.
        findViewById(R.id.btn_skip).setVisibility(View.VISIBLE);

        ((ImageView) findViewById(R.id.reltopicon))
                .setImageResource(R.drawable.ic_hw_feedback_question);

        ((TextView) findViewById(R.id.txt_test_counter)).setText(test.getReadableResult());
    }

    // Camera preview methods
    final void changeLayoutForCameraFeedback() {
        // The top icon is stretched to full width and centred so it can show the camera image.
        ImageView cameraFeedBack = findViewById(R.id.reltopicon);
        cameraFeedBack.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        cameraFeedBack.setScaleType(ImageView.ScaleType.CENTER);
        cameraFeedBack.invalidate();
        // The flag tells the next SHOW_INSTRUCTIONS message to call
        // changeLayoutAfterCameraFeedback.
        hwImgLayoutDidChange = true;
    }

    final void changeLayoutAfterCameraFeedback() {
        ImageView cameraFeedBack = findViewById(R.id.reltopicon);
        // Width returns to wrap content and the top margin is reset. The cast requires reltopicon
        // to sit in a RelativeLayout, or a ClassCastException is thrown.
        cameraFeedBack.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        ((RelativeLayout.LayoutParams) cameraFeedBack.getLayoutParams()).topMargin = (int) getResources()
                .getDimension(R.dimen.top_title_margin_from_top);
        cameraFeedBack.invalidate();
        cameraFeedBack.setScaleType(ImageView.ScaleType.CENTER);
        hwImgLayoutDidChange = false;
    }

    @Override
    public void onSolutionCompleted(Solution fixInfo) {
        // Asks the engine to start the next fix among the tests that have solutions. currentTest
        // is then null once none are left.
        Diagnostics.get().completeFixAndRunNext(this,
                Diagnostics.get().getTestsWithSolutions());

        // no more tests running: switch back to the list fragment
        if (Diagnostics.get().currentTest == null && !isFinishing()) {
            if (testsGroupsFragment != null) {
                // The tablet layout (tablet_content_frame present) returns to the running
                // fragment. The phone layout returns to the groups fragment.
                if (findViewById(R.id.tablet_content_frame) != null) {
                    switchToFragment(testsRunningFragment, true, false);
                } else {
                    switchToFragment(testsGroupsFragment, true, false);
                }
            } else {
                switchToFragment(testsRunningFragment, true, false);
            }
        }

    }

    @Override
    public void onSolutionProgress(Solution solution, float progress) {
        // Solution progress is handled entirely by DiagnosticsCallbacks.
        diagCallback.onSolutionProgress(solution, progress);
    }

    @Override
    public void onSolutionSkipped(Solution fixInfo) {
        // Skipped solutions are handled entirely by DiagnosticsCallbacks.
        diagCallback.onSolutionSkipped(fixInfo);
    }

    private void updateFixGUI(String fixText) {
        // btn_continue_fix must exist in the current layout, or setText throws on a null view.
        Button continueButton = this.findViewById(R.id.btn_continue_fix);
        continueButton.setText(fixText);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_OPEN_WIFI_SETTINGS) {
            // finish runs before startActivity, so the fresh instance replaces this one rather
            // than stacking on it.
            this.finish();
            Intent myIntent = new Intent(this,
                    DiagnosticsFragmentActivity.class);
            startActivity(myIntent);
        } else {
            // let the diagnostics engine and the security fragment handle the result
            Diagnostics.get().delegateActivityResult(requestCode, resultCode,
                    data);

            // Other results go to the engine first and then to the security fragment, if one is
            // set.
            if (testSecurityFragment != null) {
                testSecurityFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The engine gets every configuration change that this activity handles itself.
        Diagnostics.get().delegateConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {

        // While tests are still running, back only offers to abort, and the abort dialog pauses
        // the engine.
        if (!Diagnostics.get().allTestsFinished) {
            this.showAbortDialog(false);
        } else {
            // During system status tests, the security fragment handles back by returning to its
            // list.
            if (testSecurityFragment != null) {
                // Back navigation from System Status tests
                testSecurityFragment.goBackToListView();
            } else {
                // The hardware test counter starts again at 1 for the next run.
                idx = 1; // Hardware tests
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    if (Diagnostics.get() != null && Diagnostics.get().getCurrentTestGroup() != null) {
                        App.get().track(
                                getString(OSUtils.getResId("TEALIUM_TRACK_BACK_" + Diagnostics.get().getCurrentTestGroup().getIdaId(), R.string.class)), false);
                    }

                    // The run is marked finished, and the action bar and system UI flags are
                    // restored, undoing any fullscreen request.
                    Diagnostics.get().allTestsFinished = true;

                    getSupportActionBar().show();
                    getWindow().getDecorView().setSystemUiVisibility(0);

                    // On tablets the last back-stack entry finishes the activity instead of
                    // popping. Otherwise one entry is popped.
                    if (findViewById(R.id.tablet_content_frame) != null && fragmentManager.getBackStackEntryCount() == 1) {
                        finish();
                    } else {
                        getSupportFragmentManager().popBackStack();
                    }
                } else {
                    // With an empty back stack, tablets finish directly and phones use the default
                    // back handling.
                    if (findViewById(R.id.tablet_content_frame) != null) {
                        finish();
                    } else {
                        super.onBackPressed();
                    }
                }
            }
        }
    }


    public void showAbortDialog(final boolean skip) {
        // Without a content frame the method returns before pausing the engine, so no dialog
        // appears and nothing is paused.
        if (findViewById(R.id.content_frame) == null) {
            // no content frame to show the dialog on
            return;
        }

        // The engine is paused while the question is shown. The negative button resumes it.
        Diagnostics.get().pause();

        DialogUtils.showDialog2(DiagnosticsFragmentActivity.this, getString(
                R.string.app_name), getString(skip ? R.string.SKIP_OPTIMIZATIONS_Q : R.string.ABORT_DIAGNOSTICS_Q), getString(R.string.YES), getString(R.string.NO), 0, new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Skip marks every pending solution with result 2 and resets the fixes
                        // view without a UI update. Abort stops the engine and closes the
                        // activity.
                        if(skip) {
                            if (testsRunningFragment != null) {
                                if (Diagnostics.get().solutions.size() > 0) {
                                    for (Solution solution : Diagnostics.get().solutions) {
                                        solution.setSolutionResult(2);
                                    }
                                }
                                ((TestsRunningFragment) testsRunningFragment).resetFixesView(false);
                            }
                        } else {
                            Diagnostics.get().abortDiagnostics();
                            DiagnosticsFragmentActivity.this.finish();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        Diagnostics.get().resume();
                    }
                }, null);


    }


    @Override
    public void onResume() {
        super.onResume();
        // The receiver is subscribed on each resume, matching the unsubscribe in onPause.
        Diagnostics.get().subscribeToDiagnostics(diagReceiver);

        // An open end drawer from the base activity is closed when the screen comes back.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawer(GravityCompat.END);
        }

        // The engine's context is pointed at this instance before resuming, so later work such as
        // the state restore in diagReceiver uses a live activity.
        Diagnostics.get().ctx = this;
        Diagnostics.get().resume();

        // A progress popup left open before the pause is closed, and the flag is cleared.
        if (progressBarShown) {
            GUIUtils.dismissPopup();
            progressBarShown = false;
        }

        setUpToolbarAboutIcon(false, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The engine is paused before the receiver is removed, and broadcasts sent while paused do
        // not reach this activity.
        Diagnostics.get().pause();
        Diagnostics.get().unsubscribeFromDiagnostics(diagReceiver);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are always passed to the engine, whatever the request code.
        Diagnostics.get().onPermissionGranted(permissions, grantResults);
    }
}
