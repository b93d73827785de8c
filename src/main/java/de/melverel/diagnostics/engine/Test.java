/*
 * Models one diagnostic step. It is built from XML attributes by initialize or filled directly by
 * setParams. It creates its procedure class by reflection, runs it, and turns the outcome into an
 * integer evaluation that indexes the TestResult.Evaluation tables. start() registers the test as
 * Diagnostics' current test, hides the status views and hands control to the procedure. The
 * procedure then calls back onCompleted, onResultImpossible or onException, and skips come in
 * through onSkipped or skipOnPrereqMissing. Each of these outcome paths ends in reportCompletion,
 * which clears the current test, deselects this test, may trigger onAllTestsDone, and broadcasts
 * the test with its callerID.
 */
package de.melverel.diagnostics.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.math.MathUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.SerializableObject;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Represents a Test in the Diagnostics flow
 * 
 */
public final class Test extends SerializableObject implements Comparable<Test> {

	private static final long serialVersionUID = 282829694094308954L;

	private final String TAG = "Test";

    /**
     * In this class only onTestProgress (from updateProgress) and onMessageToListener (from
     * onException) are invoked, always through Diagnostics' current listener.
     */
    public interface ProgressListener {

        /**
         * Is called when test execution advances some %
         */
        void onTestProgress(Test test, float fProgressInPercent);

        /**
         * Is called when a imported class sends a message to the UI
         *
         * @param test with this test
         */
        void onMessageToListener(Test test, long callerID, DiagMessageType type, String messageType,
                String messageContent1, String messageContent2, String messageContent3,
                int nResourceId);

        /**
         * Is called when testprocedure is done (test results available)
         */
        void onTestCompleted(Test test);

    }



    // Test relevant properties
    private int nIdaId;
    String sName;
    int nOrder;

    /**
     * Set by start(long) and skipOnPrereqMissing, sent as "extra_caller_id" in the completion
     * broadcast, then reset to -1 once the intent has been built.
     */
    public long callerID;

    int nIndexInFlow;      // total order in diag flow
    private int nTitleResId;
    private boolean bIsInteractive;
    private int nDescriptionResId;

    private boolean bIsSelectedToRun;

    TestGroup testGroup;
    private Class<? extends TestProcedure> procedureClass;
    /**
     * Final, so callers holding the result of getExtrasBundle keep a valid reference;
     * resetExtrasBundle empties it in place instead of replacing it.
     */
    private final Bundle extrasBundle = new Bundle();

    /**
     * Transient, so it is not part of the serialized test; start() fills it only for interactive
     * tests whose context is an Activity.
     */
    transient public ViewGroup testContainer;

    public void resetExtrasBundle() {
        extrasBundle.clear();
    }
    public Bundle getExtrasBundle() {
        return extrasBundle;
    }

    TestProcedure procedure;

    /**
     * While true, updateProgress drops progress reports rather than queueing them; pause and
     * resume toggle it.
     */
    boolean bIsPaused = false;

    ResultEvaluator resultEvaluator;

    /**
     * Used as an index into TestResult.Evaluation arrays (IMG_RES_ID,
     * STR_STD_RESULT_MESSAGE_RES_ID, STR_ATT_VALUE), so it must stay within their bounds; each
     * completion path overwrites it.
     */
    public int nResultEvaluation = 0;

    /**
     * Comes from the matched filter in onCompleted; abort and the skip, impossible and exception
     * paths set it back to null.
     */
    private Solution proposedSolution = null;
    private boolean bIsSolutionSelectedToRun = false;

    /**
     * Holds messages to user that were sent during the test.
     */
    TestResult result = null;

    /**
     * Tests that must be ok to allow test run
     */
    final List<Test> prerequisites;

    /**
     * Consulted first by getResultMessage; the skip, impossible and exception paths clear it so an
     * old filter message is not shown.
     */
    private ResultEvaluationFilter matchedFilter;

    public void setResult(TestResult result) {
    }

    @Override
    protected void initializeTransientFields() {
    }

    public Test(){
        // Prerequisites start empty; getFirstMissingPrereq compares them to flow tests by ida id
        // only.
        this.prerequisites = new ArrayList<Test>();
    }

    /**
     * Sets identity fields without XML; procedureClass, procedure and the title and description
     * ids are left as they are, so start() skips running when no procedure exists.
     */
    public void setParams(TestGroup testGroup, int nOrder, int nIdaId, String sName, boolean bIsInteractive) {
        this.testGroup = testGroup;
        this.nOrder = nOrder;
        this.nIdaId = nIdaId;
        this.sName = sName;

        this.bIsInteractive = bIsInteractive;
    }


    /**
     * order and ida_id go through Integer.valueOf, so a non-numeric value throws
     * NumberFormatException. Any failure to load or instantiate the procedure is logged and
     * rethrown as RuntimeException, which stops configuration loading for this test.
     */
    public void initialize(Attributes patts, TestGroup testGroup){
        this.testGroup = testGroup;
        this.nOrder = Integer.valueOf(XMLUtils.getAttribute(patts, "order", "test"));
        this.nIdaId = Integer.valueOf(XMLUtils.getAttribute(patts, "ida_id", "test"));
        this.sName = XMLUtils.getAttribute(patts, "name", "test");

        this.bIsInteractive = Boolean.valueOf(XMLUtils.getAttribute(patts, "is_interactive", "test"));

        String classNamePath = getAbsolutePath(XMLUtils.getAttribute(patts, "procedure", "test"));
            try {
                this.procedureClass = (Class<? extends TestProcedure>) Class.forName(classNamePath);
                createTestProcedure();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("SmartphoneHilfe", "Exception in /engine/test: ", e);
                throw new RuntimeException("Procedure class " + classNamePath + " not found!");
            }
        this.nTitleResId = XMLUtils.getResIdOfAttribute(patts, "title", "test", "string");
        this.nDescriptionResId = XMLUtils.getResIdOfAttribute(patts, "description", "test_group", "string");
    }

    // relative class names (starting with '.') are resolved against the tests package
    private String getAbsolutePath(String classNamePath) {
        // Example: ".wifi.WifiTest" becomes "de.melverel.diagnostics.tests.wifi.WifiTest". Names
        // without a leading dot are used unchanged.
        return classNamePath.startsWith(".") ?
                "de.melverel.diagnostics.tests" + classNamePath :
                classNamePath;
    }

    /**
     * newInstance needs an accessible no-argument constructor. The back-link lets the procedure
     * reach this test for its callbacks. Each call replaces the previous procedure and its state.
     */
    private void createTestProcedure() throws InstantiationException, IllegalAccessException {
        procedure = procedureClass.newInstance();
        procedure.test = this;
    }
    public boolean isInteractive() {
        return bIsInteractive;
    }

    public boolean isPaused(){
        return bIsPaused;
    }

    /**
     * Only a negative order is rejected; duplicate orders pass.
     */
    public void verify() throws ConfigurationException {
        if (nOrder < 0) throw new ConfigurationException("order in Test must be >= 0");
    }

    /**
     * Guarded so a second evaluator element for the same test fails loudly instead of silently
     * replacing the first.
     */
    public void initializeResultEvaluator(Attributes patts) throws Exception {
        if (this.resultEvaluator != null)
            throw new RuntimeException("Result evaluator already initialized!");
        this.resultEvaluator = new ResultEvaluator(patts);
    }


    /**
     * Stores the caller id and executes the TestProcedure.
     * @param callerID - id identifying the originating caller
     */
    public final void start(long callerID) {
        this.callerID = callerID;
		start();
	}

    /**
     * Executes the TestProcedure; interactive tests are run with the current activity.
     */
    public final void start() {

        // grab testContainer from its activity
        if (Diagnostics.get().ctx instanceof Activity && isInteractive()) {
            // findViewById returns null when the current layout has no view with that id, leaving
            // testContainer null.
            testContainer = (ViewGroup) ((Activity) Diagnostics.get().ctx).findViewById(HardwareTestProcedure.hwTestContainerID);
        }
        // Cleared so getResult returns null while the test runs, until a completion path stores a
        // new result.
        this.result = null;

        // Set before the procedure runs and cleared again in reportCompletion.
        Diagnostics.get().currentTest = this;

		// Views may only be touched on the UI thread, hence runOnUiThread; the guard skips this
		// when there is no activity or procedure.
		if (Diagnostics.get().getCurrentActivity()!=null && getTestProcedure()!=null) Diagnostics.get().getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getTestProcedure().statusImg != null) getTestProcedure().statusImg.setVisibility(View.GONE);
				if (getTestProcedure().resultTxt != null) getTestProcedure().resultTxt.setVisibility(View.INVISIBLE);
			}
		});

        // set default test duration
        if (procedure != null)
            procedure.durationOfTest = Diagnostics.get().ctx.getResources().getInteger(R.integer.min_test_duration);

		// Exceptions thrown synchronously by run go to onException, so the test still completes
		// with evaluation 7 and a broadcast instead of hanging.
		try {		
			if (procedure != null) {
	            // Interactive tests with an Activity context get that activity; all others use the
	            // no-argument run.
	            if (Diagnostics.get().ctx instanceof Activity & bIsInteractive)
	            {
	            	procedure.run((Activity)Diagnostics.get().ctx);
	    		}
	            else
	            {
	            	procedure.run();
	            }
			}
		}
		catch (Exception e) {
			// test Procedure was not started
			onException(e);
		}
	}


	/**
	 * Binds the given views to the procedure before starting; it dereferences getTestProcedure
	 * without a check, so the procedure must already exist.
	 */
	public final void start(ProgressBar bar, TextView resultTxt, ImageView statusImg, long callerID) {
        getTestProcedure().bar = bar;
        getTestProcedure().resultTxt = resultTxt;
        getTestProcedure().statusImg = statusImg;

        start(callerID);
    }
    
    /**
     * Delegates to the procedure and drops the proposed solution; it does not itself call
     * reportCompletion.
     */
    public final void abort() {
        procedure.abort();
        proposedSolution = null;
    }

    public void pause(){
        // The flag is set before delegating, so progress sent during the procedure's pause
        // handling is already suppressed.
        bIsPaused = true;
        procedure.pause();
        Logger.verb(TAG, "pause Test");
    }
    public void resume(){
        bIsPaused = false;
        procedure.resume();
        Logger.verb(TAG, "resume Test");
    }

    /**
     * Reloads the TestProcedure from Model
     * @throws Exception 
     */
    public void reload() throws Exception {
        // create new TestProcedure object
        createTestProcedure();
        // update procedure configurations from the model
        DiagnosticsModel.get().reloadTestProcedureConfigurations();
    }

    /**
     * Is called by test when it is completed
     */
    public void onCompleted(TestResult result) {
        // Stored first so the result is kept even when evaluation below fails and the catch
        // reports evaluation 7.
        this.result = result; // store result
        try {
            if (this.resultEvaluator != null) { // if a result evaluator was specified
                // A result that no filter matches is treated as a configuration error and ends in
                // the catch, giving evaluation 7.
                this.matchedFilter = this.resultEvaluator.getMatchingFilter(result);
                if (this.matchedFilter == null)
                    throw new ConfigurationException(
                            "In test " + this.getName() + " no matching filter found to result " + result.toString());

                // read evaluation from filter and use that as evaluation
                this.nResultEvaluation = this.matchedFilter.nEvaluationIfMatches;
                this.proposedSolution = this.matchedFilter.solution;
            } else // no resultEvaluator defined
                this.nResultEvaluation = 4;

            reportCompletion();

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "Error in test " + this.getName() + ": " + e.getMessage() + "\n" + e.toString(), e);
            this.nResultEvaluation = 7; // completion with errors
            reportCompletion();
        }
    }

    /**
     * The order matters: GUI status first, then clearing the current test and selection, then the
     * all-done check, then the broadcast, then the callerID reset.
     */
    private void reportCompletion() {
        
    	// Runs before the null check on Diagnostics.get(), so the GUI is updated even when the
    	// rest of the report is abandoned.
    	if (Diagnostics.bShowGUIInTests && getTestProcedure()!=null) getTestProcedure().reportTestStatusToGUI();

    	if (Diagnostics.get() == null) {
    		Logger.error(TAG, "Diagnostics == null, can't report Test completion");
    		return;
    	}
    	
        Diagnostics.get().currentTest = null;
        // Deselected before allTestsDone is asked, so this test is already marked as executed at
        // that point.
        setSelectedToRun(false);    // test 'executed' now

        Diagnostics.bSilentTest = true;

        if (Diagnostics.get().allTestsDone())
            Diagnostics.get().onAllTestsDone();

        Intent intent = new Intent("result_test");
        intent.putExtra("extra_test_result", this);
        intent.putExtra("extra_caller_id", callerID);
        // Synchronous delivery runs the receivers before this method returns. It is used when the
        // group's ida id is 5 or the GUI is off. Otherwise delivery is queued.
        if (this.testGroup.getIdaId()==5 || !Diagnostics.bShowGUIInTests)
        	LocalBroadcastManager.getInstance(Diagnostics.get().ctx).sendBroadcastSync(intent);
        else
        	LocalBroadcastManager.getInstance(Diagnostics.get().ctx).sendBroadcast(intent);
        // Reset only after the intent has copied the id.
        callerID = -1;
    }

    /**
     * Skips Test
     */
    public void onSkipped() {
        // Evaluation 1 with an empty TestResult, so getResultMessage falls back to the standard
        // message for 1.
        nResultEvaluation = 1;
        result = new TestResult();
        proposedSolution = null;
        matchedFilter = null;
        reportCompletion();
    }

    void skipOnPrereqMissing(Test prereq, long callerID) {
        this.callerID = callerID;
    	result = new TestResult();
    	// The template's "$TEST" is replaced by the prerequisite's title. For example, a template
    	// that reads "needs $TEST" with the title "WiFi" becomes "needs WiFi".
    	this.result.comment = Diagnostics.get().ctx.getString(R.string.TEST_PREREQS_MISSING_MESSAGE).replace("$TEST", prereq.getTitle());
    	proposedSolution = null;
        matchedFilter = null;
        nResultEvaluation = 3;
        // With the GUI on, getTestProcedure() must not be null here.
        if (Diagnostics.bShowGUIInTests)
        	getTestProcedure().reportTestStatusToGUI();
        reportCompletion();
    }
    
    /**
     * Completes the Test without a determinable result
     */
    public void onResultImpossible(String message) {
        // The message serves as both readable result and comment, so getReadableResult and
        // getResultMessage both return it.
        nResultEvaluation = 3;
        result = new TestResult();
        result.readableResult = message;
        result.comment = message;
        proposedSolution = null;
        matchedFilter = null;
        reportCompletion();
    }

    /**
     * Is called when test throws an exception
     */
    public void onException(Exception e) {       
        e.printStackTrace();
        nResultEvaluation = 7;
        result = new TestResult();
        // getMessage may be null; getResultMessage then falls back to the standard message for
        // evaluation 7.
        result.comment = e.getMessage();
        proposedSolution = null;
        matchedFilter = null;
        
        // send error message to UI
        Diagnostics.get().getCurrentListener().onMessageToListener(this, 0, DiagMessageType.ERROR, "Error", e.toString(), "", "", R.drawable.status_problem);
        reportCompletion();
    }

    /**
     * Is called by test to report execution progress
     */
    public void updateProgress(float fProgressInPercent) {
        if (!bIsPaused)
            Diagnostics.get().getCurrentListener().onTestProgress(this, fProgressInPercent);
    }
    
    // Getters & Setters

    public int getIdaId() {
        return nIdaId;
    }

    public String getName() {
        return sName;
    }

    public int getIndexInFlow() {
        return nIndexInFlow;
    }

    public int getOrderInFlow() {
        return nOrder;
    }

    public String getDescription() {
        // Resolved at call time through the Diagnostics context, so the string follows the current
        // locale.
        return Diagnostics.get().ctx.getString(nDescriptionResId);
    }

    public String getTitle() {
        return Diagnostics.get().ctx.getString(nTitleResId);
    }

    public TestProcedure getTestProcedure() {
        return procedure;
    }

    public int getResultEvaluation() {
        return nResultEvaluation;
    }

    public int getResultEvaluationImageResId() {
        // An evaluation outside the array's range throws ArrayIndexOutOfBoundsException.
        return TestResult.Evaluation.IMG_RES_ID[nResultEvaluation];
    }

    public TestResult getResult() {
        return result;
    }

    /**
     * Returns a message that describes the result
     */
    public String getResultMessage() {
        // Priority: the matched filter's message, then the result's comment, then the standard
        // message for nResultEvaluation. With no filter and comment "timeout", the method returns
        // "timeout".
        StringBuilder sResultMessage = new StringBuilder();

        // get message that corresponds to result if available
        boolean bResultMessageMissing = true;
        // A resource id of 0 counts as "filter has no message".
        if (matchedFilter != null && matchedFilter.nMessageResId != 0) {
            sResultMessage.append(Diagnostics.get().ctx.getString(matchedFilter.nMessageResId));
            bResultMessageMissing = false;
        }
        // otherwise get result's associated comment if present
        if (bResultMessageMissing && result != null && result.comment != null) {
            sResultMessage.append(result.comment);
            bResultMessageMissing = false;
        }

        // otherwise return standard message according to result value
        if (bResultMessageMissing)
            return Diagnostics.get().ctx.getString(TestResult.Evaluation.STR_STD_RESULT_MESSAGE_RES_ID[nResultEvaluation]);

        return sResultMessage.toString();
    }

    boolean isSelectedToRun() {
        return bIsSelectedToRun;
    }

    public void setSelectedToRun(boolean bIsSelectedToRun) {
        this.bIsSelectedToRun = bIsSelectedToRun;
    }

    /**
     * Must be called from the startActivityForResult in the activity
     * which was started by this test using startActivityForResult
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        procedure.onActivityResult(requestCode, resultCode, data);
    }

    public TestGroup getTestGroup() {
        return testGroup;
    }

    @Override
    public int compareTo(Test another) {
        // Ordering uses nOrder alone, so two tests with the same order compare as equal.
        return MathUtils.compareInt(nOrder, another.nOrder);
    }

    Test getFirstMissingPrereq() {
        // The outer loop runs over flow tests, so the first failed prerequisite in flow order
        // wins. A prerequisite fails when the flow test with its ida id has evaluation 3 or 6. The
        // prerequisite object from this test's list is returned, not the flow test.
        for (Test test : Diagnostics.get().tests)
            for (Test prereq : this.prerequisites) {
                if (test.getIdaId() == prereq.getIdaId()
                        && (test.nResultEvaluation == 3 || test.nResultEvaluation == 6)) {
                    Logger.dbg("DiagnosticsModel","Test '"+prereq.getName()+"' is prereq of '"+this.sName
                            +" but returned result '"+TestResult.Evaluation.STR_ATT_VALUE[test.nResultEvaluation]+"' (not 'ok'). Prereq not fulfilled'");
                    return prereq;
                }
            }
        return null;
    }

    /**
     * True if the result evaluation counts as an issue
     */
    public boolean isResultAsIssue() {
        // Only evaluations 5 and 6 count as issues.
        return (this.nResultEvaluation == 6 ||
                this.nResultEvaluation == 5);
    }

    /**
     * True if the result evaluation is anything other than ok
     */
    public boolean isResultNotOk() {
        // False only for 4 or for a value outside 0 to 7.
        return (
                this.nResultEvaluation == 0 ||
                this.nResultEvaluation == 1 ||
                this.nResultEvaluation == 2 ||
                this.nResultEvaluation == 3 ||
                this.nResultEvaluation == 5 ||
                this.nResultEvaluation == 6 ||
                this.nResultEvaluation == 7);
    }

    /**
     * True if the result evaluation counts as skipped
     */
    public boolean isResultAsSkipped() {
        // 5 and 6 are issues, not skips; 4 is neither.
        return (
                this.nResultEvaluation == 0 ||
                        this.nResultEvaluation == 1 ||
                        this.nResultEvaluation == 2 ||
                        this.nResultEvaluation == 3 ||
                        this.nResultEvaluation == 7);
    }

    public Solution getProposedSolution() {
        return proposedSolution;
    }

    public boolean isSolutionSelectedToRun() {
        return bIsSolutionSelectedToRun;
    }

    public void setSolutionSelectedToRun(boolean bIsSolutionSelectedToRun) {
        this.bIsSolutionSelectedToRun = bIsSolutionSelectedToRun;
    }

    public String getReadableResult() {
        // Prefers the readable result stored by the procedure and falls back to the prioritized
        // getResultMessage.
        if (this.result != null && this.result.readableResult != null)
            return this.result.readableResult;
        else
            return this.getResultMessage();
    }

    public String getComment() {
        // Unlike getReadableResult, there is no fallback; null when no result or comment exists.
        if (this.result != null && this.result.comment != null)
            return this.result.comment;
        return null;
    }


}
