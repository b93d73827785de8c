/*
 * Runs the diagnostics tests and fixes and reports on them through one shared instance that the
 * constructor stores and get() returns. startTests and completeTestAndRunNext walk the test list
 * in order and start the first test still marked to run. Tests and the UI then call back into
 * completeTestAndRunNext, completeFixAndRunNext and onAnswerFromListener. Progress, dialog
 * requests, fix options and results go out as local broadcasts, which a receiver gets by calling
 * subscribeToDiagnostics. initTestsGUI builds one row per test, and its progress bar, text and
 * image lists are index-aligned with tests, so the order of tests must not change between building
 * the rows and running them.
 */
package de.melverel.diagnostics.engine;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.fixes.software.MemoryFixProcedure;
import de.melverel.diagnostics.tests.hardware.HardwareButtonTestProcedure;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.os.OSUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Diagnostics {

	/**
	 * When false, completeTestAndRunNext does not start an interactive test. It marks the test
	 * done by calling itself, and the run moves on to the next test.
	 */
	public static boolean bShowGUIInTests = true;

	public interface OnBackKeyListener {
		 void handleBackPressed();
	}

    /**
     * Broadcast action names. subscribeToDiagnostics registers a receiver for all seven of them.
     */
    public static final String DIAG_CONTACT_SUPPORT = "contact_support";
    public static final String TEST_RESULT = "result_test";
    public static final String TEST_PROGRESS = "progress_test";
    public static final String FIX_OPTIONS = "fix_options";
    public static final String FIX_RESULT = "fix_result";
    public static final String STATE_CHANGE = "state_change";
    public static final String DIAG_MESSAGE = "diag_message";

    /**
     * Intent extra keys that go with the actions above. The caller id lets a receiver tell a
     * background run (CALLER_ID_BG) from a run started from the UI (CALLER_ID_UI).
     */
    public static final String EXTRA_CALLER_ID = "extra_caller_id";
    public static final String EXTRA_TEST_RESULT = "extra_test_result";
    public static final String EXTRA_TEST_PROGRESS = "extra_test_progress";
    public static final String EXTRA_FIX_OPTIONS = "extra_fix_options";
    public static final String EXTRA_FIX_TEXT = "extra_fix_text";
    public static final String EXTRA_FIX_RESULT = "extra_fix_result";
    public static final String EXTRA_IDA_ID = "extra_ida_id";
    public static final String EXTRA_DIAG_STATE = "extra_state";
    public static final String EXTRA_DIAG_MSG = "extra_diag_message";

    /**
     * JSON keys used by getFixOptionsAsJSON and getFixResultAsJSON.
     */
    private static final String FIX_OPTION_JSON_TITLE_KEY = "title";
    private static final String FIX_OPTION_JSON_PACKAGE_KEY = "package";
    private static final String FIX_OPTION_JSON_IDA_ID_KEY = "ida_id";
    private static final String FIX_OPTION_JSON_IS_SELECTED_KEY = "is_selected";
    public static final String FIX_RESULT_JSON_EVAL_KEY = "fix_result_evaluation";
    public static final String FIX_RESULT_JSON_TEST_IDA_ID_KEY = "fix_result_test_ida_id";
    public static final String FIX_RESULT_JSON_MESSAGE = "fix_result_message";
    public static final String FIX_RESULT_JSON_IDA_ID_KEY = "fix_result_ida_id";



    public static final long MSG_ID_REQUEST_FULLSCREEN = 335;

    public static final long MSG_ID_REQUEST_HEADER = 336;

    /**
     * Used by checkAndRequestPermission to show the rationale dialog. A negative answer to that
     * dialog in onAnswerFromListener then asks for requestedPerm.
     */
    private static final long MSG_ID_PERMISSIONS_RATIONALE = 337;

    public static final long MSG_ID_REQUEST_DISMISS_DIALOG = 338;

    public static final long MSG_ID_REQUEST_HIDE_NAVIGATION = 339;

    public static final long MSG_ID_PROGRESSBAR_UPDATE_TEST_REPORT = 427;

    public static final long MSG_ID_ERROR_WRITING_TEST_REPORT = 324;

    public static final long MSG_ID_WRITTEN_TEST_REPORT = 325;

    public static final long MSG_ID_INFO_APP_PERMISSION = 328;

    public static final long MSG_ID_SHOW_PROGRESSBAR = 426;

    /** Sent when the user taps a test entry in the list.*/
    public static final long MSG_ID_TEST_CLICK = 334;


    /**
     * The NFC, GPS, mobile data, roaming and Wi-Fi message ids below are handled in
     * onAnswerFromListener. In each case the action runs only when the answer is false.
     */
    public static final long MSG_ID_TOGGLE_NFC = 331;

    public static final long MSG_ID_TOGGLE_GPS = 332;

    public static final long MSG_ID_API_MOBILE_TOGGLE = 333;

    public static final long MSG_ID_API_ROAMING_TOGGLE = 3331;

    public static final long MSG_ID_REENABLE_WIFI = 2322;

    public static final long MSG_ID_REDISABLE_WIFI = 2323;

    public static final long MSG_ID_KNOX_APN_FIX_Q = 13569;

    /**
     * Negative caller ids. Test-driven messages fall back to CALLER_ID_BG when no test is
     * attached, and runs started by a click in the list are tagged CALLER_ID_UI.
     */
    public static final int CALLER_ID_BG = -1;
    public static final int CALLER_ID_UI = -2;

    /**
     * Ordered list of tests for the current run. Its indices match bars, textViews and imageViews
     * once initTestsGUI has run. clearTests replaces the list object rather than only emptying it.
     */
    ArrayList<Test> tests = new ArrayList<>();

    /**
     * Solutions collected from the tests' proposals. Indices into this list are what startFixById
     * expects.
     */
    public final ArrayList<Solution> solutions = new ArrayList<>();

    public Context ctx;

    public Test currentTest;

    public FixProcedure currentFixProcedure;
    /**
     * Index in tests of the row the user last clicked. The click handler sets it, and
     * onAnswerFromListener and startTests read it.
     */
    private int clickedTestIdx = 0;

    /**
     * Set when a run ends or is aborted. While true, a click on a row only shows the stored
     * result, except for interactive tests, which can be rerun.
     */
    public boolean allTestsFinished = false;

    public Test.ProgressListener listener;

    public final ArrayList<ProgressBar> bars = new ArrayList<>();
    public final ArrayList<TextView> textViews = new ArrayList<>();
    private final ArrayList<TextView> descTextViews = new ArrayList<>();
    public final ArrayList<ImageView> imageViews = new ArrayList<>();
    private final ArrayList<ViewGroup> testViews = new ArrayList<>();
    public static boolean bSilentTest = true;

    /**
     * The shared instance. Only the first constructor call sets it, and cleanup clears it.
     */
    private static Diagnostics instance;
    public DiagnosticsCallbacks diagCallback;

    static final String sPackagePrefixFixes = "de.melverel.diagnostics.fixes";
    static final String sPackagePrefixTests = "de.melverel.diagnostics.tests";

    /**
     * Show logging in LogCat.
     */
    public static boolean logCatEnabled = true;

    /**
     * Log to SD Card.
     */
    public static boolean logToSD = false;

    /**
     * Drawable ids for the status icons. initFixesResultsView picks one of these for each fix
     * result.
     */
    public static int img_status_ok = R.drawable.status_ok;
    public static int img_status_warn = R.drawable.status_warning;
    public static int img_status_problem = R.drawable.status_problem;
    public static int img_status_skipped = R.drawable.status_result_impossible;

    /**
     * Views of the row for the next test, set by setGUIElementsForNextTest. completeTestAndRunNext
     * hands them to one non-interactive test and then nulls them, so no later test writes into
     * that row.
     */
    public TextView txtView;
    public ImageView imView;
    public Typeface fontCommon;
    public Typeface fontHeader;

    private TaskWriteTestReport reportWriteTask = null;
    public ProgressBar bar;
    private ScrollView scrollContainer;
    private ViewGroup testContainer;

    /**
     * True while a single clicked test runs outside the normal sequence. While it is set,
     * completeTestAndRunNext starts nothing and just resets it.
     */
    public boolean runSingleTest = false;

    /**
     * Permission remembered while the rationale dialog is open, so it can be requested once the
     * user answers.
     */
    private String requestedPerm;

	/**
	 * Procedure of the running test when it is a hardware button test, otherwise null.
	 */
	public HardwareButtonTestProcedure hardwareTestProcedure;

    /**
     * Only the first instance becomes the shared one. A later construction still points the shared
     * instance at the newer context, so get().ctx always follows the most recent constructor call.
     */
    public Diagnostics(Context ctx) {
        if (Diagnostics.instance == null) {
            Diagnostics.instance = this;
        }
        Diagnostics.instance.ctx = ctx;
        this.ctx = ctx;

        if (ctx instanceof FragmentActivity) {
            // Callbacks are only created when the context is a FragmentActivity, so diagCallback
            // stays null for any other context.
            diagCallback = new DiagnosticsCallbacks((FragmentActivity) ctx);
            diagCallback.onCreate(null);
        }

        setFonts();
        listener =  getCurrentListener();
        logToSD = ctx.getResources().getBoolean(R.bool.is_writing_to_file);
        // The constructed object is discarded. The call exists so that DiagnosticsModel.get()
        // returns an instance later.
        new DiagnosticsModel();//acquire Instance
    }



    // PUBLIC API

    /**
     * Starts all added tests and sets the results to the ProgressBars.
     *
     * @param completedTest - The completed test.
     */
    public boolean completeTestAndRunNext(Test completedTest, long callerID) {
        // Set the completed test to false, so it is not traversed again.
        if (completedTest != null) {
            // Clearing the flag is what marks a test as done. The loop below picks the first test
            // whose flag is still set, so a test that never clears it would be picked again.
            completedTest.setSelectedToRun(false);
        }
        // Start all tests
        for (Test next : tests) {
            // Tests are visited in list order, and the first selected one decides the whole call.
            // Every path inside the loop returns.
            if (!next.isSelectedToRun() || runSingleTest)
                continue;

            currentTest = next;
            allTestsFinished = false;
            Test prereqMissing = next.getFirstMissingPrereq();
            // The bars index is checked because the row lists are only filled by initTestsGUI.
            // Without a GUI, the lists stay empty and no row is set.
            int i = tests.indexOf(next);
            if (i < bars.size()) {
                setGUIElementsForNextTest(bars.get(i), textViews.get(i), imageViews.get(i));
            }
			Logger.dbg("Diagnostics", "########### selected to run: " + next.getName() + " " + next.isSelectedToRun());
			// Both operands are always evaluated. The result is true only when no prerequisite is
			// missing.
			if (prereqMissing == null & !runSingleTest) {
                if (next.isInteractive()) {
                    // Kept so that hardware key events can reach the running button test. It is
                    // nulled for non-interactive tests.
                    hardwareTestProcedure = (next.getTestProcedure() instanceof HardwareButtonTestProcedure)
                            ? ((HardwareButtonTestProcedure) next.getTestProcedure()) : null;

                    if (bShowGUIInTests) {
                        next.start(callerID);
                    }
                    else {
                        // Passing the test itself as completed clears its selected flag first, so
                        // the recursive call moves on to the next selected test.
                        completeTestAndRunNext(next, callerID);
                    }
                } else {
                    hardwareTestProcedure = null;
					resetGUIAfterHWTest();
                    // A row was prepared by setGUIElementsForNextTest. It is handed to the test
                    // only when its procedure does not drive its own GUI, which is tracked by
                    // isProcessingGUI.
                    if (bar != null || txtView != null || imView != null) {
                        if (!next.getTestProcedure().isProcessingGUI) {
                            next.start(bar, txtView, imView, callerID);
                            //make sure it is only set for this test
                            bar = null;
                            txtView = null;
                            imView = null;
                        } else {
                            next.start(callerID);
                        }
                    } else {
                        next.start(callerID);
                    }
                }

                // True means a test was started and the run goes on. The next test starts when
                // completeTestAndRunNext is called again with this one.
                return true;
            }//end run test because prereq fullfilled
            else {
                if (!runSingleTest) {
                    // A test whose prerequisite is missing is reported as skipped instead of
                    // started. If more tests are still selected, this call returns true without
                    // starting another test. Otherwise the run ends here.
                    next.skipOnPrereqMissing(prereqMissing, callerID);
                    if (i < tests.size() - 1 && !allTestsDone())
                        return true;
                    else {
                        onAllTestsDone();
                        return false;
                    }
                }
            }

        }//end loop
		Logger.dbg("######### DIAG all tests completed: ");
        // Reached when no selected test remains. In a single-test run only the flag and the
        // hardware GUI are reset, and the run-end steps of onAllTestsDone are not taken.
        if (!runSingleTest) {
            onAllTestsDone();
        } else {
            runSingleTest = false;// reset
			resetGUIAfterHWTest();
		}
        return false; // All tests pushed

    }//end completeTestAndRunNext


	/**
	 * Hides the hardware test container and custom layout and shows the main layout again. Nothing
	 * happens without an activity, while mainLayoutID is 0 (for example before
	 * initHardwareTestsGUI), or when the main layout is not in the current view tree.
	 */
	public void resetGUIAfterHWTest() {
		// if the test is done, we could do an "interactive callback" to the test procedure (onTestCompleted(...)), and handle the GUI removal there,
		// maybe provide the rootview as reference. or introduce a getter for GUI root id's from within Diag itself

		if (getCurrentActivity() != null && HardwareTestProcedure.mainLayoutID != 0) {
            if (getCurrentActivity().findViewById(HardwareTestProcedure.mainLayoutID) == null) {
                return;
            }

			// View visibility must change on the UI thread. The activity and the container are
			// checked again there because they can be gone by the time the runnable runs.
			getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getCurrentActivity() == null)
						return;

					if (getCurrentActivity().findViewById(HardwareTestProcedure.hwTestContainerID) == null) {
						return;
					}

					getCurrentActivity().findViewById(HardwareTestProcedure.hwTestContainerID).setVisibility(View.GONE);
					getCurrentActivity().findViewById(HardwareTestProcedure.hwCustomLayoutID).setVisibility(View.GONE);
					getCurrentActivity().findViewById(HardwareTestProcedure.mainLayoutID).setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * True when no test is still selected to run, which includes an empty list. As a side effect
	 * it clears currentTest when true.
	 */
	public boolean allTestsDone() {
        boolean allTestsComplete = true;
        for (Test next : tests) {
            if (next.isSelectedToRun()) {
                allTestsComplete = false;
                break;
            }

        }
        if (allTestsComplete) {
            currentTest = null;
        }

        return allTestsComplete;
    }

    /**
     * @return The current activity.
     */
    public Activity getCurrentActivity() {
        if (ctx instanceof Activity) {
            return (Activity) ctx;
        }
        return null;
    }

    /**
     * A listener, needed for communication with the called activity.
     */
    public Test.ProgressListener getCurrentListener() {
        // Returns a new listener on each call. Progress and messages become broadcasts tagged with
        // the test's callerID, or with CALLER_ID_BG when no test is given. Completion is not
        // handled here, because tests drive completeTestAndRunNext themselves.
        return new Test.ProgressListener() {
            @Override
            public void onTestProgress(Test currentTest, float dProgress) {
                testProgress(dProgress, currentTest != null ? currentTest.callerID : CALLER_ID_BG);
            }

            @Override
            public void onTestCompleted(Test currentTest) {
            }

            @Override
            public void onMessageToListener(final Test currentTest, long msgId, DiagMessageType msgType, String title, String msg, String btnTxtPositive, String btnTxtNegative, int imgResId) {
                // The last constructor argument is fixed at 0 for every message sent through this
                // listener.
                DiagMessage msgObj = new DiagMessage(currentTest, msgId, msgType, title, msg, btnTxtPositive, btnTxtNegative, imgResId, 0);
                sendMessage(msgObj, currentTest != null ? currentTest.callerID : CALLER_ID_BG);
            }

        };
    }

    /**
     * Run-end steps: restore the device state saved before the run, mark the run finished, start
     * the scrolling descriptions, and drop the current test and hardware GUI.
     */
    void onAllTestsDone() {
        DeviceStateSnapshot.restoreToSnapshot(ctx);
        allTestsFinished = true;
        enableSlidingTexts();
        currentTest = null;
		hardwareTestProcedure = null;
		resetGUIAfterHWTest();
    }

    private void enableSlidingTexts() {
        if (getCurrentActivity() == null) {
            return;
        }

        // Selecting a description TextView starts its marquee scrolling. Rows are touched on the
        // UI thread, after all tests are done.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (testContainer != null) {
                    for (int i = 0; i < testContainer.getChildCount(); i++) {
                        View testDesc = testContainer.getChildAt(i).findViewById(R.id.txt_test_item_desc);
                        // Set the text as scrolling text
                        if (testDesc != null)
                            testDesc.setSelected(true);
                    }

                }
            }
        });


    }

    /**
     * Clears the row lists first, so setGUIElementsForNextTest no longer finds rows for any test.
     * Then each test is unpaused, deselected, has its scheduler stopped and its GUI flag cleared,
     * and is aborted.
     */
    public void abortDiagnostics() {
        bars.clear();
        imageViews.clear();
        textViews.clear();
        descTextViews.clear();
        if (tests != null) {
            for (Test next : tests) {
                next.bIsPaused = false;
                next.setSelectedToRun(false);
                if(next.getTestProcedure().scheduler != null)
                    next.getTestProcedure().scheduler.shutdown();
                next.getTestProcedure().isProcessingGUI =false;
                next.abort();
            }
        }

        // Goes through the shared instance, which may differ from this object if several were
        // constructed.
        if(get() != null){
			get().resetGUIAfterHWTest();
		}

        allTestsFinished = true;
		hardwareTestProcedure = null;
		currentTest = null;

    }//end abortDiagnostics

    /**
     * Starts all added tests and sets the results to the ProgressBars.
     */
    public void startTests(Activity caller, long callerID) {
		// A non-null caller replaces the context that messages and views are resolved against.
		if (caller != null) {
            ctx = caller;
        }
        if (solutions != null) {
            solutions.clear();
        } // reset any solution here

        // Run the test again after it was selected by a click on the GUI
        if (runSingleTest && clickedTestIdx < tests.size()) {
			Test clickedTest = tests.get(clickedTestIdx);
			clickedTest.getTestProcedure().reportTestStatusToGUI();
        }

		runSingleTest = false;// reset clicked tests
        // Stops schedulers left over from an earlier run and clears pauses, so no old timer fires
        // into the new run. Which tests run depends only on each test's selected flag.
        for (Test next : tests) {
            if (next.getTestProcedure().scheduler != null)
                next.getTestProcedure().scheduler.shutdown();

            next.bIsPaused = false;
        }
        // Reset before the first test starts, so a run that finishes at once stays finished.
        allTestsFinished = false;
        if (tests.size() > 0) {
            completeTestAndRunNext(null, callerID);
        }

    }//end startTests

    /**
     * Sets up the fixes.
     */
    private void setUpFixes() {
        // Every test, not only failed ones, is marked for a fix and contributes its proposal if it
        // has one. The first test becomes the shared instance's current test.
        solutions.clear();
        for (Test nextTest : tests) {
            nextTest.setSolutionSelectedToRun(true);
            if (nextTest.getProposedSolution() != null) {
                solutions.add(nextTest.getProposedSolution());
            }
        }
        if (tests.size() > 0) {
            Diagnostics.get().currentTest = tests.get(0);
        }
    }//end setUpFixes

    /**
     * @param listener    The listener for the notifications.
     * @param failedTests - A List<Test> containing all failed tests.
     */
    public void startFixes(Solution.ProgressListener listener, List<Test> failedTests, ViewGroup container) {
        // Builds solutions from failedTests in their order and starts only the first one. Others
        // are started later by completeFixAndRunNext through the selected flags set here.
        solutions.clear();
        for (Test nextTest : failedTests) {
            nextTest.setSolutionSelectedToRun(true);
            if (nextTest.getProposedSolution() != null) {
                solutions.add(nextTest.getProposedSolution());
            }
        }
        if (failedTests.size() > 0) {
            Diagnostics.get().currentTest = failedTests.get(0);
        }
        if (solutions.size() > 0) {
            // Looks up the test that proposed the first solution, so the fix starts for its own
            // test rather than for the first failed test.
            Test firstFixable = findTestForSolution(solutions.get(0), failedTests);
            Diagnostics.get().currentTest = firstFixable;
            solutions.get(0).start(listener, firstFixable, container);
        }


    }//end startFixes

    /**
     * @param failedTests The tests for which fixes should be done.
     */
    public void startFixes(boolean auto, Solution.ProgressListener listener, List<Test> failedTests, ViewGroup container) {
        // Solutions come from the full test list through setUpFixes. With auto, the first one is
        // started against the first entry of failedTests, which must not be empty then.
        setUpFixes();
        if (solutions.size() > 0 && auto) {
            solutions.get(0).start(listener, failedTests.get(0), container);
        }
    }//end startFixes

    public void startFixById(int solIdx, Solution.ProgressListener listener, List<Test> failedTests, ViewGroup
            container) {
        if (solutions.size() > 0 && failedTests.size() > 0) {
            // solIdx must be below solutions.size(); the fix runs for the test it was offered for.
            Test solTest = findTestForSolution(solutions.get(solIdx), failedTests);
            solutions.get(solIdx).start(listener, solTest != null ? solTest : failedTests.get(0), container);
        }
        // Clearing the flags on the failed tests means completeFixAndRunNext will not start any of
        // their solutions after this fix.
        for (Test next : failedTests) {
            next.setSolutionSelectedToRun(false);
        }
    }//end

    /**
     * Matches by identity on the proposed solution object and returns the first test that proposed
     * it, or null.
     */
    private static Test findTestForSolution(Solution solution, List<Test> candidates) {
        for (Test next : candidates) {
            if (next.getProposedSolution() == solution) {
                return next;
            }
        }
        return null;
    }


    /**
     * Call this method to set (some of) the properties for the diagnostics GUI.
     */
    public void initTestsGUI(ViewGroup testContainer, ScrollView scrollContainer, int layoutId, int titleElId, int descElId, int imageElId, int progressElId) {
        allTestsFinished = false;
        this.testContainer = testContainer;
        currentTest = null;
        this.scrollContainer = scrollContainer;
        runSingleTest = false;
        testViews.clear();
        // The click handlers index into this copy, so they keep the tests as they were at build
        // time even if tests is replaced later.
        final ArrayList<Test> testsInGroup = new ArrayList<>(tests);
        solutions.clear();
        int ordernr = 0;
        String groupTitle = "";
        boolean bShowTestGroupHeaders = ctx.getResources().getBoolean(R.bool.diag_test_group_header_show);

        bars.clear();
        imageViews.clear();
        textViews.clear();
        descTextViews.clear();
        for (int i = 0; i < testsInGroup.size(); i++) {
            LayoutInflater inf = LayoutInflater.from(ctx);
            final ViewGroup testView = (ViewGroup) inf.inflate(layoutId, new RelativeLayout(ctx), false);
            //FIXME change to use custom views
            final TextView barLabel = (TextView) testView.findViewById(titleElId);
            final TextView desc = (TextView) testView.findViewById(descElId);
            ProgressBar bar = (ProgressBar) testView.findViewById(progressElId);
            ImageView imageView = (ImageView) testView.findViewById(imageElId);

            // A header is added each time the group title changes from the previous test's. A
            // group split by other tests in the list therefore gets more than one header.
            if (bShowTestGroupHeaders && !groupTitle.equals(testsInGroup.get(i).getTestGroup().getTitle())) {
                TextView headerView = new TextView(ctx);
                headerView.setPadding((int) ctx.getResources().getDimension(R.dimen.doubleDefaultSpacing), 0, 0, 0);
                headerView.setText(testsInGroup.get(i).getTestGroup().getTitle());
                headerView.setTextColor(ctx.getResources().getColor(R.color.diag_color_accent));
                this.testContainer.addView(headerView);
                // Counts headers added so far, so each row's child index minus this count gives
                // its test index.
                ++ordernr;//because now testGroupheaders are added
                groupTitle = testsInGroup.get(i).getTestGroup().getTitle();
            }
            bars.add(bar);
            desc.setText(testsInGroup.get(i).getDescription());
            textViews.add(desc);
            imageViews.add(imageView);
            descTextViews.add(barLabel);
            barLabel.setText(testsInGroup.get(i).getTitle());

            this.testContainer.addView(testView);
            // Example: header A, test 0, test 1, header B, test 2 gives test 2 child index 4 and
            // finalOrdernr 2, which yields index 2.
            final int finalOrdernr = ordernr;
            testView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Get index of the progress bar.
                    clickedTestIdx = testContainer.indexOfChild(testView);
                    if (bShowTestGroupHeaders)
                        clickedTestIdx = clickedTestIdx - finalOrdernr; // takes group boundary into consideration
                    // indexOfChild returns -1 when the row is no longer in the container, and the
                    // click is dropped then.
                    if (clickedTestIdx == -1)
                        return;

                    if (testsInGroup.get(clickedTestIdx) != null)
                        testsInGroup.get(clickedTestIdx).callerID = CALLER_ID_UI;


					// After the run, the click only shows the result and description with an OK
					// button. During the run, a dialog with Cancel as the positive text and Run
					// Test as the negative text is shown. A false answer therefore means running
					// the test, as onAnswerFromListener expects.
					if (allTestsFinished) {
						getCurrentListener().onMessageToListener(null, MSG_ID_TEST_CLICK, DiagMessageType.INFO, testsInGroup.get
										(clickedTestIdx).getTitle(),
								testsInGroup.get(clickedTestIdx).getResultMessage() + "\n\n" +
										testsInGroup.get(clickedTestIdx).getDescription(),
								ctx.getString(R.string.OK), "", testsInGroup.get(clickedTestIdx).getResultEvaluationImageResId());
					} else {
						getCurrentListener().onMessageToListener(testsInGroup.get(clickedTestIdx), MSG_ID_TEST_CLICK, DiagMessageType.YESORNO, testsInGroup.get
										(clickedTestIdx).getTitle(),
								testsInGroup
										.get(clickedTestIdx).getResult() == null | testsInGroup.get(clickedTestIdx).getResultEvaluation() == 0 ?
										testsInGroup.get(clickedTestIdx).getDescription() :
										testsInGroup.get(clickedTestIdx).getResultMessage() != null ?
												testsInGroup.get(clickedTestIdx).getResultMessage() + "\n\n" +
														testsInGroup.get(clickedTestIdx).getDescription()
												: testsInGroup.get(clickedTestIdx).getDescription(),
								ctx.getString(R.string.CANCEL), ctx
										.getString(R.string.RUN_TEST), 0);
					}


                }
            });

            testViews.add(testView);
        }//end add gui elements in loop

    }//end initTestsGUI


	/**
	 * Stores the view ids that hardware test procedures and resetGUIAfterHWTest look up in the
	 * current activity. Until this is called, resetGUIAfterHWTest does nothing.
	 */
	public void initHardwareTestsGUI(int hwTestContainerID, int hwCustomLayoutID, int mainLayoutID, int actionID, int repeatID, int skipID, int imgID, int counterTxtID, int titleTxtID, int msgTxtID) {
		HardwareTestProcedure.hwTestContainerID = hwTestContainerID;
		HardwareTestProcedure.hwCustomLayoutID = hwCustomLayoutID;
		HardwareTestProcedure.mainLayoutID = mainLayoutID;
		HardwareTestProcedure.actionID = actionID;
		HardwareTestProcedure.repeatID = repeatID;
		HardwareTestProcedure.skipID = skipID;
		HardwareTestProcedure.imgID = imgID;
		HardwareTestProcedure.counterTxtID = counterTxtID;
		HardwareTestProcedure.titleTxtID = titleTxtID;
		HardwareTestProcedure.msgTxtID = msgTxtID;
	}

	/**
	 * Stores the fix view ids shared by all fix procedures, and clears the memory fix flag so that
	 * fix can run again in this fix session.
	 */
	public void initFixesGUI(int btnFixId, int btnSkipId, int titleId, int commonGUIId, int fixesContainerId) {
        FixProcedure.btnFixID = btnFixId;
        FixProcedure.btnSkipID = btnSkipId;
        FixProcedure.titleID = titleId;
        FixProcedure.commonGUIID = commonGUIId;
        FixProcedure.fixesContainerID = fixesContainerId;

        MemoryFixProcedure.alreadyFixedSDMemory = false;
    }

    /**
     * Sets different preloaded fonts, specified in the resource file.
     */
    private void setFonts() {
        // If either asset fails to load, the warning is logged and the fonts stay as they were,
        // which is null on a first run.
        try {
            fontCommon = Typeface.createFromAsset(ctx.getAssets(), ctx.getString(R.string.fontPathCommon));
            fontHeader = Typeface.createFromAsset(ctx.getAssets(), ctx.getString(R.string.fontPathBold));
        } catch (Exception r) {
            Logger.warn("Diagnostics", "Could not load fonts");
        }

    }//end setFonts

    /**
     * Shows the fixes results and updates their corresponding graphics/text, and shows them in a list.
     *
     * @param testsWithFixes - A List<Test> with all successful and failed tests.
     * @param container      - The container where the fixes will be displayed.
     * @param testEl         - The layout of a child of the container.
     * @param titleElId      - The title view of the testEl instance.
     * @param descElId       - The description view of the testEl instance.
     * @param imgElId        - The image view of the testEl instance.
     */
    public void initFixesResultsView(List<Test> testsWithFixes, LinearLayout container, int testEl, int titleElId,
                                     int descElId, int imgElId) {

        // Reset the container
        if (getCurrentActivity().findViewById(FixProcedure.fixesContainerID) != null) {
            getCurrentActivity().findViewById(FixProcedure.fixesContainerID).setVisibility(View.GONE);
            getCurrentActivity().findViewById(FixProcedure.commonGUIID).setVisibility(View.VISIBLE);
        }
        // Appends one row per test with a solution and does not clear the container, so calling
        // this twice shows duplicate rows.
        ArrayList<Test> testsWithSolutions = DiagnosticsModel.get().findTestsWithSolutions(testsWithFixes);

        for (int i = 0; i < testsWithSolutions.size(); i++) {

            Solution solution = testsWithSolutions.get(i).getProposedSolution();

            int solutionResult = solution.getSolutionResult();
            int ivSourceImg;
            // Result codes: 1 shows the ok icon, 2 shows the skipped icon, and any other value,
            // including a fix not run yet, shows the problem icon.
            if (solutionResult == 1) { // fixed
                ivSourceImg = img_status_ok;
            } else if (solutionResult == 2) { // skipped
                ivSourceImg = img_status_skipped;
            } else {
                ivSourceImg = img_status_problem;
            }

            // Load the child and fill it with the correct info
            LayoutInflater inf = LayoutInflater.from(ctx);
            final ViewGroup testView = (ViewGroup) inf.inflate(testEl, new RelativeLayout(ctx), false);
            //FIXME change to use custom views
            final TextView barLabel = (TextView) testView.findViewById(titleElId);
            final TextView desc = (TextView) testView.findViewById(descElId);
            ImageView img = (ImageView) testView.findViewById(imgElId);
            img.setVisibility(View.VISIBLE);
            barLabel.setText(testsWithSolutions.get(i).getTitle());
            img.setImageResource(ivSourceImg);
            desc.setText(solution.getDesription());

            // Add to the root container
            container.addView(testView);
        }
    }

    // PRIVATE HELPERS

    private void setGUIElementsForNextTest(ProgressBar bar, final TextView txtView
            , ImageView imView) {

        // Stores the row in fields so the next call to start a non-interactive test can hand it
        // over. The scroll and visibility work is posted to the UI thread.
        this.bar = bar; //assert always module scope
        this.txtView = txtView;
        this.imView = imView;
        if (getCurrentActivity() != null) {
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentTest != null) {
                        int yPos;
                        try {
                            // Scrolls to the row's real position. If the row lookup fails, the
                            // offset is estimated as the converted row height times the test
                            // index, so a height of 60 at index 3 gives 180.
                            yPos = (int) testViews.get(tests.indexOf(currentTest)).getY();
                        } catch (Exception e) {
                            yPos = OSUtils.getDip(ctx, ((ViewGroup) txtView.getParent()).getMeasuredHeight()) * tests
                                    .indexOf(currentTest);
                        }
                        scrollContainer.smoothScrollTo(0, yPos);//ATTENTION: LAYOUT_SCROLL must be removed with
                        // flags for focusable objects if new object should be focused
                    }
                    // The description text is hidden while a non-interactive test runs in its row.
                    // Interactive tests keep it visible.
                    if (currentTest == null || !currentTest.isInteractive()) {
                        txtView.setVisibility(View.INVISIBLE);
                    }
                }
            });

        }

    }//end setGUIElementsForNextTest

    /**
     * Clears the flag on the current test's solution, then starts the first test in the list whose
     * solution is still selected and present. It returns after one start. When none is left, the
     * fix run is marked finished.
     */
    public void completeFixAndRunNext(Solution.ProgressListener listener, ArrayList<Test> testsWithSolutions) {
        // Set the completed test to false, so it is not traversed again.
        if (currentTest != null)
            currentTest.setSolutionSelectedToRun(false);

        // Start the next selected solution
        for (Test next : testsWithSolutions) {
            // currentTest is assigned before the flag check, so skipped tests pass through it. The
            // final value comes from the started test or the null set after the loop.
            currentTest = next;
            if (!next.isSolutionSelectedToRun())
                continue;

            if (next.getProposedSolution() != null) {

                // Fixes are shown in the activity's diagfixescontainer. This needs a current
                // activity.
                next.getProposedSolution().start(listener, next, (ViewGroup) getCurrentActivity().findViewById(R.id.diagfixescontainer));
                return;
            } else {
                continue;
            }
        }
        allTestsFinished = true;
        currentTest = null;

    }//end completeFixAndRunNext

    public ArrayList<Test> getTestsWithSolutions() {
        ArrayList<Test> testsWithSolutions = new ArrayList<>();

        // Reads the shared instance's tests, not this object's, and returns an empty list when
        // there are none.
        if(get().tests == null)
        return testsWithSolutions;

        for (Test next : get().tests) {

            if (next.getProposedSolution() != null) {
                testsWithSolutions.add(next);
            }
        }

        return testsWithSolutions;
    }//end getTestsWithSolutions()


    /**
     * Retrieve the parsed issue groups, parsing them first if needed.
     */
    public List<IssueGroup> getIssues() {
        // Parses lazily: an empty list is treated the same as null and triggers parsing again.
        if (DiagnosticsModel.get().issueGroups == null || DiagnosticsModel.get().issueGroups.size() < 1) {
            DiagnosticsModel.get().parseIssues();
        }

        return DiagnosticsModel.get().issueGroups;
    }

    /**
     * Resumes all tests and the current fix procedure.
     */
    public void resume() {
        // Every test is resumed, while pause below only pauses the current one.
        if (tests == null) {
            Timber.w("Diagnostics.resume() = tests == null");
            return;
        }

        for (Test next : tests) {
            next.resume();
        }
        if (currentFixProcedure != null) {
            currentFixProcedure.resume();
        }
    }

    public void pause() {
        if (currentTest != null)
            currentTest.pause();

        if (currentFixProcedure != null) {
            currentFixProcedure.pause();
        }
    }//end pause

    public void delegateActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to both the current test procedure and the current fix procedure, and each
        // filters by its own request code.
        if (currentTest != null) {
            currentTest.getTestProcedure().onActivityResult(requestCode, resultCode, data);
        }
        if (currentFixProcedure != null) {
            currentFixProcedure.onActivityResult(requestCode, resultCode, data);
        }

    }//end delegateActivityResult

    public void delegateConfigurationChanged(Configuration newConfig) {
        // Only hardware test procedures receive configuration changes.
        if (currentTest != null && currentTest.getTestProcedure() instanceof HardwareTestProcedure) {
            HardwareTestProcedure hwTestProc = (HardwareTestProcedure) currentTest.getTestProcedure();
            if(hwTestProc != null){
                hwTestProc.onConfigurationChanged(newConfig);
            }
        }
    }

    /**
     * Write the test report asynchronously showing a DialogProgress.
     */
    public void writeTestReport() {
        // The task is kept so cancelWriteTestReport can stop it when the progress message is
        // answered.
        reportWriteTask = new TaskWriteTestReport(new TaskWriteTestReport.OnCompletedListener() {

            @Override
            public void onCompleted() {
            }
        });

        reportWriteTask.execute();
    }

    /**
     * Write the test report asynchronously showing a DialogProgress.
     */
    public void writeTestReport(String customTitle) {
        reportWriteTask = new TaskWriteTestReport(new TaskWriteTestReport.OnCompletedListener() {

            @Override
            public void onCompleted() {
            }
        });
        reportWriteTask.customTitle = customTitle;
        reportWriteTask.execute();


    }//end writeTestReport

    /**
     * Cancel the test report creation task.
     */
    private void cancelWriteTestReport() {
        if (reportWriteTask != null) {
            reportWriteTask.cancel(true);
            reportWriteTask = null;
        }
    }//end cancelTestReport


    /**
     * Takes the group of the first test in the list. currentTest is only consulted when the list
     * is empty.
     */
    public TestGroup getCurrentTestGroup() {
        if (tests != null && tests.size() > 0) {
            return tests.get(0).getTestGroup();
        }
        if (currentTest != null) {
            return currentTest.getTestGroup();//ToDo: check if this case occurs
        }

        return null;
    }

    /**
     * This method is called from the UI when it delivers a message
     *
     * @param id
     * @param answer
     */
    public void onAnswerFromListener(long id, boolean answer) {
		// Every answer first goes to the current test procedure and fix procedure. The id-specific
		// handling below runs after both.
		if (get().currentTest != null && get().currentTest.getTestProcedure() != null) {
            get().currentTest.getTestProcedure().onAnswerFromListener(id, answer);
        } else {
            Timber.w("onAnswerFromListener - currentTest == null, could not forward answer");
        }
        // This accounts for the fix status objekt, forwarding the answer to fix procedure
        if (currentFixProcedure != null) {
            currentFixProcedure.onAnswerFromListener(id, answer);
        }

        if (id == MSG_ID_TEST_CLICK) {
            if (!answer && tests != null && tests.size() > 0) {
                // A false answer is the Run Test button of the click dialog. The clicked test
                // reruns if the run is still going or the test is interactive, and this bypasses
                // the normal sequence through runSingleTest.
                currentTest = tests.get(clickedTestIdx);
                if (!allTestsFinished | (currentTest != null && currentTest.isInteractive())) {
                    runSingleTest = true;
                    currentTest = tests.get(clickedTestIdx);
                    // Interactive tests start with just the caller id. Others get their row, and
                    // when no row exists for the index the click is ignored.
                    if (tests.get(clickedTestIdx).isInteractive()) {
                        if (clickedTestIdx < bars.size())
                            setGUIElementsForNextTest(bars.get(clickedTestIdx), textViews.get(clickedTestIdx)
                                    , imageViews.get(clickedTestIdx));//ToDo: need edittext answer?
						hardwareTestProcedure = (tests.get(clickedTestIdx).getTestProcedure() instanceof HardwareButtonTestProcedure) ? ((HardwareButtonTestProcedure) tests.get(clickedTestIdx).getTestProcedure()) : null;
                        tests.get(clickedTestIdx).start(CALLER_ID_UI);

                    } else {// give gui elements
                        if (clickedTestIdx < textViews.size()) {
                            textViews.get(clickedTestIdx).setVisibility(View.INVISIBLE);
                            tests.get(clickedTestIdx).start(bars.get(clickedTestIdx), textViews.get(clickedTestIdx), imageViews.get(clickedTestIdx), CALLER_ID_UI);
                        } else {
                            return;
                        }
                    }
                    // The clicked test is deselected, so a later completeTestAndRunNext does not
                    // run it again.
                    tests.get(clickedTestIdx).setSelectedToRun(false);
                }
            }
        } else if (id == MSG_ID_SHOW_PROGRESSBAR) {
            // The progress message about the report is answered by cancelling the report task.
            cancelWriteTestReport();
        } else if (id == MSG_ID_REENABLE_WIFI) {
            // Wi-Fi is switched back only on a false answer. The saved device snapshot is cleared
            // in both cases.
            if (!answer) {
                NetworkUtils.setWifiEnabled(true, getCurrentActivity());
            }
            DeviceStateSnapshot.clear();
        } else if (id == MSG_ID_REDISABLE_WIFI) {
            if (!answer) {
                NetworkUtils.setWifiEnabled(false, getCurrentActivity());
            }
            DeviceStateSnapshot.clear();
        } else if (id == MSG_ID_TOGGLE_NFC) {
            if (!answer) {
                // The NFC settings action exists from Jelly Bean on. Older versions get the
                // general wireless settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getCurrentActivity().startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                } else {
                    getCurrentActivity().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            } //else returns
        } else if (id == MSG_ID_API_MOBILE_TOGGLE) {
            if (!answer) {
                NetworkUtils.toggleMobileDataConnection(getCurrentActivity());
            }
        } else if (id == MSG_ID_API_ROAMING_TOGGLE) {
            if (!answer) {
                NetworkUtils.toggleMobileDataRoaming(getCurrentActivity());
            }
        } else if (id == MSG_ID_TOGGLE_GPS) {
            if (!answer) {
                getCurrentActivity().startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            }
        } else if (id == MSG_ID_PERMISSIONS_RATIONALE) {
            if (!answer) {
                // Asks for the permission remembered by checkAndRequestPermission. The result
                // comes back through onPermissionGranted under this request code.
                getCurrentActivity().requestPermissions(new String[]{requestedPerm}, REQUEST_PERMISSION_REQ_CODE);
            }
        }

    }//end onAnswerFromListener

    /**
     * Shared by requestPermissions and by the settings screen opened in requestPermission.
     */
    public static final int REQUEST_PERMISSION_REQ_CODE = 5555;

    public void onPermissionGranted(String[] permissions, int[] grantResults) {

        // Both operands are always evaluated. An empty array on either side, as with a cancelled
        // request, ends the call.
        final boolean eitherIsEmpty = permissions.length == 0 | grantResults.length == 0;

        if (eitherIsEmpty) {
            return;
        }
        if (currentTest == null || currentTest.procedure == null) {
            return;
        }
        // Only the first permission and its result are looked at, and only a grant is forwarded to
        // the current test's procedure.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            currentTest.procedure.onPermissionGranted(permissions[0]);
        }
    }

    /**
     * Null before the first constructor call and after cleanup.
     */
    public static Diagnostics get() {
        return Diagnostics.instance;
    }

    /**
     * Cleans up resources that won't need to persist after the diagnostics process finishes. Should be called
     * <code>onDestroy</code> of the enclosing Activity or Service. Not calling this might create a memory
     * leak
     */
    public void cleanup() {
        // XXX register and relinquish the other singletons here
        clearTests();
        // A later constructor call then becomes the new shared instance.
        Diagnostics.instance = null;
    }

    public void subscribeToDiagnostics(BroadcastReceiver subscriber) {
        // Unregistering first lets this be called more than once for the same receiver without it
        // getting each broadcast twice.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(subscriber);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TEST_RESULT);
        intentFilter.addAction(TEST_PROGRESS);
        intentFilter.addAction(FIX_OPTIONS);
        intentFilter.addAction(FIX_RESULT);
        intentFilter.addAction(DIAG_CONTACT_SUPPORT);
        intentFilter.addAction(STATE_CHANGE);
        intentFilter.addAction(DIAG_MESSAGE);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(subscriber, intentFilter);
    }

    public void unsubscribeFromDiagnostics(BroadcastReceiver subscriber) {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(subscriber);
    }

    /**
     * Starts every test of the named group except those with order -1. Each is started at once
     * through runTest, not one after another through completeTestAndRunNext.
     */
    public void runGroup(String testGroupName, long callerID) {
        for (Test test : DiagnosticsModel.get().allTests()) {
            if (test != null && test.getTestGroup().getName().equals(testGroupName)) {
                if(test.getOrderInFlow() == -1)
                    continue;

                if (!runTest(test.getIdaId(), callerID))
                    continue;
            }
        }
    }

    /**
     * Finds the first test with this id across all tests in the model, marks it selected and
     * starts it. Only UI callers also add it to the list, so its row logic applies. Returns false
     * when no test has the id.
     */
    public boolean runTest(int aIdaId, long callerID) {
        for (Test test : DiagnosticsModel.get().allTests()) {
            if (test.getIdaId() == aIdaId) {
                test.setSelectedToRun(true);
				Logger.dbg("TEST FOUND: " + aIdaId);
                if (callerID == CALLER_ID_UI)
                    addTestToList(test);

                test.start(callerID);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the fix silently and then reruns the test with the fix's test id to check it. Returns
     * true once the fix is found, even when no test has that id.
     */
    public boolean runFix(int aIdaId, long callerID) {
        for (Fix fix : DiagnosticsModel.get().getAllFixes()) {
            if (fix.getIDAID() == aIdaId) {
                fix.getFixProcedure().runSilent();
                for (Test test : DiagnosticsModel.get().allTests()) {
                    if (test.getIdaId() == fix.nTestIdaId) {
                        Diagnostics.get().runTest(test.getIdaId(), callerID);
                        break;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public void requestFixOptions(int aFixIdaId) {
        // Every fix with this id is started, with no listener or container, which fixes use to
        // offer their options.
        for (Fix fix : DiagnosticsModel.get().getAllFixes()) {
            if (fix.getIDAID() == aFixIdaId) {
                fix.doStart(null, null);
            }
        }
    }

    public JSONObject getFixResultAsJSON(Fix aFix, int evaluation) {
        JSONObject fixResult = new JSONObject();
        try {
            fixResult.put(FIX_RESULT_JSON_EVAL_KEY, evaluation);
            // A missing result message is written as "-", so the key is always present.
            fixResult.put(FIX_RESULT_JSON_MESSAGE, aFix.sFixResult == null ? "-" : aFix.sFixResult);
            fixResult.put(FIX_RESULT_JSON_IDA_ID_KEY, aFix.getIDAID());
            fixResult.put(FIX_RESULT_JSON_TEST_IDA_ID_KEY, aFix.nTestIdaId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fixResult;
    }

    private void sendMessage(DiagMessage message, long callerID) {
        Intent intent = new Intent(DIAG_MESSAGE);
        intent.putExtra(EXTRA_CALLER_ID, callerID);
        intent.putExtra(EXTRA_DIAG_MSG, message);
        // Delivered at once: receivers run on the calling thread before this returns. Progress
        // updates below are sent asynchronously instead.
        LocalBroadcastManager.getInstance(ctx).sendBroadcastSync(intent);
    }

    public void sendStateChange(String state) {
        Intent intent = new Intent(STATE_CHANGE);
        intent.putExtra(EXTRA_DIAG_STATE, state);
        LocalBroadcastManager.getInstance(ctx).sendBroadcastSync(intent);
    }

    private void testProgress(float value, long callerID) {
        Intent intent = new Intent(TEST_PROGRESS);
        intent.putExtra(EXTRA_CALLER_ID, callerID);
        intent.putExtra(EXTRA_TEST_PROGRESS, value);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public void sendFixOptions(int aIdaId, List<FixOption> aOptions, String aText) {
        Intent intent = new Intent(FIX_OPTIONS);
        // The cast requires the list implementation to be Serializable, as ArrayList is. Any other
        // list type throws here.
        intent.putExtra(EXTRA_FIX_OPTIONS, (Serializable) aOptions);
        intent.putExtra(EXTRA_IDA_ID, aIdaId);
        intent.putExtra(EXTRA_FIX_TEXT, aText);
        LocalBroadcastManager.getInstance(Diagnostics.get().ctx).sendBroadcast(intent);
    }

    public void sendFixResult(String aResultMessage) {
        Intent intent = new Intent(Diagnostics.FIX_RESULT);
        intent.putExtra(EXTRA_FIX_RESULT, aResultMessage);
        LocalBroadcastManager.getInstance(Diagnostics.get().ctx).sendBroadcast(intent);
    }

    public JSONObject getFixOptionsAsJSON(List<FixOption> aOptions) {
        // Produces an object with a "data" array holding title, package and selected state for
        // each option, in list order.
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray jsonArray = new JSONArray();

            for (FixOption option : aOptions) {
                JSONObject jsonOption = new JSONObject();
                jsonOption.put(FIX_OPTION_JSON_TITLE_KEY, option.title);
                jsonOption.put(FIX_OPTION_JSON_PACKAGE_KEY, option.packageName);
                jsonOption.put(FIX_OPTION_JSON_IS_SELECTED_KEY, option.isSelected);
                jsonArray.put(jsonOption);
            }

            jsonObject.put("data", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public void clearTests() {
        if (tests != null) {
            // Replacing the list as well as clearing it also covers a null list.
            tests.clear();
        }

        // tests is replaced by a new empty list here.
        tests = new ArrayList<>();
        currentTest = null;
    }

    public int getTestListSize() {
        if (tests == null) {
            return 0;
        }
        return tests.size();
    }

    public void addTestToList(Test test) {
        if (tests == null) {
            tests = new ArrayList<>();
        }
        // Duplicates are rejected by equals, so runTest can add the same test on each UI call
        // without growing the list.
        if (!tests.contains(test)) {
            tests.add(test);
        }
    }

    public void requestPermission(String action) {
        // Opens the settings screen for the given action, scoped to this app's package. The result
        // comes back under REQUEST_PERMISSION_REQ_CODE.
        Intent intent = new Intent(action, Uri.parse("package:" + ctx.getPackageName()));
        Diagnostics.get().getCurrentActivity().startActivityForResult(intent, REQUEST_PERMISSION_REQ_CODE);
    }

    public boolean checkAndRequestPermission(Activity activity, String perm) {
        if (activity == null) {
            return false;
        }
        // Up to API 22 permissions are granted at install, so true is returned without a check.
        if (Build.VERSION.SDK_INT <= 22 || activity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else // Should we show an explanation?
        if (activity.shouldShowRequestPermissionRationale(perm)) {
            this.requestedPerm = perm;
            getCurrentListener().onMessageToListener(null, MSG_ID_PERMISSIONS_RATIONALE, DiagMessageType.YESORNO, "",
                    ctx.getString(R.string.PERMISSIONS_RATIONALE), ctx.getString(R.string.CANCEL),
                    ctx.getString(R.string.OK), R.drawable.status_warning);
        } else {
            activity.requestPermissions(
                    new String[]{perm},
                    REQUEST_PERMISSION_REQ_CODE);
        }
        // The request above finishes later, through onPermissionGranted. This return reflects only
        // the state when the call was made.
        return ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED;
    }

    public String getOrderNumber() {
        // Starts from the build serial. It uses the telephony device id instead when phone state
        // may be read, then appends " - " and the date as eight digits, year, month and day.
        String orderNr = Build.SERIAL;
        String dateStr = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
        if (getCurrentActivity() != null && (Build.VERSION.SDK_INT < 23 ||
                getCurrentActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                        PackageManager.PERMISSION_GRANTED)) {
            TelephonyManager telephonyManager = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
            orderNr = telephonyManager.getDeviceId();
        }
        orderNr = orderNr + " - " + dateStr;
        return orderNr;
    }

    public static int SIMGroupId = 1;


    //Domain Specific flow methods
    public static String getEntryCode(Context baseContext) {
        // Returns "" unless the context is an activity whose intent carries an entry_code string
        // extra.
        if (!(baseContext instanceof Activity) || ((Activity) baseContext).getIntent() == null || ((Activity) baseContext).getIntent().getExtras() == null ||
                ((Activity) baseContext).getIntent().getExtras().getString("entry_code") == null) {
            return "";
        }
        return ((Activity) baseContext).getIntent().getExtras().getString("entry_code");
    }

    /**
     * Returns the intent's "bundle" extra, or null for a non-activity context or when the extra is
     * absent.
     */
    private static Bundle getActivityBundle(Context baseContext) {
        if (baseContext instanceof Activity) {
            if (((Activity) baseContext).getIntent() != null && ((Activity) baseContext).getIntent().getBundleExtra("bundle") != null) {
                return ((Activity) baseContext).getIntent().getBundleExtra("bundle");
            }
        }
        return null;

    }

    /**
     * Sends a module_flow broadcast only when the screens flow resource is enabled and the
     * activity has an entry code. It returns whether it was sent.
     */
    public static boolean navEvent(Context baseContext, String module, String exitCode) {
        boolean sent = false;

        if (baseContext.getResources().getBoolean(R.bool.screens_flow_enabled)) {

            if (!getEntryCode(baseContext).isEmpty()) {
                Intent intent = new Intent("module_flow");
                intent.putExtra("module", module);
                if(getActivityBundle(baseContext) != null)
                    intent.putExtra("bundle", getActivityBundle(baseContext));
				// The exit code is prefixed with the entry code, so entry code A with exit code
				// done gives A_done.
				intent.putExtra("exit_code", !getEntryCode(baseContext).isEmpty() ? getEntryCode(baseContext)+"_"+exitCode : exitCode);
                LocalBroadcastManager.getInstance(baseContext).sendBroadcast(intent);

                sent = true;
            }
        }

        return sent;
    }
}
