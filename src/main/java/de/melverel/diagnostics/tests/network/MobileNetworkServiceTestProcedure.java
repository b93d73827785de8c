/*
 * Checks whether the mobile network gives service by waiting for a service-state callback from the
 * telephony system. run schedules a check on the main looper two seconds later; that check skips
 * the test in airplane mode or without a SIM, and otherwise registers MyPhoneStateListener. The
 * listener maps the reported state to a boolean result, calls completeTest and then unregisters
 * itself. abort undoes whichever of these steps has already happened.
 */
package de.melverel.diagnostics.tests.network;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.network.SIMUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class MobileNetworkServiceTestProcedure extends TestProcedure {

    private static final long serialVersionUID = -5594294896001446070L;
    /**
     * Set only when the delayed check registers the listener; abort and cleanUp use it to
     * unregister.
     */
    private transient  MyPhoneStateListener myPhonestateListener;
    private transient Handler mainHandler;

    /**
     * Set by the listener just before completeTest and used as the result comment.
     */
    private String sServiceStatusMsg;


    private class MyPhoneStateListener extends PhoneStateListener
    {
        @Override
        public void onServiceStateChanged(ServiceState serviceState)
        {

            // IN_SERVICE, EMERGENCY_ONLY and POWER_OFF all count as service OK (true); only
            // OUT_OF_SERVICE gives false, and any other state reports nothing.
            switch (serviceState.getState())
            {
                case ServiceState.STATE_IN_SERVICE:
                case ServiceState.STATE_EMERGENCY_ONLY:
                case ServiceState.STATE_POWER_OFF:
                    sServiceStatusMsg = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_SERVICE_OK);
                    completeTest(true);
                    break;

                case ServiceState.STATE_OUT_OF_SERVICE:
                    sServiceStatusMsg = Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_SERVICE_NOTREG);
                    completeTest(false);
                    break;
            }


            // Runs after every callback, whatever the state, so no later state changes are
            // delivered.
            cleanUp();
        }


        private void cleanUp() {
            if (myPhonestateListener !=null) {
                TelephonyManager telephonyManager = (TelephonyManager) Diagnostics.get().ctx.getSystemService(
                        Context.TELEPHONY_SERVICE);

                // LISTEN_NONE stops all callbacks to this listener.
                telephonyManager.listen(myPhonestateListener, PhoneStateListener.LISTEN_NONE);
            }
        }

    }



    @Override
    public void initialize(Attributes currentAttributes) {

    }


    @Override
    public void run()
    {

        // Kept in a field so abort can remove the delayed check if it has not run yet.
        mainHandler = new Handler(Diagnostics.get().ctx.getMainLooper());

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isAirplaneModeOn() || !SIMUtils.isSimDetected(Diagnostics.get().ctx)) {
                    test.onSkipped();
                    return;
                }

                TelephonyManager telephonyManager = (TelephonyManager) Diagnostics.get().ctx.getSystemService(Context.TELEPHONY_SERVICE);

                myPhonestateListener = new MyPhoneStateListener();
                telephonyManager.listen(myPhonestateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
            }
        }, 2000);  // register the listener after a 2 sec delay

    }

    public void completeTest(boolean bServiceStatus) {

        TestResult result = new TestResult();
        result.data = bServiceStatus;
        result.comment = "" + sServiceStatusMsg;

        if (Diagnostics.bShowGUIInTests)
            processTestGUI(result);
        else
            test.onCompleted(result);
    }

    @Override
    public void abort() {
        // Removing pending callbacks prevents registration when abort comes within the two-second
        // delay; a listener that is already registered is unregistered here.
        if (mainHandler != null)
            mainHandler.removeCallbacksAndMessages(null);
        if (myPhonestateListener != null)
            myPhonestateListener.cleanUp();
    }

    @Override
    protected void verify() throws ConfigurationException {

    }

    @Override
    protected boolean isConfigurationObligatory() {
        return false;
    }

    @Override
    protected void onNestedXMLElementStarted(String nestedElementName, Attributes attributes) {
    }

    @Override
    protected void onNestedXMLElementEnded(String nestedElementContent) {

    }

    @Override
    protected void initializeTransientFields() {

    }
}
