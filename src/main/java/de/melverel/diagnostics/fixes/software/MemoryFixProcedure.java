package de.melverel.diagnostics.fixes.software;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import de.melverel.diagnostics.engine.Test;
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
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;

public class MemoryFixProcedure extends FixProcedure {

	private static final long serialVersionUID = 6457979903502038431L;

	
	public final static long MSG_ID_UNINSTALL_APPS_CONFIRM_MEMORY = 329L;
	
	private final static int CODE_UNINSTALL_APP = 552;
	
	protected int nMessageNoApps;
	protected int nMessageNoAppsMemoryTooSmall;		
	
	protected int nTitleResId;
	protected int nSubHeaderResId;
	protected int nBlueScreenInfo;
	protected int nHeaderResId;
	
	private int nMaxAppsToShowInList = 1000;
	
	private transient TextView txtPercentMemoryFree;
	
	// package names excluded from the uninstall list
	private final ArrayList<String> whitelistedPackageNames = new ArrayList<String>();
	
	// apps still pending uninstall
	private final Stack<FixOption> appsToUninstall = new Stack<FixOption>();
	
	// SD part of memory fixes have run and SD got full again. next execution should be of internal memory solution
	public static boolean alreadyFixedSDMemory;
	public boolean wasRunningSDFix = false;		
	
	@Override
	protected final void initializeTransientFields() {
		// nothing needed
	}	

	@Override
	protected void onNestedXMLElementStarted(String sElement,
			Attributes attributes) {
		// nothing needed
	}

	@Override
	protected void initialize(Attributes attributes) throws ConfigurationException {
		
		// A non-numeric attribute makes parseInt throw NumberFormatException.
		nMaxAppsToShowInList = Integer.parseInt(XMLUtils.getAttribute(attributes, "max_apps_to_show_in_list", getClass().getName()));
	}

	@Override
	protected void verify() throws ConfigurationException {
		
		// Zero or negative would end the app list before any entry.
		if (nMaxAppsToShowInList <=0) {
			
			throw new ConfigurationException("max_apps_to_show_in_list must be > 0 in " + getClass().getName());
		}
		
	}

	@Override
	public int runSilent() {		
		
		return 0;		
	}
	
	@Override
	public int runSilent(HashMap<String, String> parameters) {		
		// Every listed app whose package equals the "package" parameter is queued. A missing
		// parameter matches nothing, so no uninstaller starts, yet 1 is still returned. Only apps
		// that pass the filters in getInstalledAppsList() can match.
		String appname = parameters.get("package");		
		options = new ArrayList<FixOption>();		
		ArrayList<FixOption> installedApps = getInstalledAppsList();
		// options is reset to an empty list above, so the check in updateInstalledAppsList()
		// rebuilds it on the next call.
		appsToUninstall.clear();		
		for(FixOption app : installedApps) {
			if(app.packageName.equals(appname)) {
				appsToUninstall.push(app);
			}
		}		
		uninstallNextApp();		
		return 1;		
	}
	
	@Override
	protected void run(Activity context, ViewGroup holder) {
		
		super.run(context, holder);		
		                                          		
        fixView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.diag_fix_layout, holder, false);
        
        txtPercentMemoryFree = (TextView) fixView.findViewById(R.id.diag_txt_state_info);
		
        CheckBox selectAll = (CheckBox) fixView.findViewById(R.id.diag_check_select_all);		
		
        adapter = new FixOptionAdapter(context, getFixOptions(), selectAll, fixView, false);        		
		
		wasRunningSDFix = false; 
		// Without the fix button the method returns before any text, list or listener is set up.
		View firstButton = currentFixActivity.findViewById(FixProcedure.btnFixID);
		if (firstButton == null) {

			return;
		}
		
		firstButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				uninstallSelectedAppsConfirm();
			}
		});		
	
		View skipButton = currentFixActivity.findViewById(FixProcedure.btnSkipID);
		skipButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				skipFix();
			}
		});
		skipButton.setEnabled(true);
		
		
		for(Test test : Diagnostics.get().getTestsWithSolutions()) {
			if(test.getName().equals("TestSDMemory") && test.isSolutionSelectedToRun()) {
				wasRunningSDFix = true;
			}
		}
				
		// When the SD memory test was not selected, the static flag is forced on and this run
		// frees internal memory. The resource ids below read the flag, so this must come first.
		if(!wasRunningSDFix) {
			alreadyFixedSDMemory = true;
		}
		             
	       	// headline on right side
	       	nTitleResId = R.string.TEST_GROUP_SOFTWARE_TITLE;
	       	nSubHeaderResId = alreadyFixedSDMemory ? R.string.TEST_INTERNAL_MEMORY_TITLE : R.string.TEST_SD_MEMORY_TITLE;
	       	nBlueScreenInfo = alreadyFixedSDMemory ? R.string.FIX_INTERNAL_MEMORY_INFO : R.string.FIX_SD_MEMORY_INFO;
	       	nHeaderResId = alreadyFixedSDMemory ? R.string.FIX_INTERNAL_MEMORY_HEADER : R.string.FIX_SD_MEMORY_HEADER;
	       	nMessageNoApps = alreadyFixedSDMemory ? R.string.FIX_INTERNAL_MEMORY_NO_APPS : R.string.FIX_SD_MEMORY_NO_APPS;
	       	nMessageNoAppsMemoryTooSmall = alreadyFixedSDMemory ? R.string.FIX_INTERNAL_MEMORY_INTERNAL_TOO_SMALL : R.string.FIX_SD_MEMORY_SD_TOO_SMALL; 
	       	// button text
	       	fixText = Diagnostics.get().ctx.getString(R.string.UNINSTALL_APPS);
       	        	
		
		updateInstalledAppsList();
		
		setUpGUIForCustomLayout(fixView);
		
		if(fixView == null || R.id.diag_fix_layout_title == 0) {
			return;
		}
		        
		TextView title = (TextView)fixView.findViewById(R.id.diag_fix_layout_title);
		title.setText(nSubHeaderResId);   
		
		TextView header = (TextView)fixView.findViewById(R.id.diag_txt_fix_header);
		header.setText(nHeaderResId);
		
		TextView info = (TextView)fixView.findViewById(R.id.diag_txt_state_info);
		info.setText(nBlueScreenInfo);		

		// the "nothing to fix" note starts with the "memory too small" text
		TextView txtNoApps = (TextView)fixView.findViewById(R.id.diag_txt_fix_none);
		txtNoApps.setText(nMessageNoAppsMemoryTooSmall);
		
		// hook up the list
		ListView list = (ListView)fixView.findViewById(R.id.diag_fix_list);
		list.setAdapter(adapter);			

		// set up the buttons		
		if(firstButton instanceof TextView) {
			((TextView)firstButton).setText(R.string.UNINSTALL_APPS);
			((TextView)skipButton).setText(R.string.SKIP);
		}
		
		onRefresh();
		
	}
	
	@Override
	public void onRefresh() {
		
		adapter.onRefresh((ArrayList<FixOption>)getFixOptions(), nMessageNoApps);
		updateMemoryUsageDisplay();
		
		super.onRefresh();
	}
	
	private void updateMemoryUsageDisplay() {
		
		String sPercentValue = "?";        		        		
		
		try {
														
			float fTotalMemory = getTotalMemoryBytes();
			float fAvailableMemory = getAvailableMemoryBytes();
			long lTotalMemory = (long)fTotalMemory;
			long lAvailableMemory = (long)fAvailableMemory;
			// This is the free share. For example, 500,000,000 available of 2,000,000,000 total
			// gives 25.0, shown by "#.#" as "25".
			float fLoadInMem = lAvailableMemory / (float) lTotalMemory * 100;
			DecimalFormat df = new DecimalFormat("#.#");
			sPercentValue = df.format(fLoadInMem);
						
			
		} catch (Exception e) {
			
			Logger.error("MemoryFixActivity", "Error: " + e.getMessage());			        			
		}
		
		String sText = currentFixActivity.getString(nBlueScreenInfo) + "\n" + currentFixActivity.getString(R.string.FIX_MEMORY_LOAD_PERCENT_MEMORY_FREE).replace("$VALUE", sPercentValue);
		Spannable WordtoSpan = new SpannableString(sText); 
		// Finds the first occurrence anywhere in the text, including the info line. If the value
		// is absent, iStart is -1 and setSpan throws, which falls back to plain text below.
		int iStart = sText.indexOf(sPercentValue);
		// The span runs one character past the value.
		int iEnd = iStart+sPercentValue.length()+1;		
		int color = currentFixActivity.getResources().getColor(R.color.diag_main_color);
        try {
            WordtoSpan.setSpan(new ForegroundColorSpan(color), iStart, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtPercentMemoryFree.setText(WordtoSpan);
        } catch (Exception e) {
            Logger.dbg("sPercentValue not found, can't set WordtoSpan in MemoryFixActivity");
            txtPercentMemoryFree.setText(sText);
        }		
	}

	@Override
	protected List<FixOption> getFixOptions() {
		
		return options;
	}

	@Override
	protected final void abort() {
		
		// not used
	}
	
	final void reportResult(int nResult, String sMessage) {		
				
		// After an SD run ends, the static flag switches the next execution to internal memory.
		if(wasRunningSDFix) {
			alreadyFixedSDMemory = true;
		}
		
		fix.onFixProcedureCompleted(nResult, sMessage);
	}

	@Override
	public void resume() {
		
		updateInstalledAppsList();
		onRefresh();
	}
	
	private void finishFix() {
		
		if(wasRunningSDFix) {
			alreadyFixedSDMemory = true;
		}
		
		float fLoadInMem = 0;
		
		try {
			
			// If this throws, the reported free level stays 0.
			fLoadInMem = getMemoryAvailablePercent();
			
		}
		catch(Exception e) {
			
			Logger.error("MemoryFixActivity", "Error: " + e);
		}		
		
		DecimalFormat df = new DecimalFormat("#.#");
		String sMessage = df.format(fLoadInMem);
		sMessage = Diagnostics.get().ctx.getString(R.string.FIX_MEMORY_LOAD_FREE_AFTER_FIX).replace("$LEVEL", sMessage);

		// Result 1 means finished. skipFix() reports 2.
		reportResult(1, sMessage);				
	}
	
	private void skipFix() {
		
		if(wasRunningSDFix) {
			alreadyFixedSDMemory = true;
		}
		
		String sMessage = Diagnostics.get().ctx.getString(R.string.FIX_SKIPPED);
		reportResult(2, sMessage);
	}
	
	protected float getTotalMemoryBytes() {
		
		return alreadyFixedSDMemory ? MemoryUtils.getTotalInternalMemoryBytes() : MemoryUtils.getTotalSDCardBytes();
	}
	
	protected float getAvailableMemoryBytes() {
		
		return alreadyFixedSDMemory ? MemoryUtils.getAvailableInternalMemoryBytes() : MemoryUtils.getAvailableExternalMemoryBytes();
	}
	
	protected float getMemoryAvailablePercent() {
		
		// The float cast avoids integer division, which would give 0 for any partly free storage.
		return alreadyFixedSDMemory ? (MemoryUtils.getAvailableInternalMemoryBytes() / (float)MemoryUtils.getTotalInternalMemoryBytes()) * 100 : (MemoryUtils.getAvailableExternalMemoryBytes() / (float)MemoryUtils.getTotalSDCardBytes()) * 100;		
	}	
	
	/**
	 * Check if app should be skipped and not displayed in the options list.
	 */
	protected boolean shouldSkipApp(String sPackageName) throws Exception {
		
		boolean bIsInstalledOnSD = OSUtils.isAppInstalledOnSD(sPackageName, Diagnostics.get().ctx);

		// In internal mode (flag true), apps on SD are skipped. In SD mode, apps in internal
		// storage are skipped, so the list only holds apps on the storage being freed.
		return(alreadyFixedSDMemory == bIsInstalledOnSD);
	}

	@Override
	public void onAnswerFromListener(long id, boolean bYes) {
		
		if(id == MSG_ID_UNINSTALL_APPS_CONFIRM_MEMORY) {
			
			// Uninstalling starts only when bYes is false. Keep this in step with
			// uninstallSelectedAppsConfirm(), which passes the NO label before the YES label.
			if(!bYes) {
				
				uninstallSelectedApps();
			}
		}		
	}
	
	private void uninstallSelectedAppsConfirm() {
		// confirm the user wants to uninstall
		Diagnostics.get().listener.onMessageToListener(null, MSG_ID_UNINSTALL_APPS_CONFIRM_MEMORY, DiagMessageType.YESORNO, Diagnostics.get().ctx.getString(R.string.UNINSTALL_APPS),
				Diagnostics.get().ctx.getString(R.string.FIX_MEMORY_LOAD_UNINSTALL_APPS_CONFIRM), Diagnostics.get().ctx.getString(R.string.NO),
				Diagnostics.get().ctx.getString(R.string.YES), 0);		
	}
	
	
	/**
	 * Uninstall the apps selected in the list.
	 */
	public void uninstallSelectedApps() {
		
		appsToUninstall.clear();
		
		for (FixOption app : options) {
			
			if (app.isSelected) {

				appsToUninstall.push(app);
			}
		}
		
		// initiate the sequence of uninstalls as they proceed asynchronously
		uninstallNextApp();
	}	
	
	/**
	 * Takes one app from the stack and uninstalls it.
	 * <p>
	 * The stack is filled by uninstallSelectedApps(), which populates it based on whether an app was selected.
	 * After an uninstall is complete, onActivityResult() is called and this method is called again.
	 * This repeats until all the selected apps are uninstalled, at which point the Diagnostics continues.
	 */
	private void uninstallNextApp() {
		
		if (!appsToUninstall.isEmpty()) {
			
			// LIFO order, so the last selected app is uninstalled first. Only one uninstaller is
			// started per call. The next one follows from onActivityResult().
			FixOption app = appsToUninstall.pop();		        		        		
			uninstallApp(app);
		}
	}
	
	
	/**
	 * Kick off the uninstaller for an application.
	 * The user will be asked to confirm the uninstall.
	 * <p>
	 * This method is non-blocking. Order of happenings:
	 * 	1. User calls uninstallApp(someFixOption)
	 * 	2. We hand off to Android OS and return immediately
	 * 	3. OS takes control of the screen to do uninstall stuff
	 * 	4. User makes a decision, Diagnostics regains control, fires onActivityResult()
	 * 	5. onActivityResult() checks stack size - if more apps to uninstall it calls #2 above
	 * 	6. Once no more apps to uninstall, we call finishFix() and are done
	 * 
	 * @param app	the app to uninstall
	 */
	private void uninstallApp(FixOption app) {

		// set up intent and uninstall
		Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(Uri.parse("package:" + app.packageName));		
		// Returns at once. The result arrives in onActivityResult() under CODE_UNINSTALL_APP.
		Diagnostics.get().getCurrentActivity().startActivityForResult(intent, CODE_UNINSTALL_APP);
	}	
	
	/**
	 * OS will return us focus here once an app is uninstalled.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Uninstalled an app. Uninstall the next app in the stack.
		if (CODE_UNINSTALL_APP == requestCode) {
			// The result code is ignored, so the next app is offered whether or not the user
			// confirmed the last uninstall. finishFix() runs only after the last popped app has
			// returned here.
			if (appsToUninstall.isEmpty()) {
				// stack size is 0, we're done, report the results
				finishFix();
			}
			else {
				// process the next one
				uninstallNextApp();
			}
		}
	
		// Runs for every request code so the list reflects apps removed by the uninstaller.
		updateInstalledAppsList();
	}
	

	/**
	 * If app list has changed, redo it.
	 */
	private void updateInstalledAppsList() {
		
		// here we're just refreshing the list if count has changed
		
		if(options.size() != getInstalledAppsList().size()) {
			options.clear();
			options = getInstalledAppsList();
			sortAppsBySize();
			onRefresh();
		}
	}				
	
	/**
	 * Sort the installed apps list so largest apps are on top.
	 */
	private void sortAppsBySize() {

		// sort the list to put the biggest app at the top
		Collections.sort(options, new Comparator<FixOption>() {
			
		    @SuppressWarnings("unchecked")
			public int compare(final FixOption a1, final FixOption a2) {
			    Long size1 = (Long)a1.additionalData;
			    Long size2 = (Long)a2.additionalData;
			    // Negating the comparison sorts in descending order of size.
			    return -MathUtils.compareLong(size1, size2);       
		    }
		});
	}	
	
	/**
	 * Get list of all third-party installed apps.
	 * This is a relatively expensive operation, we'd like to minimize its execution.
	 */
	private ArrayList<FixOption> getInstalledAppsList() {

		// get all installed packages
		ArrayList<FixOption> installedPackages = new ArrayList<FixOption>();
		
		// Without a current activity there is no PackageManager, so an empty list is returned.
		if(Diagnostics.get().getCurrentActivity() == null) {
		  Logger.dbg("Activity is null");
		  return installedPackages;
		}
		  
		final PackageManager packageManager = Diagnostics.get().getCurrentActivity().getPackageManager();
		final String sOwnPackage = Diagnostics.get().getCurrentActivity().getPackageName();
		List<PackageInfo> allPackages = packageManager.getInstalledPackages(0);
		
		// loop through and add the apps that match our criteria
		for (PackageInfo pkg : allPackages) {
			try {
				
				ApplicationInfo appInfo = pkg.applicationInfo;
				boolean isSystemApp = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
				
				if (!isSystemApp) {					
					
					if (pkg.applicationInfo.packageName.equalsIgnoreCase(sOwnPackage) || isAppInWhiteList(pkg.applicationInfo.packageName)) {
						
						continue;						
					}					
					if(shouldSkipApp(pkg.applicationInfo.packageName)) {						
						continue;					
					}
					// found one. package is not a system app, not myself, not on our white-list
					FixOption app = new FixOption();
					app.title = pkg.applicationInfo.loadLabel(packageManager).toString();					
					app.packageName = pkg.packageName;
					app.subTitle = pkg.applicationInfo.sourceDir;	// sub-title is the path to the APK															
					app.icon = packageManager.getApplicationIcon(pkg.packageName);
					// Apps are pre-selected only when the test result was not OK.
					app.isSelected = wasTestResultNotOk();
					// The comparators cast this to Long, so it must stay a Long.
					app.additionalData = OSUtils.getAppInstalledSizeInBytes(app.subTitle);
					installedPackages.add(app);
				}
			} catch (Exception e) {
				// A failing package is left out and the loop goes on with the rest.
				e.printStackTrace();
			}
		}

		// sort the list to put the biggest app at the top; the cap is applied after sorting, so
		// the list holds the N largest.
		sortAppsBySize(installedPackages);
		while (installedPackages.size() > nMaxAppsToShowInList) {
			installedPackages.remove(installedPackages.size() - 1);
		}
		return installedPackages;
	}	

	/**
	 * Sort the given list of apps so largest apps are on top.
	 */
	private void sortAppsBySize(ArrayList<FixOption> apps) {

		// sort the list to put the biggest app at the top
		Collections.sort(apps, new Comparator<FixOption>() {
			
		    @SuppressWarnings("unchecked")
			public int compare(final FixOption a1, final FixOption a2) {
			    Long size1 = (Long)a1.additionalData;
			    Long size2 = (Long)a2.additionalData;
			    return -MathUtils.compareLong(size1, size2);       
		    }
		});
	}	
	
	/**
	 * Check if the app is in the white-list.
	 * @param packageName	name of the package to check
	 * @return	true if app is white-listed
	 */
	protected boolean isAppInWhiteList(String packageName) {
		
		// Only the query is lowercased, so whitelist entries must be stored in lowercase to match.
		return whitelistedPackageNames.contains(packageName.toLowerCase());
	}	
											
}
