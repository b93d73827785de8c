/*
 * Tries to get Wi-Fi switched on when it is off, then reports result 1 when enabling succeeds or
 * the user skips, 2 when the user declines, and 0 after a 20-second timeout. run registers a
 * broadcast receiver, binds the skip button, requests the change (dialog or direct answer) and
 * starts the timer. Whichever of these reaches reportResult calls cleanUp, which cancels the
 * timer, unregisters the receiver and clears the transient fields. The transient fields exist only
 * between run and cleanUp.
 */
package de.melverel.diagnostics.fixes.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.FixOption;
import de.melverel.diagnostics.engine.FixProcedure;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xml.sax.Attributes;

public class WiFiOffFixProcedure extends FixProcedure 
{
	private static final long serialVersionUID = -7549871889504124006L;
	/**
	 * ID of the enable-Wi-Fi yes/no message, matched in onAnswerFromListener.
	 */
	private static final long MSG_ID_CONFIRM_ENABLE_WIFI = 64569L;

	private transient WifiManager wifiManager;
	private transient Timer timer;

	/**
	 * Kept so the receiver is unregistered from the same context it was registered with.
	 */
	private transient Context context = null;
	private transient BroadcastReceiver brWifiStateReceiver = null;

	public WiFiOffFixProcedure() {}

	@Override
    public void initialize(Attributes attributes) throws ConfigurationException
	{
	}

	@Override
    public void verify() throws ConfigurationException
	{
	}

	@Override
    protected void initializeTransientFields()
	{
	}

	// --------------------------------------------------------------
	// Fix controller functions.
	// --------------------------------------------------------------

	@Override
    public void run(Activity fixActivity, ViewGroup rootView)
	{
		Diagnostics.get().currentFixProcedure = this;
		this.currentFixActivity = fixActivity;
		// Fetched on every run because the field is transient and is cleared by cleanUp.
		wifiManager = (WifiManager) Diagnostics.get().ctx.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi already on: result 1 is reported before any receiver or timer is created, so
		// cleanUp has nothing to release.
		if (wifiManager.isWifiEnabled())
		{
			reportResult( 1 );
			return;
		}
		
		context = Diagnostics.get().ctx;

		//Timer and receiver.
		brWifiStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
					// A missing extra defaults to DISABLED, so only an explicit ENABLED state
					// counts as success.
					int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
					if (WifiManager.WIFI_STATE_ENABLED == state)
						reportResult( 1 );
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// The receiver is registered before the button lookup, so the early return below goes
		// through cleanUp to unregister it again.
		context.registerReceiver(brWifiStateReceiver, filter);

		TextView btnSkip = (TextView)this.currentFixActivity.findViewById( btnSkipID );
		if( btnSkip == null )
			{ cleanUp(); return; }

		btnSkip.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				reportResult( 1 ); // Skip this "fix".
			}
		});

		// With the GUI flag set, the listener shows a yes/no dialog; otherwise the engine receives
		// the ID with false, which onAnswerFromListener treats as "enable Wi-Fi".
		if ( Diagnostics.bShowGUIInTests == true )
		{
			Diagnostics.get().getCurrentListener().onMessageToListener( null,
					WiFiOffFixProcedure.MSG_ID_CONFIRM_ENABLE_WIFI,
					DiagMessageType.YESORNO,
					Diagnostics.get().ctx.getString(R.string.DLG_WIFI_ACTIVATE_HEADER),
					Diagnostics.get().ctx.getString(R.string.DLG_WIFI_FIX_MESSAGE),
					Diagnostics.get().ctx.getString(R.string.SKIP),
					Diagnostics.get().ctx.getString(R.string.OK),
					0
			);
		}
		else
		{
			Diagnostics.get().onAnswerFromListener( MSG_ID_CONFIRM_ENABLE_WIFI, false );
		}

		// Started after the enable request; if neither the receiver nor the skip button has
		// reported within 20*1000 ms = 20 s, result 0 is reported from the Timer's background
		// thread.
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				reportResult( 0 );
			}
		}, 20*1000);
	}

	// **********************************************************************
	// ***** External world interface.
	// **********************************************************************
	@Override
    public void onAnswerFromListener(long messageID, boolean answer)
	{
		if( messageID == MSG_ID_CONFIRM_ENABLE_WIFI )
		{
			if ( answer == false )
			{
				// From API 29, setWifiEnabled no longer toggles Wi-Fi for ordinary apps, so the
				// Wi-Fi settings panel is shown instead. Success is then detected by the broadcast
				// receiver, or the timer fires.
				if (Build.VERSION.SDK_INT > 28) {
					Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
					this.currentFixActivity.startActivityForResult(panelIntent, 1903);
				} else {
					wifiManager.setWifiEnabled(true);
				}
			}
			else
			{
				// Declining reports 2, and cleanUp stops the timer and receiver.
				reportResult( 2 );
			}
		}
	}

	@Override
	public int runSilent()
	{
		// Returns 1 without touching Wi-Fi.
		return 1;
	}

	// --------------------------------------------------------------------------
	private void cleanUp()
	{
		// Each released field is nulled, so a second cleanUp call neither cancels nor unregisters
		// anything again.
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}

		// Unregisters only when both were set, which is the case only after run got past the
		// Wi-Fi-enabled check.
		if (context != null && brWifiStateReceiver != null)
			context.unregisterReceiver(brWifiStateReceiver);

		context = null;
		wifiManager = null;
		brWifiStateReceiver = null;
	}

	@Override
	protected void onRefresh()
	{
		// No own refresh logic; defers entirely to the base class.
		super.onRefresh();
	}

	@Override
	protected void abort() 
	{
		cleanUp();
	}

	// --------------------------------------------------------------------------
	private void reportResult(int resultCode)
	{
		cleanUp();
		fix.onFixProcedureCompleted(resultCode, null);
	}

	@Override
    protected List<FixOption> getFixOptions()
	{
		// Nothing.
		return null;
	}
}
