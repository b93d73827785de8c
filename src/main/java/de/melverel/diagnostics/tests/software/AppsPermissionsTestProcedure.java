package de.melverel.diagnostics.tests.software;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.IOUtils;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;

/**
 * Test procedure that starts ScanService and keeps each scanned app that counts as dangerous and
 * is not whitelisted. It reports how many apps it kept and their names. The configuration must
 * define at least one bad_permission or bad_combination.
 */
public class AppsPermissionsTestProcedure extends TestProcedure {

	/** object version id */
	private static final long serialVersionUID = -2226704855202980822L;
	
	static final String[] STR_SEVERITY = {"low", "medium", "high"};

	private static final long MSG_ID_PROGRESS_APP_PERMISSION = 329;
	
	private transient ScanService.ScanServiceListener listener;

	final TestResult result = new TestResult();
	
	/** map from string packagenames to dangerous permissions */
	private Map<String, DangerousAppData> packNamesToPermissions = new TreeMap<String, DangerousAppData>();
	
	/** List of permission combinations which are considered dangerous */
	private ArrayList<Danger> knownDangers = new ArrayList<Danger>();

	/** Temporary store to build <code>knownDangers</code> */
	private Danger curDanger;
	
	/** map for reporting the app names causing each danger */
	private TreeMap<Integer, ArrayList<String>> dangerIdToAppsMap = new TreeMap<Integer, ArrayList<String>>();
	
	/** map from danger ID to the danger itself */
	private TreeMap<Integer, Danger> dangerIdToDangerMap = new TreeMap<Integer, Danger>();

	/**
	 * These lists are static, so every instance shares them, and DangerousAppData reads them
	 * directly. initialize() replaces them, so the most recently configured instance decides. Both
	 * lists are null until initialize() first runs, and every reader checks for null.
	 */
	private static ArrayList<String> whitelistedPackageNames;

	private static ArrayList<String> blacklistedPackageNames;

	@Override
	protected void initializeTransientFields() {
		// not used
	}

	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}
	
	/**
	 * Resets the collected data and the white/black lists before the
	 * nested configuration tags are read.
	 */
	@Override
	public void initialize(Attributes attributes) {
		if (packNamesToPermissions != null)
			packNamesToPermissions.clear();
		
		dangerIdToAppsMap = new TreeMap<Integer, ArrayList<String>>();
		dangerIdToDangerMap = new TreeMap<Integer, Danger>();

		whitelistedPackageNames = new ArrayList<String>();
		blacklistedPackageNames = new ArrayList<String>();
	}

	@Override
	public void onNestedXMLElementStarted(String sNestedTagName, Attributes attributes) {
		
		if (sNestedTagName.equals("bad_permission") 
				|| sNestedTagName.equals("bad_combination")) 
		{
			curDanger = new Danger();
			
			// The id must be numeric, or Integer.valueOf throws. Dangers that share an id share
			// one app list, and only the first Danger recorded for that id is kept.
			curDanger.nIdInMap = Integer.valueOf(
					XMLUtils.getAttribute(attributes, "id", "AppsPermissionsTest"));
			
			curDanger.nSeverity = XMLUtils.getAttributeEnum(attributes, 
					"severity", "AppsPermissionsTest", STR_SEVERITY); 
			
			int nResIdOfWarnMess = XMLUtils.getOptionalResIdOfAttribute(attributes, "message", "string");
			
			if (nResIdOfWarnMess != 0) // 0 means explicitly none is set.
				curDanger.sWarningMessage = Diagnostics.get().ctx.getString(nResIdOfWarnMess); 

			// A bad_permission is a one-permission danger. A bad_combination collects its
			// permissions from nested permission tags until its end tag arrives.
			if (sNestedTagName.equals("bad_permission")) {
				curDanger.badPermissions.add(XMLUtils.getAttribute(attributes, "name", "AppsPermissionsTest"));
			}
		} 
		
		else if (sNestedTagName.equals("permission")) {
			
			if (curDanger == null) 
				throw new ConfigurationException("'permissions' tag must be inside 'bad_combination' tag!");
			
			curDanger.badPermissions.add(XMLUtils.getAttribute(attributes, "name", "AppsPermissionsTest"));
		}
		
		else if (sNestedTagName.equals("white_list_app")){
			String packName = XMLUtils.getAttribute(attributes, "package_name", "TestAppsPermissions");
			whitelistedPackageNames.add(packName);
		}
		
		else if (sNestedTagName.equals("black_list_app")){
			String packName = XMLUtils.getAttribute(attributes, "package_name", "TestAppsPermissions");
			blacklistedPackageNames.add(packName);
		}
		
		else {
			Logger.warn("AppPermissionsTest", "unknown nested tag: " + sNestedTagName);
		}
	}

	@Override
	public void onNestedXMLElementEnded(String sTagName) { 
		
		if (sTagName.equals("bad_permission") 
				|| sTagName.equals("bad_combination")) 
		{
			knownDangers.add(curDanger);
			
			// Reset so that a permission tag appearing after the combination has closed is
			// rejected.
			curDanger = null;
		} 
	}

	@Override
	public void verify() throws ConfigurationException {

		if (knownDangers.isEmpty())
			throw new ConfigurationException(
					"Must define at least one bad permission or " +
					"bad combination in AppsPermissionsTest!");
	}

	@Override
	public void run() {
		final Intent srv = new Intent(Diagnostics.get().ctx, ScanService.class);
		
		// run() may be entered again, so the previous listener is detached first; otherwise it
		// would also complete the test.
		if (listener != null) {
			ScanService.removeScanServiceListener(listener);
		}
		
		durationOfTest = 5000;
		
		// A fresh map for every run. Keying by package name means a package reported twice counts
		// once, and the names come out sorted by package name.
		packNamesToPermissions = new TreeMap<String, DangerousAppData>();
		
		listener = new ScanService.ScanServiceListener() {

			@Override
			public void onScanStarted(int appsCnt) {
				// do nothing (use onAppScanStart() or onAppScanned() for that)
			}

			@Override
			public void onAppScanStart(DangerousAppData data, int nCurApp, int nMaxApps) {
				// do nothing (use onAppScanned() for that)
			}

			@Override
			public void onAppScanned(DangerousAppData appData, int nProgressX100, int nMaxApps) {
				if (appData.isDangerous() && ! whitelistedPackageNames.contains(appData.sPackageName)) 
				{
					// These markers are added after isDangerous() was evaluated, but
					// isDangerousApp() counts badPermissions entries too. Later calls on this
					// object therefore see the larger size.
					if (appData.isNonMarket)
						appData.badPermissions.add(Diagnostics.get().ctx
								.getString(R.string.TEST_APPS_PERMISSIONS_NONMARKET) + "\n");

					if (appData.isBlackListed())
						appData.badPermissions.add(Diagnostics.get().ctx
								.getString(R.string.TEST_APPS_PERMISSIONS_BLACKLISTED) + "\n");
					
					checkDangers(appData.packInfo);
					
					packNamesToPermissions.put(appData.sPackageName, appData);
				}
			}

			@Override
			public void onScanDone(boolean bAllUserGivenData) {
				completeTest();
				ScanService.appsSer = IOUtils.loadSerializableObjectFromFile("xyyzq.dat");
			}
		};
		
		// Loaded before the listener is registered and the service started, so isDangerous() sees
		// the list during the scan. On failure appsSer keeps its previous value; when it is null,
		// isDangerous() ignores it.
		try {
			ScanService.appsSer = IOUtils.loadSerializableObjectFromFile("xyyzq.dat");
		} catch (Exception e) {
			Logger.error(this, "Could not load app whitelist");
		}

		// The listener is registered before startService so no scan callback can arrive
		// unobserved.
		ScanService.addScanServiceListener(listener);
		
		srv.setAction("de.melverel.diagnostics.scan_apps");
		
		Diagnostics.get().ctx.startService(srv);
	}

	@Override
	public void abort() {
		cleanUp();
	}

	/**
	 * cleans up the test data and detaches the scan listener.
	 * to be invoked when the test is finished
	 * OR when it is skipped or interrupted. 
	 */
	private void cleanUp() {
		// The parsed dangers are dropped here, so running again without re-reading the
		// configuration matches no danger.
		knownDangers = new ArrayList<Danger>();
		
		// Removal is posted to the main looper 150 ms later, so it does not happen while
		// onScanDone, which reaches here via completeTest, is still executing.
		final ScanService.ScanServiceListener listenerToRemove = listener;
		new Handler(Diagnostics.get().ctx.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				ScanService.removeScanServiceListener(listenerToRemove);
			}
		}, 150);
	}

	private void completeTest() {
		int appsWithDangerousPerms = packNamesToPermissions.size();
		
		result.data = (double) appsWithDangerousPerms;
		result.additionalData = packNamesToPermissions;
		
		PackageManager pm = Diagnostics.get().ctx.getPackageManager();
		
		StringBuilder allBadPackagesReadable = new StringBuilder();
		
		// writing application names to the readable results
		for (Map.Entry<String, DangerousAppData> group : packNamesToPermissions.entrySet()) {

			// If the package has disappeared, its package name is shown instead.
			String temp = null;
			
			try {
				// application name of the package
				temp = (String)pm.getApplicationLabel(
						pm.getApplicationInfo(group.getKey(), PackageManager.GET_META_DATA));
			
			} catch (PackageManager.NameNotFoundException e) {
				Logger.error(this, "Package not found: " + group.getKey());
				temp = group.getKey();
			}
			
			allBadPackagesReadable.append(temp);
			allBadPackagesReadable.append("\n");
		}
		
		result.comment = allBadPackagesReadable.toString();
		
		if (appsWithDangerousPerms > 0) {
			// For example, with 3 apps "$TOTAL" becomes "3", followed by ":\n\n" and the app names
			// one per line.
			result.readableResult = 
					Diagnostics.get().ctx.getString(R.string.APPS_PERMISSIONS_READABLE_RESULT_N)
					.replace("$TOTAL", appsWithDangerousPerms + "") + ":\n\n" + 
					allBadPackagesReadable;
		} else {
			result.readableResult = 
					Diagnostics.get().ctx.getString(R.string.APPS_PERMISSIONS_READABLE_RESULT_0);
		}
		
		cleanUp();
		
		if (Diagnostics.bShowGUIInTests && ! isProcessingGUI)
			processTestGUI(result);
		else
			test.onCompleted(result);
	}

	private void skipTest() {
		cleanUp();
		test.onSkipped();
	}

	@Override
	public void onAnswerFromListener(long msgID, boolean bAllow) {
		// Any answer carrying this id skips the test, whatever bAllow is.
		if (msgID == MSG_ID_PROGRESS_APP_PERMISSION) {
			skipTest();
		}
	}
			

	/**
	 * Checks if a package has one of the dangerous patterns defined in
	 * <code>knownDangers</code> and records it for each matching danger.
	 * 
	 * @param app  package info gathered from the PackageManager.
	 */
	private void checkDangers(PackageInfo app) { 
		
		for (Danger danger : knownDangers) {
			
			// A danger is present as soon as the app requests any single one of its permissions.
			if (hasAppCurrentDanger(danger, app) != null)
				addAppToListForThisDanger(danger, app.applicationInfo.packageName);
		}
	}

	private String hasAppCurrentDanger(Danger danger, PackageInfo app) { 
		
		for (String badPerm : danger.badPermissions) {
			
			// requestedPermissions is null for an app that requests no permissions.
			if (app.requestedPermissions == null) 
				continue;
			
			for (String p : app.requestedPermissions) {
				if (p.equals(badPerm)) {
					return badPerm;
				}
			}
		}
		
		return null;
	}

	/**
	 * Records an app as having the given danger.
	 * 
	 * @param danger containing one dangerous combination from  <code>knownDangers</code>
	 * @param appName app which has current danger
	 */
	private void addAppToListForThisDanger(Danger danger, String appName) {
		
		boolean bNeverSeenBefore = false;
		
		ArrayList<String> packageNamesForDanger= null;
		
		// The first time an id is seen, its app list is created and the Danger recorded. Later
		// dangers with the same id reuse both.
		if (dangerIdToDangerMap != null
			&& dangerIdToAppsMap != null
			&& !dangerIdToAppsMap.containsKey(danger.nIdInMap)) 
		{
			packageNamesForDanger = new ArrayList<String>();
			dangerIdToAppsMap.put(danger.nIdInMap, packageNamesForDanger);
			bNeverSeenBefore = true;
		} else {
			packageNamesForDanger = dangerIdToAppsMap.get(danger.nIdInMap);
		}

		if (bNeverSeenBefore) {
			try {
				dangerIdToDangerMap.put(danger.nIdInMap, danger);
			} catch (Exception e) {
				Logger.dbg("Not creating report for now so ignore: " + e);
			}
		}
		
		// for each permission combination show ALL apps which have this.
		if (packageNamesForDanger != null)
			if (! packageNamesForDanger.contains(appName))
				packageNamesForDanger.add(appName);
	}

	public static class Danger implements Serializable, Comparable<Danger> {
		
		/** object version id */
		private static final long serialVersionUID = -842088156846266571L;

		/**
		 * ID is as defined in the config. Max severity used for sorting.
		 */
		int nIdInMap, nSeverity;
		
		/** The permission IDs which constitute this danger. */
		final ArrayList<String> badPermissions = new ArrayList<String>();
		
		/** optional message from the configuration, may be null. */
		String sWarningMessage;

		@Override
		public int compareTo(Danger otherPerm) {
			// Higher nSeverity sorts first. For example, high (2) against low (0) gives 0 - 2 =
			// -2, so high precedes low.
			return otherPerm.nSeverity - this.nSeverity; // sort most dangerous to begin
		}
	}

	public static class DangerousAppData implements Serializable, Comparable<DangerousAppData> {
		
		/** object serial */
		private static final long serialVersionUID = -8801397775203568206L;

		/** app info fields.  WARNING!!! Assume some of them may be null.*/
		public String sPackageName, sAppName;

		public transient PackageInfo packInfo;
		
		public boolean isDangerous;

		/** Permissions (or combinations), known to be dangerous or spying. */
		public final ArrayList<String> badPermissions = new ArrayList<String>();

		/** Apps installed from outside the market are more suspicious. */
		public boolean isNonMarket;

		/** App icon for the result. */
		public transient Drawable icon;
		
		public boolean isBlackListed() {
			return (blacklistedPackageNames != null) && 
					blacklistedPackageNames.contains(this.sPackageName);
		}
		
		/**
		 * Nothing is dangerous while the whitelist is null. A blacklisted package is dangerous
		 * with no bad permissions at all; any other package needs at least 6 entries in
		 * badPermissions. Both sides of & are always evaluated.
		 */
		private boolean isDangerousApp() {
			return (AppsPermissionsTestProcedure.whitelistedPackageNames != null 
					&& ! AppsPermissionsTestProcedure.whitelistedPackageNames.contains(sPackageName)) 
					& (isBlackListed() 
							|| (isNonMarket && this.badPermissions.size() > 5)
							|| this.badPermissions.size() > 5);
		}
		
		/**
		 * & binds tighter than |, so this is isDangerousApp() and (appsSer is null or does not
		 * contain this app). contains() goes through equals(), which compares package names.
		 */
		public boolean isDangerous() {
			return isDangerousApp() & (ScanService.appsSer == null)
					| isDangerousApp() & (ScanService.appsSer != null && !(ScanService.appsSer.contains(this)));
		}

		public int getStatusResId() {
			return (this.isDangerous() ? R.drawable.status_problem : R.drawable.status_ok);
		}
		
		/** for testing/logging */
		public String toStringAllFields() {
			String mainInfo = "\nsPackageName: " + sPackageName + "\n";
			mainInfo 	+= "sAppName: " + sAppName + "\n";
			
			return mainInfo 			
					+ "sysPermissions.size(): " + badPermissions.size() + "\n";
		}

		/**
		 * Equality depends on the package name only; sPackageName must be non-null on the object
		 * being called.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof DangerousAppData)
				return sPackageName.equals(((DangerousAppData) o).sPackageName);
			return false; 
		}
		
		@Override
		public int compareTo(DangerousAppData another) {
			// Apps that are not dangerous order before dangerous ones; two apps with the same
			// status compare equal.
			return this.isDangerous() && ! another.isDangerous() ? 1 : 
				(! this.isDangerous() && another.isDangerous() ? -1 : 0);
		}
		
	}
}
