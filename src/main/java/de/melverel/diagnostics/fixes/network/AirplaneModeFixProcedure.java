/*
 * Checks whether airplane mode is on and, if it is, tries to turn it off, reporting a numeric
 * result through fix.onFixProcedureCompleted. run registers this object on the engine, binds the
 * skip button, then either asks the listener a yes/no question or hands the engine a direct
 * "false" answer. onAnswerFromListener treats false as permission to proceed and true as a decline
 * (result 2). Below API 17 the setting is written directly and checked at once. From API 17 a
 * settings screen is opened, and onActivityResult re-reads the mode and reports 1 if it is off or
 * 4 if it is still on.
 */
package de.melverel.diagnostics.fixes.network;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.FixOption;
import de.melverel.diagnostics.engine.FixProcedure;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.List;

import org.xml.sax.Attributes;

public class AirplaneModeFixProcedure extends FixProcedure 
{    
	private static final long	serialVersionUID                    = -754907088950404006L;
	/**
	 * Request code passed to startActivityForResult for both settings screens and matched in
	 * onActivityResult.
	 */
	private static final int	CODE_TOGGLE_AIRPLANE_MODE	        = 100;
	/**
	 * Message ID sent with the yes/no dialog; onAnswerFromListener ignores answers carrying any
	 * other ID.
	 */
	private static final long	MSG_ID_CONFIRM_TURN_OFF_AIRPLANE_MODE = 64570L;
			
	public AirplaneModeFixProcedure() {}

	@Override
    public void initialize(Attributes attributes) throws ConfigurationException
	{
	}
	
	@Override
    public void verify() throws ConfigurationException
	{
	}
	
	// --------------------------------------------------------------
	// Fix controller functions.
	// --------------------------------------------------------------	
	
	@Override
    public void run(Activity fixActivity, ViewGroup rootView)
	{
		// Set before any dialog or settings screen is started, while the fix is still in progress.
		Diagnostics.get().currentFixProcedure = this;
		this.currentFixActivity = fixActivity;
		
		// When airplane mode is already off, result 1 is reported at once and no button is bound.
		if( !NetworkUtils.isAirplaneModeOn() )
		{
			reportResult( 1 ); // No fix needed.
		}
		else // Fix.
		{
    		TextView btnSkip = (TextView)this.currentFixActivity.findViewById( btnSkipID );
    		// Without a skip button the method returns without reporting any result; cleanUp does
    		// nothing here.
    		if( btnSkip == null )
    			{ cleanUp(); return;
    		}
    		
    		btnSkip.setOnClickListener( new View.OnClickListener()
    		{
				@Override
				public void onClick(View v)
				{
					reportResult( 1 ); // Skip this "fix".
				}
    		});
    		
    		// With the GUI flag set, the listener shows a yes/no dialog labelled SKIP and OK;
    		// otherwise the engine receives the same message ID with the answer false, which means
    		// "go ahead".
    		if ( Diagnostics.bShowGUIInTests == true )
    		{
    			Diagnostics.get().getCurrentListener().onMessageToListener( null,
    					AirplaneModeFixProcedure.MSG_ID_CONFIRM_TURN_OFF_AIRPLANE_MODE,
    					DiagMessageType.YESORNO,
    					Diagnostics.get().ctx.getString(R.string.AIRPLANE_MODE_WARNING_TITLE),
    					Diagnostics.get().ctx.getString(R.string.ERROR_AIRPLANE_MODE_ACTIVE),
    					Diagnostics.get().ctx.getString(R.string.SKIP),
    					Diagnostics.get().ctx.getString(R.string.OK),
    					0
    			);
    		}
    		else
    		{
    			Diagnostics.get().onAnswerFromListener( MSG_ID_CONFIRM_TURN_OFF_AIRPLANE_MODE, false );
    		}
		}
	}
	
	
	// **********************************************************************
	// ***** External world interface.
	// **********************************************************************
	@Override
    public void onAnswerFromListener(long messageID, boolean answer)
	{
		if( messageID == MSG_ID_CONFIRM_TURN_OFF_AIRPLANE_MODE )
		{
			// False means proceed with turning airplane mode off; true is reported as result 2.
			if ( answer == false )
			{
				turnOffAirplaneMode();
				// Only below API 17 is the setting changed synchronously, so it can be re-read
				// immediately: 4 if still on, 1 if off. From API 17 the answer comes later through
				// onActivityResult.
				if (Build.VERSION.SDK_INT < 17)
					reportResult( NetworkUtils.isAirplaneModeOn() ? 4 : 1 );
			}
			else
			{
				reportResult( 2 );
			}
		}
	}
	
	@Override
	public int runSilent()
	{
		// turnOffAirplaneMode always returns 1, so a silent run reports 1 whatever the outcome.
		return turnOffAirplaneMode();
	}

	// ---------------------------------------------------------------------------
	//	Turn airplane mode off.
	// ---------------------------------------------------------------------------
	private int turnOffAirplaneMode()
	{
		// Below API 17 the System setting is set to 0 and ACTION_AIRPLANE_MODE_CHANGED is
		// broadcast with state false so receivers learn of the change. From API 17 the value lives
		// in Settings.Global, which ordinary apps cannot write, so the user is sent to a settings
		// screen instead.
		if (Build.VERSION.SDK_INT < 17)
		{
			Settings.System.putInt ( Diagnostics.get().ctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", false);
			Diagnostics.get().ctx.sendBroadcast(intent);				
		}
		else
		{
			// The engine context is cast to Activity; if the cast fails, the generic catch below
			// only logs it and no screen opens.
			try
			{
				((Activity)Diagnostics.get().ctx).startActivityForResult(
					new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS),
					AirplaneModeFixProcedure.CODE_TOGGLE_AIRPLANE_MODE
				);
			}
			catch(ActivityNotFoundException e)
			{
				// If no airplane-mode settings screen exists, the wireless settings screen is
				// opened with the same request code, so onActivityResult handles both alike.
				if (Diagnostics.get().ctx instanceof Activity)
				{
					((Activity)Diagnostics.get().ctx).startActivityForResult(
						new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS),
						AirplaneModeFixProcedure.CODE_TOGGLE_AIRPLANE_MODE
					);
				}
			}
			catch (Exception e)
		{
			Log.d("setAirplaneMode", "Exception-" + e);	
		}
			
		}
		return 1;
	}
	
	// Settings activity result handler.
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean bFixSuccessful;
		
		if( AirplaneModeFixProcedure.CODE_TOGGLE_AIRPLANE_MODE == requestCode )
		{
			// The activity's resultCode is not used; success is judged only by re-reading airplane
			// mode after the user returns.
			bFixSuccessful = !NetworkUtils.isAirplaneModeOn();
			if( bFixSuccessful)
				fix.onFixProcedureCompleted( 1, "" );
			else
				fix.onFixProcedureCompleted( 4, "" );
		}
	}
	
	// --------------------------------------------------------------------------
	private void reportResult(int resultCode)
	{
		// cleanUp is empty here but still runs before every reported result.
		cleanUp();
		fix.onFixProcedureCompleted(resultCode, null);
	}
	
	@Override
	protected void abort() 
	{
		cleanUp();
	}
	
	// --------------------------------------------------------------------------
	private void cleanUp()
	{		
	}
	
	/**
	 * No selectable options, so null is returned.
	 */
	@Override
    protected List<FixOption> getFixOptions()
	{
		// Nothing.
		return null;
	}
	
	@Override
	protected void onRefresh()
	{
		// Nothing.
	}
	
	@Override
    protected void initializeTransientFields()
	{
		// Nothing.
	}
}
