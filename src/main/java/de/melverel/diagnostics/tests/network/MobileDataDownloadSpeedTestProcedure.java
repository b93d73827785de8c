package de.melverel.diagnostics.tests.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Formatting;
import de.melverel.diagnostics.utils.network.DLGauge;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.network.WebUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Mobile data download speed test procedure
 * 
 *
 */
public class  MobileDataDownloadSpeedTestProcedure extends TestProcedure implements WebUtils.ProgressCallback {
	
	private static final long serialVersionUID = -7876238081881056221L;

	/**********************
	 * configuration 
	 **********************/
	
	final ArrayList<String> lsURLs = new ArrayList<>();
	
	// measurement 
	private final List<Double> speedsMbps= new ArrayList<>();
	TestResult result;
	
	// the minimum number of succeeded downloads for test completion 
	private int nMinSuccessfulDownloads =1;
	
	// the maximum time from the last download progress to the 
	// timeout alert (in milliseconds)
	private long nTimeoutMsecIfNoProgress = 10000;
	
	/****************************
	 * constants 
	 ****************************/
	// msg  IDs
	/** message ID to confirm mobile download **/
	private static final long MSG_ID_CONFIRM_MOBILE_DOWNLOAD = 64564;
	/** message ID to inform user that we are on download **/
	private static final long MSG_ID_PROGRESS_MOBILE_DOWNLOAD = 456456; 
	
	//download tasks
	TaskDownloadTest taskDownloadTest;
	
    // handler to schedule the download timeout check
	protected transient Handler handler;
	protected transient Runnable runnableCheckDownloadTimeout; 
	
	
	int downloadDialogTitle = R.string.TEST_MOBILE_DATA_DOWNLOAD_SPEED_TITLE;
	
	/**********************************************************
	 *              implement TestProcedure 
	 **********************************************************/
	
	@Override
	public void initialize(Attributes attributes) {
		// Both values are parsed with no fallback, so a non-numeric attribute makes valueOf throw
		// NumberFormatException here, before verify() runs.
		nMinSuccessfulDownloads = Integer.valueOf(XMLUtils.getAttribute(attributes, "min_successful_downloads", "TestMobileDataDownloadSpeed"));
		nTimeoutMsecIfNoProgress = Long.valueOf(XMLUtils.getAttribute(attributes, "timeout_msec", "TestMobileDataDownloadSpeed"));
	}

	@Override
	public void onNestedXMLElementStarted(String uri, Attributes attributes) {
		// Each nested url element adds one URL in document order, and duplicates are kept. The
		// list size is the upper bound checked in verify().
		if(uri.equals("url")) {
			String url = XMLUtils.getAttribute(attributes, "value", "url");
			lsURLs.add(url);
		}
	}

	@Override
	public void onNestedXMLElementEnded(String uri) {
		
	}

	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}

	@Override
	public void verify() throws ConfigurationException {
		// This requires 1 <= min_successful_downloads <= number of URLs, so a configuration
		// without any url element always fails here.
		if(nMinSuccessfulDownloads<=0 || nMinSuccessfulDownloads>lsURLs.size())
			throw new ConfigurationException("min_successful_downloads must be between 1 and number of URLS to test!");
		
		if(nTimeoutMsecIfNoProgress<=0)
			throw new ConfigurationException("'timeout_msec' must be > 0 in MobileDataDownloadSpeedTest");
	}

	@Override
	public void run() {
		result = new TestResult();
		
		//Network verification
		if(NetworkUtils.isMobileDataConnected(Diagnostics.get().ctx.getApplicationContext()))
			getConfirmationFromUser();
		else 
			failTest(Diagnostics.get().ctx.getString(R.string.MOBILE_DOWNLOAD_SPEED_NOCONN));	
	}

	@Override
	public void abort() {
		this.cleanUp(); // abort any transfer so that the user can cancel as soon as possible
	}
	
	@Override
	protected void initializeTransientFields() {
		// The transient handler and runnable are rebuilt here rather than serialized. new
		// Handler() binds to the Looper of the calling thread.
		handler = new Handler();
		
		// This fires only after nTimeoutMsecIfNoProgress ms without progress, because every
		// onProgress removes and reposts it. The transfer is cancelled before the failure is
		// reported.
		runnableCheckDownloadTimeout = new Runnable(){
			@Override
			public void run() {
				if(taskDownloadTest!=null) taskDownloadTest.cancel(true);
				failTest(Diagnostics.get().ctx.getString(R.string.MOBILE_DATA_DOWNLOAD_TIMEOUT));
			}	
		};
	}

	
	/**********************************************************
	 *              Events from GUI
	 **********************************************************/
	
	@Override
	public void onAnswerFromListener(long msgID, boolean bNoOrCancel) {
		//confirmation from the user
		if(msgID == MSG_ID_CONFIRM_MOBILE_DOWNLOAD){
			if(!bNoOrCancel){		
                taskDownloadTest = new TaskDownloadTest();
                taskDownloadTest.execute(Diagnostics.get().ctx);
                // Over 3 s with 500 ms ticks, each tick publishes (5000 - remaining) / 500 out of
                // 10. For example, 3000 ms left gives 4 and 500 ms left gives 9. onFinish then
                // publishes 100 of 100.
                new CountDownTimer(3000, 500) {
                    
                     public void onTick(long millisUntilFinished) {
                    	 if(taskDownloadTest != null) {
                     	 int progressPercent = (int) ((5000 - millisUntilFinished) / 500);
                        taskDownloadTest.doPublishProgress(progressPercent, 10);
                    	 }
                     }

                     public void onFinish() {
                    	 if(taskDownloadTest != null) {
                         taskDownloadTest.doPublishProgress(100, 100);
                    	 }
                     }
                  }.start();
			} else {				
				skipTest();
			}
		} 
		//user cancels the download test to jump to next test
		else if(msgID == MSG_ID_PROGRESS_MOBILE_DOWNLOAD){
			skipTest();
		}
	}

	
	/**********************************************************
	 *              Continue test
	 **********************************************************/
	
	// ask the user for a confirmation of the download
	protected void getConfirmationFromUser(){
		// Without GUI the confirmation is answered directly as "yes" (bNoOrCancel = false).
		if(Diagnostics.bShowGUIInTests) { 
			Diagnostics.get().getCurrentListener().onMessageToListener(this.test,									    
					MSG_ID_CONFIRM_MOBILE_DOWNLOAD,
					DiagMessageType.YESORNO,
					Diagnostics.get().ctx.getString(R.string.TEST_MOBILE_DATA_DOWNLOAD_SPEED_TITLE),
					Diagnostics.get().ctx.getString(R.string.MOBILE_DOWNLOAD_CONFIRM_MESSAGE).replace("$FILES", ""+lsURLs.size()),
					Diagnostics.get().ctx.getString(R.string.SKIP), // cancel
					Diagnostics.get().ctx.getString(R.string.OK), // ok 
					0); 
		} else { // run the test without asking the user
			Diagnostics.get().onAnswerFromListener(MSG_ID_CONFIRM_MOBILE_DOWNLOAD, false);
		}
	}
	
	// complete the speed test if everything is fine
	protected void completeTest() {
			
		// The task and the pending timeout check are stopped first, so the timeout runnable cannot
		// report a failure after completion.
		this.cleanUp();
		
		double dAverageSpeed = 0;
		// calculate average speed
		int speedIndex = 0;
		// Null entries are skipped and not counted. If nothing is counted, speedIndex stays 0 and
		// the division gives NaN (0.0 / 0).
		for(Double speedBps : speedsMbps ){
			if(speedBps != null) {
				dAverageSpeed += speedBps;
				// count this transfer to the average
				speedIndex++;
			}
		};
		dAverageSpeed /= speedIndex;
		
		// data keeps the average in the list's unit. The comment scales it by 1024*1024 before
		// formatting, so 2.0 becomes 2097152.
		result.comment = Formatting.printSpeedReadably(dAverageSpeed*(1024*1024), true, Diagnostics.get().ctx);
		result.data = dAverageSpeed;
		test.onCompleted(result);
	}
	
	// fail this test
	void failTest(String comment) {
		this.cleanUp();
		test.onResultImpossible(comment);
	}
	
	// cleanup this test 
	protected void cleanUp(){
		// Nulling the field makes late progress and timer callbacks see that the task is gone.
		// Removing all handler callbacks also drops the pending timeout check.
		if(taskDownloadTest != null) { taskDownloadTest.cancel(true);  taskDownloadTest = null; }
		handler.removeCallbacksAndMessages(null);
	}
	
	// skip this test
	protected void skipTest(){
		this.cleanUp();
		test.onSkipped();
	}
	
	/********************************************************
	 *              WebUtils.ProgressCallback
	 ********************************************************/
	
	@Override
	public void onProgress(long lReadBytes, long lTotalBytes) {
		// Each URL weighs 1/n and only the current file's fraction counts. With 4 URLs and half of
		// a file read, progress is 0.5 * 0.25 = 12.5%, published as 12.
		float fGlobalFileWeight = 1.0f/((float)lsURLs.size());
		
		//summary progress
		float fGlobalProgress = 
				0*fGlobalFileWeight // completed downloads  
				+ ((float)lReadBytes/(float)lTotalBytes)*fGlobalFileWeight; // current download 
		
		// Progress arriving after cleanUp is ignored and does not re-arm the timeout.
		if(taskDownloadTest == null) return;
		taskDownloadTest.doPublishProgress((int)(fGlobalProgress*100), 100 );
		
		// reschedule download timeout check
		startTimeoutTimer();
	}
	
	// schedule the timeout check after the configured time without progress
	private void startTimeoutTimer(){
		// Clearing first keeps at most one pending timeout check, so each progress call pushes the
		// deadline out again.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(runnableCheckDownloadTimeout, this.nTimeoutMsecIfNoProgress);
	}
	
	// callback for the download progress (read bytes, total bytes)
	public interface ProgressCallback {
		void onProgress(long lReadBytes, long lTotalBytes);
	}
	
	/************************************************************
	 * 
	 * Async download task 
	 *
	 */
	class TaskDownloadTest extends AsyncTask<Context,Integer,Exception> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			//inform user that a progress test
		   Diagnostics.get().getCurrentListener().onMessageToListener(
				 test,
				MSG_ID_PROGRESS_MOBILE_DOWNLOAD,
				DiagMessageType.PROGRESS,
				Diagnostics.get().ctx.getString(downloadDialogTitle),
				Diagnostics.get().ctx.getString(R.string.MOBILE_DOWNLOAD_SPEED_PROGRESS_MESSAGE),
				Diagnostics.get().ctx.getString(R.string.SKIP), // button to cancel
				 "", 0);
		   
		}

		@Override
		protected Exception doInBackground(Context... params) {
			    DLGauge gauger = new DLGauge();
			    List<Double> data = gauger.gauge();
				// calculate average download speed without the first 25% of the data
				double lastSample = 0;
				if(!data.isEmpty()) {
					// don't take into consideration the beginning of the measurement for the avg speed calculation
					data = data.subList((int)(data.size()*0.25f), data.size());
					for(double d : data) 
						lastSample+=d;
					lastSample/=data.size();
				}
				// these are bytes, we need a speedsMbps in bits
				lastSample*=8;
				
			    // This is appended from the background thread, one entry per run, after the byte
			    // value has been multiplied by 8 into bits.
			    speedsMbps.add(lastSample);
				
				// The result is always null, so onPostExecute always takes the completion path.
				return null;
				
			
		}


		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The field is cleared so that later progress and timer callbacks treat the task as
			// gone.
			taskDownloadTest = null;
		}
		
		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			
			// The field is cleared before completeTest, so its cleanUp does not cancel this
			// already finished task.
			taskDownloadTest = null;
		
			if (result == null){
				completeTest();
			} else {
				// error in file transfer!
				failTest("Error: " + result.getMessage());
			}
		}	
		
		public void doPublishProgress(int progress, int max) {
			   publishProgress(progress, max);
		   }
  }

}
