/*
 * Offers to switch off Bluetooth, Wi-Fi, GPS, network location and NFC, listing whichever are on
 * as selectable options. run snapshots the first four states, wires the shared fix and skip
 * buttons, and builds the list through updateGUI and updateActiveConnectionList. The fix button
 * disables the selected connections in a background task, while GPS and network location go
 * through a dialog that opens location settings. A countdown timer then prunes the list while the
 * changes settle and rebuilds it at the end. The skip button compares current states with the
 * snapshot to choose the result code, and isFinished freezes the list once a result has been
 * reported automatically.
 */
package de.melverel.diagnostics.fixes.battery;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.FixOption;
import de.melverel.diagnostics.engine.FixProcedure;
import de.melverel.diagnostics.fixes.FixOptionAdapter;
import de.melverel.diagnostics.utils.battery.BatteryUtils;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class ActiveConnectionFixProcedure extends FixProcedure {

	private static final long serialVersionUID = -7715085733366511L;
	/**
	 * The same value, 327, is used as the request code when onAnswerFromListener opens the
	 * location settings.
	 */
	public final static long MSG_ID_DISABLE_GPS = 327L;
	
	/**
	 * Bluetooth, Wi-Fi, GPS and network location states captured in run before the user acts; NFC
	 * is not captured.
	 */
	private boolean activeBeforeFix[];
	transient View btnDisable;
	transient View btnDoneOrSkip;
	/**
	 * Sum of settle delays in milliseconds added by disableActiveConnectionList, read and reset to
	 * 0 by UpdateUI.onPostExecute.
	 */
	transient long timeWaitToDisableAll = 0;
	private boolean isFinished;
	/**
	 * Selection flags of the previous list, indexed by list position; five slots, one per possible
	 * connection type.
	 */
	private final boolean[] lastCheckedPositions=new boolean[5];
	
	protected void run(Activity activity, ViewGroup _fixLayout) {
		super.run(activity, _fixLayout);
		
		fixView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.diag_fix_layout, _fixLayout, false);
		
		final CheckBox selectAll = (CheckBox)fixView.findViewById(R.id.diag_check_select_all);
		
		// Taken before any listener can fire, so later comparisons show only what changed during
		// this fix.
		activeBeforeFix = new boolean[]{BatteryUtils.isBlueToothEnabled(),BatteryUtils.isWiFiEnabled(),BatteryUtils.isGPSEnabled(), 
				BatteryUtils.isNetlocationEnabled()};
		
		btnDisable= activity.findViewById(de.melverel.diagnostics.engine.FixProcedure.btnFixID);
		// Without the shared fix button, the procedure stops here with no listeners, adapter or
		// list.
		if(btnDisable==null)
			return;
		btnDisable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The location dialog is posted before the background task starts, because the
				// task itself does not switch off GPS or network location.
				if(isGpsOrNetlocationSelected()){
					showGpsDisableDialog();
				}
				new UpdateUI().execute("");
			}				
		});
		btnDisable.setEnabled(true);
		btnDoneOrSkip= activity.findViewById(de.melverel.diagnostics.engine.FixProcedure.btnSkipID);
		btnDoneOrSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg="";
				// The list is rebuilt from live states so the message names only connections that
				// are still on.
				updateActiveConnectionList();
				if(options.size()>0){
					final String connections = getActiveConnectionNames();
					msg =currentFixActivity.getString(R.string.BATTERY_ACTIVE_CONNECTION_NOK_MESSAGE).replace("$MESSAGE",connections);
				}
				else
					msg = currentFixActivity.getString(R.string.BATTERY_ACTIVE_CONNECTION_OK_MESSAGE);
				
				// Gives result 1 when none of the first four connections is still on or any of
				// them changed since run, otherwise 2. For example, Wi-Fi turned off while
				// Bluetooth stays on gives 1.
				if(didUserDisableALL()|hasUserChangedSomething())
					reportResult(1, msg);
				else{
					if(!hasUserChangedSomething())
						reportResult(2, msg);
					else{
						reportResult(0, msg); 
					}
				}
				resetGUIAfterCustomLayout();
			}
		});
		adapter = new FixOptionAdapter(activity, getFixOptions(), selectAll, fixView, false);
		updateGUI();
		fixText = Diagnostics.get().ctx.getString(R.string.FIX_ACTIVE_CONNECTION_DISABLE);
		setUpGUIForCustomLayout(fixView);
		adapter.onRefresh((ArrayList<FixOption>) getFixOptions(), R.string.BATTERY_ACTIVE_CONNECTION_OK_MESSAGE);
		((TextView)(fixView.findViewById(R.id.diag_fix_layout_title))).setText(currentFixActivity.getString(R.string.FIX_ACTIVE_CONNECTION_DESC));
		((TextView) fixView.findViewById(R.id.diag_txt_state_info)).setText(currentFixActivity.
				getString(R.string.FIX_ACTIVE_CONNECTION_HEADER));
		( (ListView) fixView.findViewById(R.id.diag_fix_list)).setAdapter(adapter);
		
		if(btnDisable instanceof TextView){
			((TextView)btnDisable).setText(R.string.FIX_ACTIVE_CONNECTION_DISABLE);
			((TextView)btnDoneOrSkip).setText(this.getFixOptions().size() == 0 ? R.string.CONTINUE : R.string.SKIP);
		}
		
		isFinished=false;
	}


	@Override
	public List<FixOption> getFixOptions() {
		return this.options;
	}
	
	@Override
	protected void onRefresh(){
		if (this.adapter == null) return;
		
		adapter.onRefresh((ArrayList<FixOption>) getFixOptions(), R.string.BATTERY_ACTIVE_CONNECTION_OK_MESSAGE); 
		
		// An empty list means every listed connection is off. With auto-continue configured, the
		// result is reported once, guarded by isFinished; otherwise the skip button becomes
		// CONTINUE.
		if (getFixOptions().size() == 0) {
			 boolean isAuto = Diagnostics.get().ctx.getResources().getBoolean(R.bool.diag_auto_continue_on_fix_perform);
			 if ( !isFinished &  isAuto )
			 {
				 isFinished=true;
				 reportResult(1, Diagnostics.get().ctx.getString(R.string.BATTERY_ACTIVE_CONNECTION_OK_MESSAGE));
			 }
			 else
			 {
				 if (this.btnDoneOrSkip != null)
					if(this.btnDoneOrSkip instanceof TextView)
						((TextView)btnDoneOrSkip).setText(R.string.CONTINUE);
			 }			
		}
		super.onRefresh();	 
	}
	
	@Override
	public int runSilent() {
		return 1;
	}


	
	private boolean hasUserChangedSomething(){
		boolean[] activeRightNow = { 
				BatteryUtils.isBlueToothEnabled(),
				BatteryUtils.isWiFiEnabled(),
				BatteryUtils.isGPSEnabled(), 
				BatteryUtils.isNetlocationEnabled(),
				NetworkUtils.isNFCEnabled(Diagnostics.get().ctx) 
		};
		
		// Only four entries are compared, since activeBeforeFix holds four; the NFC state at index
		// 4 is read but not compared.
		for(int i=0;i<activeBeforeFix.length;i++){
			if(activeRightNow[i]!=activeBeforeFix[i])
				return true;
		}
		
		return false;
	}
	
	private boolean didUserDisableALL(){
		boolean[] activeRightNow = { 
				BatteryUtils.isBlueToothEnabled(),
				BatteryUtils.isWiFiEnabled(),
				BatteryUtils.isGPSEnabled(), 
				BatteryUtils.isNetlocationEnabled(),
				NetworkUtils.isNFCEnabled(Diagnostics.get().ctx) 
		};
		
		// True when none of Bluetooth, Wi-Fi, GPS and network location is on; the NFC entry is
		// outside the loop's range.
		for(int i=0;i<activeBeforeFix.length;i++){
			if(activeRightNow[i]){
				return false;
			}
		}
		
		return true;	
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
	
	@Override
	public void resume() {
		updateGUI();		
	}
	
	/**
	 * Joins titles with ", ", so Bluetooth and Wi-Fi entries give their two titles separated by a
	 * comma. Returns null for an empty list, so callers check the size first.
	 */
	private String getActiveConnectionNames(){
		String result = null;
		
		if(options.size()>0){
			for(int i=0;i<options.size();i++){
				if(i == 0){
					result = options.get(i).title;
				} else {
					result = new StringBuilder(result)
					.append( ", ")
					.append(options.get(i).title).toString();
				}
			}
		}
		
		return result;
	}
	
	protected void updateActiveConnectionList(){
		// Dropping already disabled entries first keeps their selection flags out of
		// lastCheckedPositions.
		removeDisabledConnectionsFromList();
		if (options!=null){
			int selectionIdx=0;
			for(FixOption fItem: options){
				// Flags are saved by position and reapplied by position below, so an option takes
				// the flag of whatever held its slot before. With at most five entries, the index
				// stays within the array.
				lastCheckedPositions[selectionIdx++]=fItem.isSelected;
			}
			options.clear();
		}
		
		final Activity activity= currentFixActivity;
		final boolean hasBT = BatteryUtils.isBlueToothEnabled();
		final boolean hasWIFI = BatteryUtils.isWiFiEnabled();
		final boolean hasGPS = BatteryUtils.isGPSEnabled();
		final boolean hasNetLocation = BatteryUtils.isNetlocationEnabled();
		final boolean hasNFC= NetworkUtils.isNFCEnabled(Diagnostics.get().ctx);
		
		// Index of the next option to add, used to pick its saved flag.
		int count = 0;
		
		if(hasBT){
			options.add(
					createConnectionType(
							activity.getString(R.string.BATTERY_ACTIVE_CONNECTION_BLUETOOTH), 
							activity.getString(R.string.BATTERY_ACTIVE_CONNECTION_BLUETOOTH_DESC),
							this.lastCheckedPositions[count]));
			++count;
		}

		if(hasWIFI){
			options.add(
					createConnectionType(activity.getString(R.string.BATTERY_ACTIVE_CONNECTION_WIFI), 
							activity.getString(R.string.BATTERY_ACTIVE_CONNECTION_WIFI_DESC),
							this.lastCheckedPositions[count]));
			++count;
		}

		if(hasGPS){
			options.add(
					createConnectionType(activity.getString(R.string.BATTERY_ACTIVE_CONNECTION_GPS), 
							activity.getString(R.string.BATTERY_ACTIVE_CONNECTION_GPS_DESC),
							this.lastCheckedPositions[count]));
			++count;
		}
		
		if(hasNetLocation){
			options.add(
					createConnectionType(activity.getString(R.string.BATTERY_ACTIVE_CONNECTION_NETLOCATION), 
							activity.getString(R.string.BATTERY_ACTIVE_CONNECTION_NETLOCATION_DESC),
							this.lastCheckedPositions[count]));
			++count;
		}
		
		if(hasNFC){
			options.add(
					createConnectionType(activity.getString(R.string.BATTERY_ACTIVE_CONNECTION_NFC), 
							activity.getString(R.string.BATTERY_ACTIVE_CONNECTION_NFC_DESC),
							this.lastCheckedPositions[count]));
		}
		
		onRefresh();	
	}
	
	private FixOption createConnectionType(String title, String subTitle,boolean isSelected){
		FixOption option = new FixOption();
		option.title = title;
		option.isSelected = true;
		option.subTitle = subTitle;
		option.isSelected = isSelected;
		return option;
	}	
	
	private boolean isGpsOrNetlocationSelected(){
		boolean result = false;
		
		for(int i=0;i<options.size();i++){
			// Options are identified by their localized title strings, not by a type field.
			if(options.get(i).isSelected && 
					(options.get(i).title.equals(currentFixActivity.getString(R.string.BATTERY_ACTIVE_CONNECTION_GPS)) ||
							options.get(i).title.equals(currentFixActivity.getString(R.string.BATTERY_ACTIVE_CONNECTION_NETLOCATION)))){
				
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	private void disableActiveConnectionList(){
		for(int i=0;i<options.size();i++){
			if(options.get(i).isSelected){
				if(options.get(i).title.equals(currentFixActivity.getString(R.string.BATTERY_ACTIVE_CONNECTION_BLUETOOTH))){
					BatteryUtils.disableBluetooth();
					// Delays are 1000*1/20 = 50 ms for Bluetooth, 5000 ms for Wi-Fi and NFC, and
					// 4000 ms for each location entry. For example, Bluetooth plus Wi-Fi gives
					// 5050 ms of waiting.
					timeWaitToDisableAll+=1000*1/20;
				}
				else if(options.get(i).title.equals(currentFixActivity.getString(R.string.BATTERY_ACTIVE_CONNECTION_WIFI))){
					NetworkUtils.setWifiEnabled(false,currentFixActivity);
					timeWaitToDisableAll+=1000*5;
				}
				else if(options.get(i).title.equals(currentFixActivity.getString(R.string.BATTERY_ACTIVE_CONNECTION_GPS)) ||
						options.get(i).title.equals(currentFixActivity.getString(R.string.BATTERY_ACTIVE_CONNECTION_NETLOCATION))) {
					// Nothing is switched here; the user turns location off in the settings opened
					// from the dialog.
					timeWaitToDisableAll+=1000*4;
				}
				
				else if(options.get(i).title.equals(currentFixActivity.getString(R.string.BATTERY_ACTIVE_CONNECTION_NFC))){
					// The NFC entry exists only while NFC is on, so toggling it turns it off.
					NetworkUtils.toggleNFC(Diagnostics.get().getCurrentActivity());
					timeWaitToDisableAll+=1000*5;
				}			
			}
		}	
	}
	
	/**
	 * Runs the disabling off the UI thread, then starts the wait in onPostExecute on the UI
	 * thread, where the CountDownTimer is created.
	 */
	public class UpdateUI extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			disableActiveConnectionList();
			
			return null;
		}	
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);		
		}
		
		@Override
		protected void onPostExecute(String result) {
			waitForChange(timeWaitToDisableAll);
			// Reset so the next click starts summing from 0.
			timeWaitToDisableAll = 0;
			super.onPostExecute(result);
		}
	}
	
	private void showGpsDisableDialog(){
		int flags = 0;
		Diagnostics.get().listener.onMessageToListener(
				null,
				MSG_ID_DISABLE_GPS ,
				DiagMessageType.INFO, 
				currentFixActivity.getString(R.string.BATTERY_DISABLE_GPS),
				currentFixActivity.getString(R.string.BATTERY_DISABLE_GPS_DESC), 
				currentFixActivity.getString(R.string.OK), 
				"",
				flags);
	}
	
	@Override
	public void onAnswerFromListener(long msgId, boolean option) {
		if(msgId == MSG_ID_DISABLE_GPS){
			// The result comes back through onActivityResult, which rebuilds the list.
			Diagnostics.get().getCurrentActivity().startActivityForResult(
					new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
					327);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		updateGUI();
	}
		
	private void waitForChange(long timeToWaitInMilliseconds){
		// Ticks about every 1500 ms. With 5050 ms, the list is pruned a few times and then rebuilt
		// in onFinish; a total of 0 finishes at once.
		new CountDownTimer(timeToWaitInMilliseconds,1500 ){
			@Override
			public void onTick(long millisUntilFinished) {
				// After an automatic result, no further pruning or refresh happens.
				if (isFinished) return;
				removeDisabledConnectionsFromList();
				onRefresh();
			}
			
			@Override
			public void onFinish() {
				updateGUI();
			}}.start();	
	}
		
	
	/**
	 * Only Bluetooth, Wi-Fi and GPS are checked; network location and NFC entries stay until the
	 * next full rebuild.
	 */
	private void removeDisabledConnectionsFromList(){
		boolean hasBT = BatteryUtils.isBlueToothEnabled();
		boolean hasWiFi = BatteryUtils.isWiFiEnabled();
		boolean hasGPS = BatteryUtils.isGPSEnabled();
	
		
		for(int i=0;i<options.size();i++){
			if((options.get(i).title.equals(currentFixActivity.getString(R.string.BATTERY_ACTIVE_CONNECTION_BLUETOOTH)) && !hasBT) ||
				(options.get(i).title.equals(currentFixActivity.getString(R.string.BATTERY_ACTIVE_CONNECTION_WIFI)) && !hasWiFi) ||	
				(options.get(i).title.equals(currentFixActivity.getString(R.string.BATTERY_ACTIVE_CONNECTION_GPS)) && !hasGPS)){
					options.remove(i);
					// stay on this index, the next entry has moved into it
					i--;
					onRefresh();
			}		
		}
	}
	
	private void updateGUI(){
		// Once finished, the list is frozen, so resume and late timer callbacks change nothing.
		if(isFinished) return;
		updateActiveConnectionList();
		onRefresh();
	}	
	/**
	 * Stores the result code on fix before notifying completion.
	 */
	void reportResult(int resultCode, String msg) {
		fix.setSolutionResult(resultCode);
		fix.onFixProcedureCompleted(resultCode, msg);
	}
}
