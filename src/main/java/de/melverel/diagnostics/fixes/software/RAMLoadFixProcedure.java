/*
 * Lists the running user apps that are neither this app, system apps nor whitelisted, sorted by
 * memory use, and lets the user kill the selected ones. XML configuration sets the list cap and
 * the whitelist. run inflates the layout, builds the adapter and options list, fills it through
 * updateRunningAppsList and wires the Skip and Fix buttons. Fix asks for confirmation through the
 * Diagnostics listener, and a yes answer kills the apps, rebuilds the list and reports the free
 * RAM percentage 500 ms later. Both buttons clear handlerUpdateAppList first, so no delayed finish
 * runs after a new choice.
 */
package de.melverel.diagnostics.fixes.software;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.math.MathUtils;
import de.melverel.diagnostics.utils.os.MemoryUtils;
import de.melverel.diagnostics.utils.os.OSUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.xml.sax.Attributes;

/**
 * Low RAM consumption fix activity
 *
 */

public class RAMLoadFixProcedure extends FixProcedure {
	private static final long serialVersionUID = -3294194516447677754L;
	
	/**
	 * Identifies the yes/no confirmation sent by killSelectedAppsConfirm, so onAnswerFromListener
	 * only kills apps for this message.
	 */
	public static final long MSG_ID_KILL_APPS_CONFIRM_RAM = 330L;
	
	/**
	 * Entries are stored lowercased and matched by substring in isAppInWhiteList.
	 */
	ArrayList<String> whitelistedPackageNames = new ArrayList<String>();
	/**
	 * Defaults to 10 until initialize reads the configured value. updateRunningAppsList trims the
	 * sorted list to this size.
	 */
	int nMaxAppsToShowInList = 10;
	
	/**
	 * Transient fields are skipped by Java serialization; both are recreated in run.
	 */
	private transient TextView txtPercentRAMFreeOrBatteryInfo;
	private transient Handler handlerUpdateAppList;
	
	@Override
	protected void abort() {
	}

	@Override
	protected void initializeTransientFields() {
	}

	@Override
	protected void initialize(Attributes attributes) throws ConfigurationException {
		// A non-numeric attribute makes Integer.valueOf throw NumberFormatException, which is not
		// a ConfigurationException.
		nMaxAppsToShowInList = Integer.valueOf(XMLUtils.getAttribute(attributes, "max_apps_to_show_in_list", "FixRAMLoad"));
	}

	@Override
	protected void verify() throws ConfigurationException {
	}

	@Override
	protected void onNestedXMLElementStarted(String elementName, Attributes attr) {
		if (elementName.equals("white_list_app")) {
			String packageName = XMLUtils.getAttribute(attr, "package_name", "FixRAMLoad");
			
			// Lowercasing here and in isAppInWhiteList makes the whitelist check case-insensitive.
			whitelistedPackageNames.add(packageName.toLowerCase());
		}
	}

	@Override
	protected void run(Activity activity, ViewGroup parentSA) {
		super.run(activity, parentSA);

		fixView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.diag_fix_layout, parentSA, false);
		
		txtPercentRAMFreeOrBatteryInfo = (TextView) fixView.findViewById(R.id.diag_txt_state_info);

		CheckBox cbx = (CheckBox) fixView.findViewById(R.id.diag_check_select_all);
		
		adapter = new FixOptionAdapter(activity, getFixOptions(), cbx, fixView, false);
		// A fresh list for each run. updateRunningAppsList clears and refills this same instance.
		options = new ArrayList<FixOption>();
		
		handlerUpdateAppList = new Handler();
		// Needs options to exist, which is why it comes after the list is created above.
		updateRunningAppsList();
		
		fixText = Diagnostics.get().ctx.getString(R.string.FIX_RAM_LOAD_KILL_APPS);
		setUpGUIForCustomLayout(fixView);
		
		final View btnSkipX = currentFixActivity.findViewById(btnSkipID);
		View btnFix = currentFixActivity.findViewById(btnFixID);
		
		// Without a skip button or a parent, the method returns early: no button gets a listener,
		// the list view gets no adapter and the button texts stay unchanged.
		if (btnSkipX != null && parentSA != null) {
			btnSkipX.setEnabled(true);
			
			btnSkipX.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Drops a finishFix still queued from an earlier kill, so it cannot report
					// success after the skip.
					handlerUpdateAppList.removeCallbacksAndMessages(null);			// cancel delayed post
					skipFix();
				}
			});
			btnFix.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handlerUpdateAppList.removeCallbacksAndMessages(null);			// cancel delayed post
					killSelectedAppsConfirm();
				}
			});
			onRefresh();
		} else {
			return;
		}
		
		ListView lvFixes = (ListView) fixView.findViewById(R.id.diag_fix_list);
		lvFixes.setAdapter(adapter);
		
		if (btnFix instanceof TextView) {
			((TextView) btnFix).setText(R.string.FIX_RAM_LOAD_KILL_APPS);
			((TextView) btnSkipX).setText(R.string.SKIP);
		}
	}
	
	@Override
	public void onAnswerFromListener(long msgID, boolean skipped) {
		// A "no" answer or a skipped dialog does nothing, so the fix screen stays open for another
		// choice.
		if (!skipped) {
			if (msgID == MSG_ID_KILL_APPS_CONFIRM_RAM) {
				killSelectedApps();
			}
		}
	}

	@Override
	public int runSilent() {
		// The silent path kills nothing and always reports result 1.
		JSONObject jobj = Diagnostics.get().getFixResultAsJSON(fix, 1);
		
		Diagnostics.get().sendFixResult(jobj.toString());

		return 1;
	}

	@Override
	protected void onRefresh() {
		adapter.onRefresh((ArrayList<FixOption>) getFixOptions(), R.string.FIX_RAM_LOAD_RAM_TOO_SMALL);
		
		if (Diagnostics.get() != null && Diagnostics.get().getCurrentTestGroup() != null) {
			String testgroupTitle = Diagnostics.get().getCurrentTestGroup().getTitle();
			
			// The same procedure serves the battery test group; the group title picks the heading
			// and intro text.
			if (testgroupTitle.equals(currentFixActivity.getString(R.string.TEST_GROUP_BATTERY_TITLE))) {
				
				((TextView) fixView.findViewById(R.id.diag_fix_layout_title)).setText(currentFixActivity.getString(R.string.TEST_BATTERY_RUNNINGAPPS_TITLE));
				
				updateRAMUsageDisplay(currentFixActivity.getString(R.string.FIX_RAM_LOAD_RUNNING_APPS_INFO));
			} else {
				((TextView) fixView.findViewById(R.id.diag_fix_layout_title)).setText(currentFixActivity.getString(R.string.TEST_RAM_LOAD_TITLE));
				
				updateRAMUsageDisplay(currentFixActivity.getString(R.string.FIX_RAM_LOAD_APPS_INFO));
			}
		}
		
		super.onRefresh();
	}
	
	private void updateRAMUsageDisplay(String introText) {
		float percentRAMFree = 0.0f;
		String str = "?";
		
		try {
			long totalRAM = MemoryUtils.getTotalRAMBytes();
			long availRAM = MemoryUtils.getAvailableRAMBytes();
			
			// Gives a fraction, not a percentage. For example, 1.5 GB free of 4 GB is 0.375, and
			// the line below formats 37.5 as "37.5". A zero total gives a float NaN or infinity,
			// not an exception.
			percentRAMFree = availRAM / (float) totalRAM;
			
			str = (new DecimalFormat("#.#")).format(percentRAMFree * 100);
		} catch (Exception e) {
			Logger.error("RAMLoadFixActivity", "Error: " + e);
		}
		
		String text = introText + "\n" + currentFixActivity.getString(R.string.FIX_RAM_LOAD_PERCENT_RAM_FREE).replace("$VALUE", str);
		Spannable spannable = new SpannableString(text);
		// The span covers the value plus one following character. indexOf finds the first match,
		// which may lie in the intro text.
		int start = text.indexOf(str);
		int end = start + str.length() + 1;
		int color = currentFixActivity.getResources().getColor(R.color.diag_main_color);
		
		// If str is not found, start is -1 and setSpan throws; the catch then shows the text
		// without color.
		try {
			spannable.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtPercentRAMFreeOrBatteryInfo.setText(spannable);
		} catch (Exception e) {
			txtPercentRAMFreeOrBatteryInfo.setText(text);
		}
	}
	
	@Override
	protected List<FixOption> getFixOptions() {
		return (List<FixOption>) options;
	}
	
	/**
	 * Result 2 is used for a skip and 1 for a finished fix.
	 */
	void reportResult(int result, String text) {
		fix.onFixProcedureCompleted(result, text);
	}
	
	@Override
	public void resume() {
		// Rebuilds the list on return, so apps started or stopped in the meantime are shown.
		updateRunningAppsList();
		onRefresh();
	}

	private void skipFix() {
		if (handlerUpdateAppList != null) {
			handlerUpdateAppList.removeCallbacksAndMessages(null);			// cancel delayed post
		}
		reportResult(2, currentFixActivity.getString(R.string.FIX_SKIPPED));
	}
	
	private void finishFix() {
		if (handlerUpdateAppList != null) {
			handlerUpdateAppList.removeCallbacksAndMessages(null);			// cancel delayed post
		}

		float percentRAMFree = 0.0f;
		
		try {
			long totalRAM = MemoryUtils.getTotalRAMBytes();
			long availRAM = MemoryUtils.getAvailableRAMBytes();
			// Already scaled to a percentage here, unlike in updateRAMUsageDisplay. A failure
			// leaves 0, which is reported as "0".
			percentRAMFree = availRAM / (float) totalRAM * 100;
		} catch (Exception e) {
			Logger.error("RAMLoadTestActivity", "Error: " + e);
		}
		
		String freePercentStr = (new DecimalFormat("#.#")).format(percentRAMFree);
		reportResult(1, currentFixActivity.getString(R.string.FIX_RAM_LOAD_FREE_AFTER_FIX).replace("$LEVEL", freePercentStr));
	}
	
	void killSelectedAppsConfirm() {
		// The answer returns asynchronously through onAnswerFromListener with
		// MSG_ID_KILL_APPS_CONFIRM_RAM.
		Diagnostics.get().listener.onMessageToListener(null, 
				MSG_ID_KILL_APPS_CONFIRM_RAM, 
				DiagMessageType.YESORNO, 
				Diagnostics.get().ctx.getString(R.string.ARE_YOU_SURE), 
				Diagnostics.get().ctx.getString(R.string.FIX_RAM_LOAD_CLOSE_APPS_QUESTION), 
				Diagnostics.get().ctx.getString(R.string.NO), 
				Diagnostics.get().ctx.getString(R.string.YES), 
				0);
	}
	
	public void killSelectedApps() {
		
		ActivityManager aM = ((ActivityManager) currentFixActivity.getSystemService(Context.ACTIVITY_SERVICE));
		
		// Kill selected applications
		
		for(FixOption fo : options) {
			if (fo.isSelected) {
				// killBackgroundProcesses only affects processes the system treats as background
				// and requires the KILL_BACKGROUND_PROCESSES permission.
				aM.killBackgroundProcesses(fo.packageName);
			}
		}
		
		updateRunningAppsList();
		
		// The free-RAM reading in finishFix is taken 500 ms after the kills. Posting through
		// handlerUpdateAppList lets skipFix and the button handlers cancel it.
		handlerUpdateAppList.postDelayed(new Runnable() {
			@Override
			public void run() {
				finishFix();
			}
		}, 500);
	}
	
	private void updateRunningAppsList() {
		options.clear();
		
		final PackageManager pMGR = currentFixActivity.getPackageManager();
		final String diagAppPackageName = currentFixActivity.getPackageName();
		
		
		// Process names that are not package names, such as service subprocesses or native
		// processes, make getApplicationInfo throw. The catch below skips those entries.
		List<OSUtils.PSProcessInfo> psProcesses = OSUtils.getPSProcesses();
		
		for (OSUtils.PSProcessInfo psi : psProcesses) {
			try {
				ApplicationInfo info = pMGR.getApplicationInfo(psi.name, 0);
				
				if (!info.packageName.equalsIgnoreCase(diagAppPackageName) && !OSUtils.isAppSystemApp(info.packageName)) {
					if (!isAppInWhiteList(info.packageName)) {
						FixOption fixOption = new FixOption();
						
						fixOption.packageName = info.packageName;
						fixOption.title = pMGR.getApplicationLabel(info).toString();
						fixOption.icon = pMGR.getApplicationIcon(psi.name);
						
						// If test result is 'not ok' or 'failed', then check all the applications
						
						fixOption.isSelected = wasTestResultNotOk();
						
						// Stored as the sort key; sortAppsBySize casts it to Long.
						fixOption.additionalData = OSUtils.getRAMUsedByAppInBytes(psi.pid);
				
						options.add(fixOption);
						
						// The cap is applied after sorting, so the list holds the N largest.
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		sortAppsBySize();
		
		// Trimming after the sort keeps the largest. For example, 15 apps with a cap of 10 lose
		// the 5 smallest.
		while (options.size() > nMaxAppsToShowInList) {
			options.remove(options.size() - 1);
		}
		
		// Run, resume and this method all call onRefresh, so the adapter redraws after each
		// rebuild.
		onRefresh();
	}
	
	protected boolean isAppInWhiteList(String packageName) {
		boolean onWhiteList = false;
		
		String lowerCasePackageName = packageName.toLowerCase();
		
		for (String pack_name : whitelistedPackageNames) {
			// Matching works in both directions. The entry "com.example.app" matches
			// "com.example.app.pro", and the package "example" would match it too.
			if (pack_name.contains(lowerCasePackageName) || lowerCasePackageName.contains(pack_name)) {
				onWhiteList = true;
				break;
			}
		}
		return onWhiteList;
	}
	
	/*
	 * We prefer to sort applications by size of memory used,
	 * so that user can easier select the most extensive apps
	 */

	private void sortAppsBySize() {
		Collections.sort(options, new Comparator<FixOption>() {
			@Override
			public int compare(FixOption arg0, FixOption arg1) {
				// Negating reverses the order of MathUtils.compareLong, so the list runs from
				// largest to smallest. The removal from the tail in updateRunningAppsList depends
				// on that order.
				return -MathUtils.compareLong((Long) arg0.additionalData, (Long) arg1.additionalData);
			}
		});
		
	}
}
