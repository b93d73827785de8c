/*
 * Measures mobile-data upload speed in megabits per second and reports it to the owning test. run
 * checks for a mobile data connection, then showInstructions either asks the user through a yes/no
 * dialog or answers without one. onAnswerFromListener starts TaskUploadSpeed, whose background
 * step runs the ULGauge measurement and whose post-execute step ends in completeTest or failTest.
 * completeTest, failTest, skipTest and abort each call cleanUp, which cancels the task and clears
 * pending handler callbacks; taskUpload and dSpeedMbps are shared between the UI-thread callbacks
 * and the background task.
 */
package de.melverel.diagnostics.tests.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Formatting;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.network.ULGauge;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.io.FileNotFoundException;

import org.xml.sax.Attributes;

public class MobileDataUploadSpeedTestProcedure extends TestProcedure
{
    private static final long serialVersionUID = 2225227535290976247L;

    private String sTestNameInXML = "TestMobileDataUploadSpeed";

    /**
     * Transient, so the handler and the timeout runnable are left out of serialization;
     * initializeTransientFields builds them.
     */
    protected transient  Handler handler;
    private transient Runnable runnableCheckUploadTimeout;

    /**
     * The default of 10000 ms is replaced by the timeout_msec attribute in initialize, and verify
     * requires the value to stay above zero.
     */
    protected long nTimeoutMsecIfNoProgress = 10000;

    protected String sURL;
    protected int nBufferSize;
    protected int nRandomBytesToUpload;
    protected long nPacketRandomGenerationSeed;

    /**
     * onAnswerFromListener compares against these ids to tell the start confirmation apart from
     * the progress dialog.
     */
    private static final long MSG_ID_MOBILE_UPLOAD_INFO=354345;
    private static final long MSG_ID_MOBILE_UPLOAD_PROGRESS=5436354;

    protected double dSpeedMbps;

    int uploadDialogTitle= R.string.TEST_MOBILE_DATA_UPLOAD_SPEED_TITLE;

    /**
     * XML/file based initialization
     *
     */
    @Override
    public void initialize(Attributes currentAttributes)
    {
        sURL = XMLUtils.getAttribute(currentAttributes, "url", sTestNameInXML);
        // Integer.valueOf throws NumberFormatException on non-numeric text, so bad numbers fail
        // here, before verify runs.
        nBufferSize = Integer.valueOf(XMLUtils.getAttribute(currentAttributes, "buffer_size", sTestNameInXML));
        nRandomBytesToUpload = Integer.valueOf(XMLUtils.getAttribute(currentAttributes, "total_upload", sTestNameInXML));
        nPacketRandomGenerationSeed = Long.valueOf(XMLUtils.getAttribute(currentAttributes, "packet_generation_seed", sTestNameInXML));

        nTimeoutMsecIfNoProgress = Long.valueOf(XMLUtils.getAttribute(currentAttributes, "timeout_msec", sTestNameInXML));
    }


    /**
     * Verifies initialization
     */
    @Override
    public void verify() throws ConfigurationException
    {
        // Example: buffer_size 4096 with total_upload 12288 passes both checks, since 12288 = 3 x
        // 4096; total_upload 10000 fails the second check because 10000 % 4096 = 1808.
        if (nBufferSize > nRandomBytesToUpload)
            throw new ConfigurationException("Buffer size must be smaller than total_upload!");

        if ((nRandomBytesToUpload % nBufferSize) != 0)
            throw new ConfigurationException("total_upload must be an exact multiple of buffer size!");

        if (nTimeoutMsecIfNoProgress <= 0)
            throw new ConfigurationException("'timeout_msec' must be > 0 in MobileDataUploadSpeedTest");
    }



    /**
     *
     * Called by test engine to start test
     *
     */
    @Override
    public void run()
    {
        if (NetworkUtils.isMobileDataConnected( Diagnostics.get().ctx))
        {
            // Show instructions
            showInstructions();
        }
        else
        {
            failTest(Diagnostics.get().ctx.getString(R.string.MOBILE_UPLOAD_SPEED_NOCONN));
        }
    }


    /**
     *
     * Called by test engine to abort test
     *
     */
    @Override
    public void abort()
    {
        cleanUp();
    }


    /**
     *
     * Creates the handler and the timeout runnable
     *
     */
    @Override
    protected void initializeTransientFields()
    {
        handler = new Handler();

        // Cancels a running upload, interrupting its thread if it is running, then ends the test
        // as impossible; failTest's cleanUp then removes this runnable and any other pending
        // callbacks.
        runnableCheckUploadTimeout = new Runnable()
        {
            @Override
            public void run()
            {
                if (taskUpload !=null)
                    taskUpload.cancel(true);

                failTest( Diagnostics.get().ctx.getString(R.string.MOBILE_DATA_UPLOAD_TIMEOUT));
            }
        };
    }


    /**
     *
     * Called by the GUI message handler if an answer is received
     *
     */
    @Override
    public void onAnswerFromListener(long nMessageID, boolean skip)
    {
        // Only a non-skip answer to the start dialog launches the upload; a skip answer there, or
        // any answer from the progress dialog, skips the test.
        if (nMessageID == MSG_ID_MOBILE_UPLOAD_INFO )
        {
            // Start test?
            if (!skip)
            {
                // A new task object is needed for every start, because an AsyncTask instance can
                // be executed only once.
                taskUpload = new TaskUploadSpeed();
                taskUpload.execute(Diagnostics.get().ctx);
            }
            else
            {
                // Skip
                skipTest();
            }
        }
        else if (nMessageID == MSG_ID_MOBILE_UPLOAD_PROGRESS)
        {
            skipTest();
        }
    }



    /**
     * Shows the confirmation dialog before the upload test starts.
     *
     */
    void showInstructions()
    {
        // Without the GUI no dialog is shown; a non-skip answer for MSG_ID_MOBILE_UPLOAD_INFO is
        // handed to Diagnostics instead of waiting for the user.
        if (Diagnostics.bShowGUIInTests) {
            // Show the test description and wait on answer,
            // so the user can skip the test by pressing a button.

            Diagnostics.get().getCurrentListener().onMessageToListener(test,
                    MSG_ID_MOBILE_UPLOAD_INFO,
                    DiagMessageType.YESORNO,
                    Diagnostics.get().ctx.getString(R.string.TEST_MOBILE_DATA_UPLOAD_SPEED_TITLE),
                    Diagnostics.get().ctx.getString(R.string.MOBILE_DATA_UPLOAD_CONFIRM_MESSAGE),
                    Diagnostics.get().ctx.getString(R.string.SKIP),
                    Diagnostics.get().ctx.getString(R.string.OK),
                    0);
        }
        else
            Diagnostics.get().onAnswerFromListener(MSG_ID_MOBILE_UPLOAD_INFO, false);
    }



    /**
     *
     * Upload test.
     *
     */
    private void processUploadTest() throws Exception
    {
        // Runs on the task's worker thread through doInBackground, which catches any exception
        // thrown here. The factor 8 turns bytes into bits, so a gauge rate of 2.5 stores 20.0 in
        // dSpeedMbps.
        ULGauge gaugeUpload = new ULGauge();


        // Run measurement.
        double nULRate = gaugeUpload.gauge(10000);

        // Compute Mbps
        dSpeedMbps = 8 * nULRate;
    }





    /**
     *
     * Called by task at end
     *
     */
    protected void completeTest()
    {
        cleanUp();

        TestResult result = new TestResult();
        result.data = dSpeedMbps;
        // The speed is scaled by 1024 * 1024 = 1048576 before formatting, so 20.0 is passed as
        // 20971520.
        result.comment = Formatting.printSpeedReadably(dSpeedMbps * (1024 * 1024), true, Diagnostics.get().ctx);

        test.onCompleted(result);
    }



    /**
     *
     * Called by timeout handler
     *
     */
    protected void failTest(String errorMessage)
    {
        cleanUp();
        test.onResultImpossible(errorMessage);
    }





    /**
     *
     * Called by the user skips the test
     *
     */
    protected void skipTest()
    {
        cleanUp();
        test.onSkipped();
    }


    /**
     *
     * Cleanup the data structures
     *
     */
    protected void cleanUp()
    {
        // Cancel task
        if (taskUpload !=null) {
            // When this is reached through onPostExecute the task has already finished, so cancel
            // has no effect there. Setting the field to null keeps a later cleanUp or the timeout
            // runnable from cancelling it again.
            taskUpload.cancel(true);
            taskUpload =null;
        }

        if (handler != null) {
            if (runnableCheckUploadTimeout != null)
                handler.removeCallbacks(runnableCheckUploadTimeout);

            handler.removeCallbacksAndMessages(null);
        }
    }


    @Override
    protected boolean isConfigurationObligatory() {
        return true;
    }

    @Override
    public void onNestedXMLElementEnded(String s) {

    }

    @Override
    public void onNestedXMLElementStarted(String s, Attributes attributes) {

    }

    /**
     * Async task for upload
     *
     */
    transient TaskUploadSpeed taskUpload;

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread. If cleanUp cancels the task before its work ends, AsyncTask calls onCancelled
     * instead of onPostExecute, so no completion follows a skip or an abort.
     */
    class TaskUploadSpeed extends AsyncTask<Context, Integer, Exception> {



        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog is posted under MSG_ID_MOBILE_UPLOAD_PROGRESS with a SKIP label,
            // and any answer to that id skips the test.
            Diagnostics.get().getCurrentListener().onMessageToListener(test,MSG_ID_MOBILE_UPLOAD_PROGRESS,
                    DiagMessageType.PROGRESS,
                    Diagnostics.get().ctx.getString(uploadDialogTitle),
                    Diagnostics.get().ctx.getString(R.string.MOBILE_DATA_UPLOADING_DATATO_SERVER),
                    Diagnostics.get().ctx.getString(R.string.SKIP),
                    "",
                    0 );

        }

        @Override
        protected Exception doInBackground(Context... params) {
            try {
                // Exceptions are returned rather than thrown so that they reach onPostExecute on
                // the UI thread; null signals success.
                processUploadTest();

                return null;

            } catch (Exception e) {
                Logger.error("UploadTestProcedure", "Error: " + e.getMessage(), e);
                return e;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Exception param) {
            super.onPostExecute(param);
            if (param != null) {
                String errorMsg = "Error: ";


                // A FileNotFoundException gets the prefix "Error: can't find: ", and any other
                // error gets "Error: ", each followed by the exception message.
                if (param instanceof FileNotFoundException)
                    errorMsg = "Error: can't find: ";

                failTest(errorMsg + param.getMessage());
            }
            else {
                //success
                completeTest();
            }
        }

        /**
         * Packs the counts as [current, total] for publishProgress; onProgressUpdate receives them
         * on the UI thread but only passes them on to super.
         */
        public void doPublishProgress(int nCurrentBytes, int nTotalBytes) {
            Integer [] values = new  Integer[2];
            values[0] = nCurrentBytes;
            values[1] = nTotalBytes;
            publishProgress(values);

        }
    }
}
