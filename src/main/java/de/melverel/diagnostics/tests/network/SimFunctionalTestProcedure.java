/*
 * Checks whether the SIM card is ready or network-locked, leading the user out of airplane mode
 * first when it is on. With airplane mode off, run reports the current SIM state at once. With it
 * on, a yes/no dialog is shown and its answer arrives in onAnswerFromListener, which turns
 * airplane mode off, shows a progress message, registers a service-state receiver and starts a
 * polling runnable on handler. Whichever of receiver or poller first sees airplane mode off runs
 * the SIM check, which reports OK or broken; the poller gives up after secWaitMaxForAirplaneOff
 * seconds. handler and the runnable are transient, so initializeTransientFields must have run
 * before any answer is handled.
 */
package de.melverel.diagnostics.tests.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.network.SIMUtils;
import de.melverel.diagnostics.utils.os.OSUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class SimFunctionalTestProcedure extends TestProcedure
{
	
	/**
	 * Ids tell onAnswerFromListener which dialog an answer belongs to; the progress id is only
	 * used to show the waiting message and has no branch there.
	 */
	private static final long MSG_ID_MOBILE_SIM_FUNCTIONAL_PROGRESS	=	12465L;
    private static final long MSG_ID_MOBILE_SIM_FUNCTIONAL_AIRPLANE   =   3656345L;
	private static final long MSG_ID_ASK_FOR_REINSERT	=	564534L;
	private static final long MSG_ID_ASK_FOR_INSERT     =   564L;
	private static final long MSG_ID_SIM_STILL_NOT_THERE=   353453L;
	
	private static final long serialVersionUID = -6999970285242779037L;
	
	private transient Handler handler;
	private transient Runnable runnableOnAirplaneModeDisabled;  
	
	private transient BroadcastReceiver networkStateChangeBroadcastReceiver;
	 
	/**
	 * With the step of 2 seconds the counter goes 2, 4 … 16, so a limit of 15 fails on the eighth
	 * poll that still finds airplane mode on, about 16 seconds after the toggle.
	 */
	private int secWaitMaxForAirplaneOff = 15;
	/**
	 * Filled by run and later completed unchanged by the reinsert and insert answers.
	 */
	TestResult result = new TestResult();
	private int secWaitedForAirplaneOff = 0;
	private int secWaitBetweenTriesAirplane = 2;
    /**
     * Makes the receiver act once, since service-state broadcasts can arrive repeatedly.
     */
    private boolean alreadyClosedPopup = false;

	private String TAG = "Sim functional test";
	/**
	 * Set when the toggle starts; resume relies on it to detect that airplane mode was left on.
	 */
	private boolean togglingAirPlaneMode = false;
    private boolean settingsAvailable = false;
	
	@Override
    public void initialize(Attributes attrs)
    {
        // A non-numeric attribute makes Integer.valueOf throw NumberFormatException; the range is
        // checked afterwards in verify.
        secWaitMaxForAirplaneOff = Integer.valueOf(XMLUtils.getAttribute(attrs, "wait_sec_airplane_off", "SimFunctional"));
    }

    @Override
    public void verify() throws ConfigurationException
    {
        if (secWaitMaxForAirplaneOff <= 0)
            throw new ConfigurationException("'wait_sec_airplane_off' must be > 0 in SimFunctionalTest!");
    }
	
	@Override
	public void run()
	{
		String sSIMStatus = "";
		sSIMStatus = Diagnostics.get().ctx.getString(R.string.REPORT_SIM_STATE);
        
        // Readiness is read first but used as data only on the path where airplane mode is off.
        boolean bSIMIsReadyOrNetlocked = SIMUtils.isSimReadyOrNetlocked(Diagnostics.get().ctx.getApplicationContext());
		
		if (!NetworkUtils.isAirplaneModeOn())
		{
			result.data = bSIMIsReadyOrNetlocked;
			sSIMStatus += ": " + SIMUtils.getSIMStatusString();
			result.comment = sSIMStatus;
			
			// An absent SIM replaces the comment and readable result with the absent text while
			// data keeps the readiness flag.
			if (!SIMUtils.isSimDetected(Diagnostics.get().ctx.getApplicationContext()))
			{
				result.readableResult=Diagnostics.get().ctx.getString(R.string.SIM_ABSENT);
				result.comment=Diagnostics.get().ctx.getString(R.string.SIM_ABSENT);
			}
			if (Diagnostics.bShowGUIInTests)
				processTestGUI(result);
			else
				test.onCompleted(result);
		}
		
		boolean bAirplaneMode = NetworkUtils.isAirplaneModeOn();

                
        if (bAirplaneMode) {
            // The flag tells whether an activity handles the airplane mode settings intent; it is
            // stored for onAnswerFromListener.
            showAirplaneModeWarning(OSUtils.isIntentAvailable(Diagnostics.get().ctx, Settings.ACTION_AIRPLANE_MODE_SETTINGS));
        }
	}
	
	@Override
	public void onAnswerFromListener(long msgId, boolean bSkipped)
	{
		if (msgId == MSG_ID_MOBILE_SIM_FUNCTIONAL_AIRPLANE)
		{
			if (bSkipped)
			{
				test.onSkipped();
			} else
			{
				/// User accepted to proceed. turn off flight mode and wait for SIM
                if(settingsAvailable) {
                    togglingAirPlaneMode = true;
                    showIndeterminateProgress(R.string.SIM_AIRPLANE_MODE_TURNING_OFF);
                    // The receiver is registered before the toggle so a service-state broadcast
                    // caused by it can be received.
                    registerWaitingReceiver();
                    Logger.dbg("SIM functional test", "Turning off flight mode");
                    NetworkUtils.setAirplaneMode(false, Diagnostics.get().getCurrentActivity());
                    // First poll after secWaitBetweenTriesAirplane seconds, 2 giving 2000 ms.
                    handler.postDelayed(runnableOnAirplaneModeDisabled, secWaitBetweenTriesAirplane*1000);
                } else {

                    handler.removeCallbacks(runnableOnAirplaneModeDisabled);
                    test.onSkipped();
                }
			}
		}
		else if (msgId == MSG_ID_ASK_FOR_REINSERT)
		{
			// Both insert answers finish with the result prepared in run.
			unregisterNetworkstatechangeReceiver();
			test.onCompleted(result);
		}else if (msgId == MSG_ID_ASK_FOR_INSERT)
        {
            unregisterNetworkstatechangeReceiver();
            test.onCompleted(result);
        }else if (msgId == MSG_ID_SIM_STILL_NOT_THERE)
		{
			reportSIMBroken();
		}
	}
	
	private void showAirplaneModeWarning(boolean settingsAvailable)
	{
        this.settingsAvailable = settingsAvailable;
        int idStr = R.string.SIM_AIRPLANE_MODE_WARNING_MESSAGE;
        // API 17 and above get a different warning text.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            idStr = R.string.SIM_AIRPLANE_MODE_WARNING_MESSAGE_API17;
        }
        Diagnostics.get().listener.onMessageToListener(
                test,
                MSG_ID_MOBILE_SIM_FUNCTIONAL_AIRPLANE,
                DiagMessageType.YESORNO,
                Diagnostics.get().ctx.getString(R.string.AIRPLANE_MODE_WARNING_TITLE),
                Diagnostics.get().ctx.getString(idStr),
                Diagnostics.get().ctx.getString(R.string.SKIP),
                Diagnostics.get().ctx.getString(R.string.OK),
                0
        );
	}   

	private void registerWaitingReceiver()
	{
    	final IntentFilter intentFilter = new IntentFilter("android.intent.action.SERVICE_STATE");
    	
    	networkStateChangeBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
            	Logger.dbg(TAG, "Network service state changed");
            	if (!NetworkUtils.isAirplaneModeOn() && !alreadyClosedPopup)
            	{
            		Logger.dbg(TAG, "Airplane mode is off");
            		alreadyClosedPopup = true;
            		// Removing the pending poll keeps the poller from running the SIM check a
            		// second time.
            		handler.removeCallbacks(runnableOnAirplaneModeDisabled);
	            	waitAndDoSIMCardCheck();
            	}
            }
          }; 
        Diagnostics.get().ctx.registerReceiver(networkStateChangeBroadcastReceiver,intentFilter);
	}

	private void waitAndDoSIMCardCheck()
	{
	    // A single check without retry: ready or net-locked reports OK, anything else reports
	    // broken.
	    if (SIMUtils.isSimReadyOrNetlocked(Diagnostics.get().ctx.getApplicationContext()))
		{
			reportResultSIMIsOK();
		}
		else
		{
			reportSIMBroken(); 
		}
	}



	@Override
	protected void initializeTransientFields()
	{
		// Handler() binds to the looper of the calling thread, so posted polls run on that thread.
		handler = new Handler();
		runnableOnAirplaneModeDisabled = new Runnable()
		{
		     public void run()
		     {
		    	 if (NetworkUtils.isAirplaneModeOn())
		    	 {
		    		 // Seconds waited grow by one step per poll that still finds airplane mode on.
		    		 secWaitedForAirplaneOff += secWaitBetweenTriesAirplane;
		    		 if (secWaitedForAirplaneOff > secWaitMaxForAirplaneOff)
		    		 {
		    			 Logger.error(TAG, "couldn't disable airplane mode");
		    			 onFailedToTurnOffAirplaneMode();
		    		 } else
		    		 {
		    			 handler.postDelayed(runnableOnAirplaneModeDisabled, secWaitBetweenTriesAirplane*1000);
		    		 }
		    	 } else
		    	 {
	    			 Logger.error(TAG, "airplane mode successfully disabled");
		    		 handler.removeCallbacks(runnableOnAirplaneModeDisabled);
		    		 waitAndDoSIMCardCheck();
		    	 }
		     }
		 };
	}
	
	private void showIndeterminateProgress(int idMsg)
	{
		Diagnostics.get().listener.onMessageToListener(
                test,
                MSG_ID_MOBILE_SIM_FUNCTIONAL_PROGRESS,
                DiagMessageType.PROGRESS,
                Diagnostics.get().ctx.getString(R.string.PLEASE_WAIT),
                Diagnostics.get().ctx.getString(idMsg),
                Diagnostics.get().ctx.getString(R.string.SKIP),
                "",
                0
        );		
	}

	void onFailedToTurnOffAirplaneMode()
	{
        unregisterNetworkstatechangeReceiver();
        test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.SIM_FAILED_TO_TURN_OFF_AIRPLANE_MODE_SKIPPING));
	}

    private void reportResultSIMIsOK() {
        // Passing null clears every pending callback and message on this handler, including the
        // poller.
        handler.removeCallbacksAndMessages(null);

        unregisterNetworkstatechangeReceiver();

        // A fresh local result hides the field, so the data set in run is not reused here.
        TestResult result = new TestResult();
        result.data = true;
        result.comment = SIMUtils.getSIMStatusString();
        if (Diagnostics.bShowGUIInTests)
            processTestGUI(result);
        else
            test.onCompleted(result);
    }

	private void reportSIMBroken()
	{
		unregisterNetworkstatechangeReceiver();

		TestResult result = new TestResult();
		result.data = false;

		// Data is false either way; the comment separates a missing SIM from one that is present
		// but not ready.
		if(!SIMUtils.isSimDetected(Diagnostics.get().ctx.getApplicationContext())){
			result.comment = Diagnostics.get().ctx.getString(R.string.SIM_ABSENT);
		}else {
			result.comment = Diagnostics.get().ctx.getString(R.string.SIM_BROKEN);
		}
                
        if (Diagnostics.bShowGUIInTests)
            processTestGUI(result);
        else
            test.onCompleted(result);
	}

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        // If airplane mode is still on when the procedure resumes during the toggle, waiting stops
        // and the test is skipped.
        if(togglingAirPlaneMode) {
            if(NetworkUtils.isAirplaneModeOn()) {
                unregisterNetworkstatechangeReceiver();
                handler.removeCallbacks(runnableOnAirplaneModeDisabled);
                togglingAirPlaneMode = false;
                test.onSkipped();
            }
        }
    }


    @Override
	public void abort()
	{
	    unregisterNetworkstatechangeReceiver();
	}
	
	private void unregisterNetworkstatechangeReceiver()
	{
		// The null check and the reset below make repeated calls harmless, as several paths call
		// this one after another.
		if (networkStateChangeBroadcastReceiver != null)
		{
			Diagnostics.get().ctx.unregisterReceiver(networkStateChangeBroadcastReceiver);
			networkStateChangeBroadcastReceiver=null;
		}
	}

    @Override
    protected boolean isConfigurationObligatory()
    {
        // Configuration is required because initialize reads wait_sec_airplane_off.
        return true;
    }

    @Override
    public void onNestedXMLElementStarted(String parent, Attributes attrs)
    {
    }

    @Override
    public void onNestedXMLElementEnded(String parent)
    {
    }
}
