package de.melverel.diagnostics.utils;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Test;
import de.melverel.diagnostics.engine.TestGroup;
import de.melverel.diagnostics.engine.TestResult;

/**
 * Some useful methods for faster testing and feedback generation.
 */
public class TestsUtils {

	/**
	 * Builds a one-off group and test for a single feedback entry and reports the given result at
	 * once, also to the listener when one is given.
	 */
	public static void generateAndRunFeedbackTest(Test.ProgressListener listener, String testname, int id, int result, Object data, String comment) {
		TestGroup mFeedbackTestgroup=new TestGroup();
		mFeedbackTestgroup.setParameters(13, "FeedbackTestGroup",20, 0,0,0,R.string.TEST_FEEDBACK_PERFORMANCE_TITLE,0,0,0,R.string.TEST_FEEDBACK_PERFORMANCE_DESCRIPTION,false,0);
		mFeedbackTestgroup.setSelectedToRun(true);
		Test mFeedbackTest=new Test();
		TestResult mResult=new TestResult();
		// Only Double, Long and String are copied, so data of any other type, such as Integer, is
		// dropped.
		if (data==null)
		{
			mResult.data=null;
		} 
		else
		{
			if (data instanceof Double)
			{
				mResult.data=((Double)data).doubleValue();
			} 
			else if (data instanceof Long)
			{
				mResult.data=((Long)data).longValue();
			} 
			else if (data instanceof String)
			{
				mResult.data=((String)data);
			}
		}

		mResult.comment=comment;
		// The comment doubles as the human-readable result.
		mResult.readableResult=comment;
		mFeedbackTest.setParams(mFeedbackTestgroup,result,id,testname,false);
		mFeedbackTestgroup.addDynamicTestToGroup(mFeedbackTest);
		// The test must be started before it is completed with the prepared result.
		mFeedbackTest.start();
		mFeedbackTest.onCompleted(mResult);
		if (listener != null)
			listener.onTestCompleted(mFeedbackTest);
	}
}
