/*
 * Passes when Wi-Fi is connected and reports the SSID of the network. An existing connection gives
 * an immediate result, Wi-Fi switched off skips the test, and Wi-Fi on but unconnected shows a
 * progress message while a CountDownTimer on the main looper polls the connection once per second
 * for nWaitForConnectionMsec. A connection seen on a tick cancels the timer and reports the SSID;
 * with none by the end the test completes with data false. timer is shared by these paths and
 * cancelTimer nulls it, so abort and each completion stop further ticks.
 */
package de.melverel.diagnostics.tests.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Handler;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class WifiConnectedTestProcedure extends TestProcedure {

	private static final long MSG_ID_WIFI_WAIT_FOR_CHANGE 	= 	43538L;
	
	private static final long serialVersionUID = -7424211345322425470L;

    /**
     * Replaced by wait_msec from XML; 6000 ms with a 1000 ms interval gives about one poll per
     * second for six seconds before onFinish.
     */
    private long nWaitForConnectionMsec = 6000;

    TestResult result = new TestResult();

    private transient CountDownTimer timer;
    private boolean bIsWiFiConnected;

    String sWiFiName;
    
    @Override
    public void initialize(Attributes attrs)
    {
        // A non-numeric value makes Long.valueOf throw NumberFormatException; verify then rejects
        // zero or negative values.
        nWaitForConnectionMsec = Long.valueOf(
                XMLUtils.getAttribute(attrs, "wait_msec", "WifiConnected"));
    }

    @Override
    public void verify() throws ConfigurationException
    {
        if (nWaitForConnectionMsec <= 0)
            throw new ConfigurationException("wait_msec must be > 0!");
    }

	@Override
	public void run()
	{
		if (NetworkUtils.isWifiConnected(Diagnostics.get().ctx))
		{
		  hotSpotName();
		}else {
		    if(!NetworkUtils.isWifiEnabled(Diagnostics.get().ctx)){
                test.onSkipped();
            }else {
                Diagnostics.get().getCurrentListener().onMessageToListener(
                        test,
                        MSG_ID_WIFI_WAIT_FOR_CHANGE,
                        DiagMessageType.PROGRESS,
                        Diagnostics.get().ctx.getString(R.string.PLEASE_WAIT),
                        Diagnostics.get().ctx.getString(R.string.TEST_WIFI_CONNECTED_WAIT),
                        Diagnostics.get().ctx.getString(R.string.SKIP),
                        "",
                        0
                );
                timerForWifiConnectedStatus();
            }
		}
	}
	
	private void timerForWifiConnectedStatus()
	{
		// The timer is built inside a Runnable posted to the main looper, so its callbacks run on
		// the main thread whatever thread calls run.
		new Handler(Diagnostics.get().ctx.getMainLooper()).post(new Runnable() 
		{
            @Override
            public void run() 
			{
			    timer = new CountDownTimer(nWaitForConnectionMsec, 1000) {

			        public void onTick(long millisUntilFinished) 
					{
					  bIsWiFiConnected = NetworkUtils.isWifiConnected(Diagnostics.get().ctx);

					  // The null check ignores a tick that arrives after the timer has been
					  // cancelled.
					  if (bIsWiFiConnected && timer != null)
					  {
					        cancelTimer();
					        hotSpotName();
					  }
			        }
			        public void onFinish() 
					{
			        	// Fails only if the last tick did not see a connection.
			        	if (!bIsWiFiConnected)
			        	{
			        		cancelTimer();
			        		completeTest(false);
			        	}
			        }
			     }.start();
              }
            });
    	}	
	
	
	void completeTest(boolean successful)
	{
		cancelTimer();
		result.data = successful;
		if (Diagnostics.bShowGUIInTests)
			processTestGUI(result);
		else
			test.onCompleted(result);
	}
	
	void cancelTimer(){
		if (timer != null){
        timer.cancel();
        timer=null;
		}
	}
	
    @Override
    public void abort()
    {
        cancelTimer();
    }

    
    public void hotSpotName()
    {
    	cancelTimer();
        
    	WifiManager wifiMgr = (WifiManager) Diagnostics.get().ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        sWiFiName = wifiInfo.getSSID() ; 
        
        result.data = new Boolean(true);
        // The title is formatted with an empty argument and the SSID is appended after a space.
        String title = String.format(Diagnostics.get().ctx.getString(R.string.TEST_WIFI_CONNECTED_TITLE), "");
        result.comment = title + " " + sWiFiName;
         
        if (Diagnostics.bShowGUIInTests)
			processTestGUI(result);
		else
			test.onCompleted(result);
    }

    @Override
    protected void initializeTransientFields()
    {    
    }

    @Override
    protected boolean isConfigurationObligatory()
    {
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
