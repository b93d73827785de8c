/*
 * Guides the user to switch on the battery saver. When the power manager already reports it on,
 * run reports success at once through onRefresh. Otherwise the fix button opens the battery saver
 * settings and the skip button reports result 2. On return from settings, onActivityResult calls
 * onRefresh, which reports 1 once the saver is on. run must be called first, because pm is
 * assigned there and read by getFixOptions and onRefresh.
 */
package de.melverel.diagnostics.fixes.battery;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.FixOption;
import de.melverel.diagnostics.engine.FixProcedure;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class BatterySaverModeFixProcedure extends FixProcedure
{

	private static final long serialVersionUID = -6006303067825619066L;
	private PowerManager pm;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void run(Activity activity, ViewGroup _fixLayout) {
		super.run(activity, _fixLayout);
		pm = (PowerManager) Diagnostics.get().ctx.getSystemService(Context.POWER_SERVICE);
		
		// Buttons are left unwired here, since the procedure has already reported.
		if (pm.isPowerSaveMode()) {
			onRefresh();
			return;
		} 
		
		View btnSkip = Diagnostics.get().getCurrentActivity().findViewById(FixProcedure.btnSkipID);
		View btnFix = Diagnostics.get().getCurrentActivity().findViewById(FixProcedure.btnFixID);
		
		// Without the fix button, neither listener is set.
		if (btnFix == null) return;
		
		btnFix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBatterySaverSettings();
			}
		});
		
		btnSkip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reportResult(2, currentFixActivity.getString(R.string.FIX_SCREEN_BRIGHTNESS_OFF));
			}
		});
	}
	
	@Override
	public int runSilent() {
		
		// Like the button handler, this falls back to general settings.
		openBatterySaverSettings();
		// Returns 4 right after starting the settings screen, without waiting for the user.
		return 4; 
	}

	/** Opens the battery saver settings, or the general settings where there are none. */
	private void openBatterySaverSettings() {
		try
		{	
			Diagnostics.get().getCurrentActivity().startActivityForResult(
			new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS), 
			0);	
		} catch (Exception e)
		{
			// Any exception from the first launch, such as no screen handling the battery saver
			// action, falls back to the main settings screen.
			Diagnostics.get().getCurrentActivity().startActivityForResult(
			new Intent(android.provider.Settings.ACTION_SETTINGS), 
				0);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected List<FixOption> getFixOptions() {
		// A single option whose isFixed mirrors the saver state at the time of the call.
		List<FixOption> result = new ArrayList<FixOption>();
		FixOption item = new FixOption();
		item.isFixed = pm.isPowerSaveMode();
		result.add(item);
		
		return result;
	}

	
	public void reportResult(int resultCode, String msg) {
		// Only notifies completion when fix is set; otherwise the result is dropped.
		if (fix!=null) {			
			fix.onFixProcedureCompleted(resultCode, msg);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every returning activity result triggers the check, whatever the request code.
		onRefresh();
	}
	
	/**
	 * Reports success once the battery saver is on, as on return from its settings. While it is
	 * off, the user can still open the settings or skip.
	 */
	@Override
	protected void onRefresh() {
		if (pm.isPowerSaveMode()) {
			reportResult(1, currentFixActivity.getString(R.string.BATTERY_SAVER_ON));
		}
	}
	
	
	@Override
	protected void initialize(Attributes atts) throws ConfigurationException {		
	}

	@Override
	protected void verify() throws ConfigurationException {
	}

	@Override
	protected void abort() {
	}

	@Override
	protected void initializeTransientFields() {
	}
}
