/*
 * Measures the mobile signal strength in dBm and rates it against a configured threshold. run
 * rejects airplane mode or a missing SIM; otherwise startListening creates a
 * MobileNetworkSignalListener whose callback ends in finishTest. For the fine-location permission,
 * onAnswerFromListener requests it through the context's Activity, and onPermissionGranted starts
 * listening after a 1.5 second delay on the main looper. finishTest turns the reading into a
 * rounded number, a comment and a readable result.
 */
package de.melverel.diagnostics.tests.network;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.MobileNetworkSignalListener;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.network.SIMUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.Locale;

import org.xml.sax.Attributes;

public class MobileNetworkSignalTestProcedure extends TestProcedure {


    private static final long serialVersionUID = -3557265195682147104L;
    private transient Handler listenHandler;

    /**
     * Replaced by the required measurement_duration_msec attribute; verify rejects values of zero
     * or below.
     */
    private long nMeasurementDurationMsec = 3000;

    /**
     * Dialog id whose answer onAnswerFromListener handles as the location-permission prompt.
     */
    public static final long MSG_ID_GRANT_LOCATION_PERMISSION_SIGNAL_TEST = 75675;

    /**
     * Readings at or above this value count as OK; the default of -93 is overridden by
     * threshold_signal_dbm_ok.
     */
    private double thresholdSignalDBMOK = -93;

    @Override
    public void initialize(Attributes currentAttributes) {
        nMeasurementDurationMsec = Long.valueOf(XMLUtils.getAttribute(currentAttributes, "measurement_duration_msec", "TestMobileNetworkSignal"));
        // Parsed with Float.valueOf and then widened to double; non-numeric text throws
        // NumberFormatException.
        thresholdSignalDBMOK = Float.valueOf(XMLUtils.getAttribute(currentAttributes, "threshold_signal_dbm_ok", "TestMobileNetworkSignal"));


    }

    @Override
    protected void verify() throws ConfigurationException {
        if (nMeasurementDurationMsec <= 0)
            throw new ConfigurationException("measurement_duration_msec must be > 0 in TestMobileNetworkSignal");
    }

    @Override
    protected boolean isConfigurationObligatory() {
        return true;
    }


    @Override
    public void run() {


        // The non-short-circuit | evaluates both checks every time, and either one ends the test
        // as impossible with the SIM-absent message.
        if (NetworkUtils.isAirplaneModeOn() | !SIMUtils.isSimDetected(Diagnostics.get().ctx) ) {
            test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.REPORT_SIM_ABSENT));
            return;
        }


        startListening();




    }

    @Override
    @SuppressLint("NewApi")
    public void onAnswerFromListener(long nMessageID, boolean skip) {
        if (nMessageID == MSG_ID_GRANT_LOCATION_PERMISSION_SIGNAL_TEST) {
            if (!skip) {
                // The context must be an Activity, or the cast throws ClassCastException; 5555 is
                // the request code that the permission result carries.
                Activity act = (Activity) Diagnostics.get().ctx;
                act.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5555);

            } else {
                //came back without permission, test is impossible
                test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.ERROR_TEST_PERMISSON_TITLE));
            }
        }
    }


    @Override
    protected void onPermissionGranted(String permissionName) {
        super.onPermissionGranted(permissionName);
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissionName)) {

            //start listening with a short delay on the main thread
            listenHandler = new Handler(Looper.getMainLooper());
            listenHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startListening();

                }
            }, 1500);
        }
    }

    private void startListening() {

        Diagnostics.get().currentTest = this.test;  //remember for later handling

        new MobileNetworkSignalListener(new MobileNetworkSignalListener.MobileSignalReceiver() {
            @Override
            public void onSignalReceived(Double result) {
                finishTest(result);
            }
        }, this.test);
    }

    private void finishTest(Double result) {
        // Comparing unboxes the Double, so a null reading would throw NullPointerException; a
        // reading of exactly 0 is treated as unknown and ends the test as impossible.
        if (result == 0) {
            test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_SIGNAL_UNKNOWN));
            return;
        }

        TestResult testResult = new TestResult();
        // Locale.ENGLISH keeps '.' as the decimal separator so Double.valueOf can parse the text
        // back; for example, -87.456 becomes "-87.46" and then -87.46.
        testResult.data = Double.valueOf(String.format(Locale.ENGLISH, "%.02f", result));

        String  strengthEvaluation= getSignalStrengthEvaluation(result);

        // The comment and the readable result both replace $DBM with the same two-decimal reading
        // and $EVALUATION with the OK or weak string.
        testResult.comment = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_SIGNAL_COMMENT).replace("$DBM", "" + String.format(Locale.ENGLISH, "%.02f", result)).replace("$EVALUATION", strengthEvaluation);

        testResult.readableResult = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_SIGNAL_READABLE_RESULT).replace("$DBM", "" + String.format(Locale.ENGLISH, "%.02f", result)).replace("$EVALUATION", strengthEvaluation);

        if (Diagnostics.bShowGUIInTests)
            processTestGUI(testResult);
        else
            test.onCompleted(testResult);
    }

    private String getSignalStrengthEvaluation(double result) {

        String  evaluation;

        // Compares the unrounded reading: with the default of -93, both -87.46 and exactly -93
        // rate OK, while -100 rates weak.
        if (result >= thresholdSignalDBMOK) {
            evaluation=Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_SIGNAL_OK);
        }
        else {
            evaluation=Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_SIGNAL_WEAK);
        }

        return evaluation;
    }

    @Override
    public void abort() {
        // Only removes a delayed startListening that is still waiting on the handler.
        if (listenHandler != null)
            listenHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onNestedXMLElementStarted(String s, Attributes attributes) {

    }

    @Override
    protected void onNestedXMLElementEnded(String s) {

    }



    @Override
    protected void initializeTransientFields() {

    }
}
