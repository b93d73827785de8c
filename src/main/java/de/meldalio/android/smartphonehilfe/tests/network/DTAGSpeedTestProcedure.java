/*
 * Runs a network speed test as a diagnostics test procedure and reports a graded result. On
 * Android M and later it first makes sure fine-location permission is granted. It then inflates a
 * custom layout into the shared hardware-test container, creates a THCController and chains three
 * stages: ping, then download, then upload. Each stage's onFinish starts the next one, and buttons
 * let the user restart a stage by hand. Progress callbacks update three donut views, and the
 * results pile up in testComment; submitResult grades the stored download speed, while any onError
 * reports a zero result. abort cancels whatever test handles are still held and empties the
 * container.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.tests.network.ui.DonutProgressView;
import de.meldalio.android.smartphonehilfe.utils.gui.ScaleAndPushAnimation;
import de.meldalio.android.thc.THCController;
import de.meldalio.android.thc.speedtest.THCPingTestCallback;
import de.meldalio.android.thc.speedtest.THCSpeedTest;
import de.meldalio.android.thc.speedtest.THCTransferCallback;
import de.meldalio.android.thc.speedtest.THCTransferDirection;
import de.meldalio.android.thc.speedtest.model.ui.THCPingProgress;
import de.meldalio.android.thc.speedtest.model.ui.THCPingTestTHCResult;
import de.meldalio.android.thc.speedtest.model.ui.THCTransferProgress;
import de.meldalio.android.thc.speedtest.model.ui.THCTransferTHCResult;
import de.meldalio.android.thc.usecase.SDKError;
import de.meldalio.android.thc.usecase.THCErrorHandler;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.gfx.GFXUtils;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Subclass of the diagnostics engine's TestProcedure; the inherited test field receives the final
 * TestResult through onCompleted.
 */
public class DTAGSpeedTestProcedure extends TestProcedure {

    /**
     * The transient keyword keeps lin and gui, the inflated view and the activity, out of Java
     * serialization of this procedure.
     */
    private static final long serialVersionUID = -8865696164580327394L;

    /**
     * Passed with the error handler to the THCController constructor in runSpeedtest.
     */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final int REQUEST_ACCESS_FINE_LOCATION = 1337;

    /**
     * Created again on every runSpeedtest call; startPing, startDownload and startUpload all
     * dereference it, so they can only run after runSpeedtest.
     */
    private THCController telekomSpeedLib;

    /**
     * Handles returned by the start calls. abort cancels and nulls them, and the onFinish guards
     * read them to decide whether to chain to the next stage.
     */
    private THCSpeedTest transferDownloadSpeedTest;
    private THCSpeedTest transferUploadSpeedTest;
    private THCSpeedTest pingTest;

    private transient ConstraintLayout lin = null;
    private transient Activity gui = null;
    /**
     * Download speed in Mbit/s, set on each successful download finish.
     */
    private double testResult;
    /**
     * Collects one line per finished stage ("Ping", "Download", then "Upload" with no trailing
     * newline) and is shown below the grade in submitResult.
     */
    private String testComment = "";

    /**
     * Looked up in the inflated layout by runSpeedtest; null before that.
     */
    private DonutProgressView mDownloadProgress;
    private DonutProgressView mUploadProgress;
    private DonutProgressView mPingProgress;
    @Override
    public void initialize(Attributes attributes) {

    }

    @Override
    protected boolean isConfigurationObligatory() {
        return false;
    }

    @Override
    protected void onNestedXMLElementStarted(String localName, Attributes attributes) {

    }

    @Override
    protected void onNestedXMLElementEnded(String localName) {

    }

    @Override
    protected void initializeTransientFields() {

    }

    @Override
    protected void verify() throws ConfigurationException {

    }

    /**
     * Given to THCController; it only prints a marker line and does not end the test.
     */
    private class ErrorHandler implements THCErrorHandler {

        @Override
        public void handleError(SDKError sdkError) {
            System.out.println("@@@@@@@@@@@@@ error");
        }
    }

    @Override
    public void run() {
        // From API 23 on, fine location is a runtime permission. If it is missing, the request is
        // made and run returns; the test then resumes in onPermissionGranted. Below API 23 the
        // test starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Diagnostics.get().getCurrentActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Diagnostics.get().checkAndRequestPermission(Diagnostics.get().getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                runSpeedtest();
            }
        } else {
            runSpeedtest();
        }
    }

    /**
     * Order matters: the layout must be inflated and its donuts found before margins, listeners
     * and startPing use them. startPing starts the automatic ping, download, upload chain.
     */
    private void runSpeedtest() {
        gui = Diagnostics.get().getCurrentActivity();

        // The throwaway LinearLayout gives the inflater a parent for the root's layout params, and
        // false keeps the view unattached so setUpGUIForCustomLayout can add it.
        lin = (ConstraintLayout) LayoutInflater.from(gui).inflate(R.layout.hw_speed_test,
                new LinearLayout(Diagnostics.get().ctx), false);

        setUpGUIForCustomLayout(lin);


        List<Object> objects = new ArrayList<>();
        telekomSpeedLib = new THCController(gui, CLIENT_ID, CLIENT_SECRET, new ErrorHandler(), false);

        mDownloadProgress = (DonutProgressView) lin.findViewById(R.id.download_progress);
        mUploadProgress = (DonutProgressView) lin.findViewById(R.id.upload_progress);
        mPingProgress = (DonutProgressView) lin.findViewById(R.id.ping_progress);

        equaliseTopAndBottomMargins();

        lin.findViewById(R.id.start_ping).setOnClickListener(view -> startPing());
        lin.findViewById(R.id.start_download).setOnClickListener(view -> startDownload());
        lin.findViewById(R.id.start_upload).setOnClickListener(view -> startUpload());

        startPing();

    }

    /**
     * Places the ping donut so the free vertical space is split evenly. Example at density 1 with
     * a 1000 px display: total = 3·120 + 72 = 432, top margin = (1000 − 432) / 2 = 284 px. A
     * display shorter than 432 px gives a negative margin, such as (400 − 432) / 2 = −16.
     */
    private void equaliseTopAndBottomMargins() {
        ConstraintLayout.LayoutParams mParams;
        ConstraintSet defaultConstraintSet;
        int toolBarHeightInPixels = GFXUtils.convertDpToPixels(72, gui);
        int marginInPixels = GFXUtils.convertDpToPixels(120, gui);
        int totalHeight = 3 * marginInPixels + toolBarHeightInPixels;

        // Android class allowing LayoutParams to change dynamically
        mParams = (ConstraintLayout.LayoutParams) mPingProgress.getLayoutParams();
        defaultConstraintSet = new ConstraintSet();


        // Compute top margin. (total available height - used height) / 2 == space between progress circles
        int topMarginInPixels = (GFXUtils.getDisplayHeightPixels(gui) - totalHeight) / 2;

        // Cloning copies the current constraints of lin, so applyTo changes only the ping donut's
        // top margin.
        defaultConstraintSet.clone(lin);
        defaultConstraintSet.setMargin(mPingProgress.getId(), ConstraintSet.TOP, topMarginInPixels);
        mPingProgress.setLayoutParams(mParams);

        defaultConstraintSet.applyTo(lin);

        // Requests a redraw so the new margin shows up.
        lin.invalidate();
    }

    @Override
    public void abort() {
        // Nulling each handle after cancelling also makes the onFinish guards skip starting the
        // next stage if a callback still arrives.
        if(pingTest != null){
            pingTest.cancel();
            pingTest = null;
        }
        if(transferDownloadSpeedTest != null){
            transferDownloadSpeedTest.cancel();
            transferDownloadSpeedTest = null;
        }
        if(transferUploadSpeedTest != null){
            transferUploadSpeedTest.cancel();
            transferUploadSpeedTest = null;
        }
        resetGUIAfterCustomLayout();

    }

    @Override
    public void onPermissionGranted(String permission) {
        // Grants of any other permission are ignored.
        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            runSpeedtest();
        }
    }

    /**
     * Diagnostics.get().ctx is cast to Activity here, so it must be an Activity, or a
     * ClassCastException is thrown.
     */
    protected void setUpGUIForCustomLayout(ViewGroup view)
    {
        ((ViewGroup) ((Activity)Diagnostics.get().ctx).findViewById(R.id.diaghardwaretestscontainer)).addView(view);
        ((Activity)Diagnostics.get().ctx).findViewById(R.id.diaghardwaretestscontainer).setVisibility(View.VISIBLE);

    }

    /**
     * Shared cleanup for abort, setErrorMessage and submitResult: hides the container and removes
     * the custom layout.
     */
    protected void resetGUIAfterCustomLayout()
    {
        ((Activity)Diagnostics.get().ctx).findViewById(R.id.diaghardwaretestscontainer).setVisibility(View.GONE);
        ((ViewGroup) ((Activity)Diagnostics.get().ctx).findViewById(R.id.diaghardwaretestscontainer)).removeAllViews();
    }

    /**
     * Two decimals in the default locale; for example, 20.0 gives "20.00", or "20,00" in a locale
     * that uses a decimal comma.
     */
    @SuppressLint("DefaultLocale")
    private String formatSpeed(double speed) {
        return String.format("%.2f", speed);
    }


    /**
     * Runs a 1000 ms ScaleAndPushAnimation; callers pass true for the donut being left and false
     * for the one being entered.
     */
    private void animateDonut(View donut, boolean rev) {
        Animation a = new ScaleAndPushAnimation(donut, 1000, rev);
        a.setInterpolator(new FastOutSlowInInterpolator());
        donut.startAnimation(a);
    }

    public void startDownload() {
        System.out.println("@@@@@@@@@@@@@@ start download");
        animateDonut(mPingProgress, true);
        animateDonut(mDownloadProgress, false);
        mDownloadProgress.setDonut_progress("0");
        transferDownloadSpeedTest = telekomSpeedLib.startTCPTest(null, new THCTransferCallback() {
            @Override
            public void onProgress(THCSpeedTest speedTest, THCTransferProgress thcTransferProgress) {
                System.out.println("@@@@@@@@@@@@@ d progress " + thcTransferProgress.getProgress());


                // The progress value is cut to an int, so 47.9 is shown as "47".
                mDownloadProgress.setDonut_progress(Integer.toString((int)thcTransferProgress.getProgress())); // Configuring progress text dynamically
                // Bytes per second to Mbit/s: 1,250,000 B/s × 8 / 1,000,000 shows as "10.00
                // MBit/s".
                mDownloadProgress.setInnerBottomText(formatSpeed( (thcTransferProgress.getBytesPerSecond()*8.0) / (1000 * 1000) ) + " MBit/s");

            }

            @Override
            public void onFinish(THCSpeedTest speedTest, THCTransferTHCResult thcTransferResult, SDKError errorResult) {
                // Success is a null message, "FINISHED" or "0". Any other message is only printed,
                // and the chain stops at download.
                if (errorResult.getErrorMessage() == null || errorResult.getErrorMessage().equals("FINISHED") || errorResult.getErrorMessage().equals("0") ) {
                    // Only the download speed is stored here, in Mbit/s: bytes per second × 8 /
                    // 1,000,000. For example, 2,500,000 B/s gives 20.0, which submitResult grades.
                    // The upload speed goes into the comment text only.
                    testResult = ((thcTransferResult.getSpeed()*8.0) / (1000 * 1000));

                    mDownloadProgress.setInnerBottomText(formatSpeed(testResult) + " MBit/s");
                    testComment = testComment + "Download: " + formatSpeed(testResult) + " MBit/s\n";
                    System.out.println("@@@@@@@@@@@@@ ");
                    // After abort this handle is null, so the upload stage is not started.
                    if(transferDownloadSpeedTest != null) {
                        startUpload();
                    }
                } else {
                    System.out.println("@@@@@@@@@@@@@ d progress " + errorResult.getErrorMessage());
                }
            }

            @Override
            public void onError(THCSpeedTest speedTest, SDKError sdkError) {
                setErrorMessage(sdkError);
            }
        }, THCTransferDirection.download);
    }

    /**
     * Blocks the calling thread for 800 ms, then clears the container and reports a failed result.
     * The text is the SDK error message if there is an error, otherwise the offline text if there
     * is no connection, otherwise the unknown-error text. data is always 0.0.
     */
    private void setErrorMessage(SDKError error) {

        try{
            Thread.sleep(800);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        resetGUIAfterCustomLayout();
        TestResult result = new TestResult();
        if (error != null)
        {
            result.readableResult = error.getErrorMessage() ;
        }
        else if (!NetworkUtils.isOnline(gui))
        {
            result.readableResult = gui.getString(R.string.OFFLINE_DESC);
        }
        else
        {
            result.readableResult = gui.getString(R.string.UNKNOWN_ERROR);
        }
        result.data = Double.valueOf(0d);
        test.onCompleted(result);
    }

    public void startUpload() {
        animateDonut(mDownloadProgress, true);
        animateDonut(mUploadProgress, false);
        mUploadProgress.setDonut_progress("0");
        transferUploadSpeedTest = telekomSpeedLib.startTCPTest(null, new THCTransferCallback() {
            @Override
            public void onProgress(THCSpeedTest speedTest, THCTransferProgress thcTransferProgress) {
                mUploadProgress.setDonut_progress(Integer.toString((int)thcTransferProgress.getProgress())); // Configuring progress text dynamically
                mUploadProgress.setInnerBottomText( formatSpeed( (thcTransferProgress.getBytesPerSecond()*8.0) / (1000 * 1000) ) + " MBit/s");
            }

            @Override
            public void onFinish(THCSpeedTest speedTest, THCTransferTHCResult speedTestResult, SDKError errorResult) {
                // Same success test as for download; only a successful upload reaches
                // submitResult.
                if (errorResult.getErrorMessage() == null || errorResult.getErrorMessage().equals("FINISHED") || errorResult.getErrorMessage().equals("0") ) {
                    mUploadProgress.setInnerBottomText( formatSpeed( (speedTestResult.getSpeed()*8.0) / (1000 * 1000) ) + " MBit/s");
                    // Uses the same Mbit/s conversion as download, but this value is kept only in
                    // the comment text.
                    testComment = testComment + "Upload: " + formatSpeed( (speedTestResult.getSpeed()*8.0) / (1000 * 1000) ) + " MBit/s";
                    submitResult();
                }
            }

            @Override
            public void onError(THCSpeedTest speedTest, SDKError sdkError) {
                setErrorMessage(sdkError);
            }
        }, THCTransferDirection.upload);

    }

    /**
     * First stage of the chain, started by runSpeedtest and by the start_ping button.
     */
    public void startPing(){
        animateDonut(mPingProgress, false);
        mPingProgress.setDonut_progress("0");
        pingTest = telekomSpeedLib.startPingTest(null, new THCPingTestCallback() {
            @Override
            public void onProgress(THCSpeedTest thcSpeedTest, THCPingProgress thcPingProgress) {
                mPingProgress.setDonut_progress(Integer.toString(thcPingProgress.getProgress()));
                mPingProgress.setInnerBottomText(thcPingProgress.getPing() + " ms");
            }

            @Override
            public void onFinish(THCSpeedTest thcSpeedTest, THCPingTestTHCResult thcPingTestTHCResult, SDKError sdkError) {

                // The average ping is shown in the donut and added to the comment.
                mPingProgress.setInnerBottomText(thcPingTestTHCResult.getPingAvg() + " ms");
                testComment = testComment + "Ping: " + thcPingTestTHCResult.getPingAvg() + " ms\n";
                // Null after abort, so download is not started.
                if(pingTest != null) {
                    startDownload();
                }
            }

            @Override
            public void onError(THCSpeedTest thcSpeedTest, SDKError sdkError) {
                setErrorMessage(sdkError);
            }
        });
}

    /**
     * Grades testResult, the download speed, and completes the test. For example, 7.5 falls in the
     * [5, 10) band and gets the average text. readableResult and comment then hold that text, a
     * newline and the accumulated ping, download and upload lines.
     */
    private void submitResult()
    {
        resetGUIAfterCustomLayout();



        TestResult result = new TestResult();
        String o = "";
        // Bands are in Mbit/s: below 5, then [5, 10), then [10, 25). Any other value falls into
        // the last branch.
        if(testResult < 5) {
            o = gui.getString(R.string.SPEEDTEST_EVALUATION_BAD);
        } else if(testResult >= 5 && testResult < 10) {
            o = gui.getString(R.string.SPEEDTEST_EVALUATION_AVG);
        } else if(testResult >= 10 && testResult < 25) {
            o = gui.getString(R.string.SPEEDTEST_EVALUATION_GOOD);
        } else {
            o = gui.getString(R.string.SPEEDTEST_EVALUATION_VERY_GOOD);
        }
        result.readableResult = o + "\n" + testComment;
        result.comment = result.readableResult;
        // Only the numeric download speed in Mbit/s is stored as data.
        result.data = Double.valueOf(testResult);
        test.onCompleted(result);
    }
}
