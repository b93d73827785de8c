/*
 * An IntentService that handles two actions. SCAN_PERIOD reads the stored scan time and either
 * re-arms the alarm until that time or runs test 115 right away. When the test's result broadcast
 * arrives, it posts a notification with the number of dangerous apps. SCAN_APPS walks through the
 * installed non-system apps other than this one and checks each app's requested permissions
 * against ScanAppPermissions. Progress goes to a static, synchronized set of listeners in this
 * order: scan started, per-app start and scanned, then scan done. stopScan sets a shared volatile
 * flag that ends the loop early.
 */
package de.melverel.diagnostics.tests.software;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.Test;
import de.melverel.diagnostics.tests.software.AppsPermissionsTestProcedure.DangerousAppData;
import de.melverel.diagnostics.tests.software.ScanAppPermissions.BadPermission;
import de.melverel.diagnostics.utils.io.IOUtils;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.io.PreferenceUtils;
import de.melverel.diagnostics.utils.os.OSUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ScanService extends IntentService {
	public static final String SCAN_APPS = "de.melverel.diagnostics.scan_apps";
	public static final String SCAN_PERIOD = "de.melverel.diagnostics.scan_period";

	/**
	 * Caches loaded icons by package name for the life of this service instance, so each icon is
	 * loaded at most once per instance.
	 */
	private final HashMap<String, Drawable> appIconMap = new HashMap<String, Drawable>();
	
	/**
	 * Shared by all service instances; every access locks on the set itself.
	 */
	private static final HashSet<ScanServiceListener> scanServiceListeners = new HashSet<ScanService.ScanServiceListener>();
	public static final String localWhiteListFileName = "xyyzq.dat";
	/**
	 * Holds the whitelist last loaded from localWhiteListFileName; SCAN_PERIOD clears it to null.
	 */
	static ArrayList<Serializable> appsSer = null;

	public static boolean addScanServiceListener(ScanServiceListener listener) {
		synchronized (scanServiceListeners) {
			return scanServiceListeners.add(listener);
		}
	}

	public static boolean removeScanServiceListener(ScanServiceListener listener) {
		synchronized (scanServiceListeners) {
			return scanServiceListeners.remove(listener);
		}
	}

	public static void writeAppToWhitelist(Serializable appData)
	{
		// The file is read back right after the write, so appsSer matches what was stored.
		IOUtils.writeSerializableObjectToFile(appData, localWhiteListFileName);
		appsSer = IOUtils.loadSerializableObjectFromFile(localWhiteListFileName);
	}

    public ScanService(String name) {
        super(name);
    }

    public ScanService() {
        super("");
    }

    IntentFilter mFilter = new IntentFilter();
	/**
	 * Timestamp that tags the test run started here; the result receiver accepts only broadcasts
	 * carrying this id.
	 */
	private long callerID;

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with a null or empty action are ignored.
        if (intent != null && intent.getAction() != null && !intent.getAction().isEmpty()) {
			switch (intent.getAction()) {
				case SCAN_PERIOD:
					appsSer = null;// reset whitelist

					// Both timestamps are stored as preference strings; an empty string counts as
					// not set.
					boolean hasTimestamp = PreferenceUtils.getPrefs(this, "scantimestamp").length() > 0,
							hasUpdateStamp = PreferenceUtils.getPrefs(this, "updatetimestamp").length() > 0;

					if (hasTimestamp) {
						long scanTimestamp, now;

						// time of the next scan
						try {
							// A value that fails to parse ends handling here, so the update-stamp
							// check below is skipped as well.
							scanTimestamp = Long.parseLong(PreferenceUtils.getPrefs(this, "scantimestamp"));
							now = System.currentTimeMillis();
						} catch (Exception ex)
						{
							Logger.error(this, "Error parsing scan time: " + ex);
							return;
						}
						// Milliseconds until the scheduled scan, e.g. a stored time 60,000 ms
						// ahead gives 60,000, which only re-arms the alarm; zero or negative means
						// the scan is due now.
						long scExact = scanTimestamp - now;

						Logger.dbg("### sc time from now: " + scExact);
						if (scExact > 0) {
							// set the repeating alarm manager to call this very function at a specific time
							AlarmReceiver.setRepeatingTimer(ScanService.this, scExact, 8981);
						} else {
							// run the permissions test
							callerID = System.currentTimeMillis();
							if (Diagnostics.get() == null) {
								Logger.error(this, "Diagnostics == null, not running malware scan");
								return;
							}

							// The test is started before the receiver is registered below, and the
							// result is matched later by callerID.
							Diagnostics.get().runTest(115, callerID);

							// register for results
							mFilter.addAction("result_test");
							LocalBroadcastManager.getInstance(this).registerReceiver(
									new BroadcastReceiver() {
										@Override
										public void onReceive(Context context, Intent intent) {
											// A missing caller-id extra reads as -1, so it never
											// matches a timestamp-based callerID.
											if (intent.getAction().equals("result_test")
													&& callerID == intent.getExtras().getLong("extra_caller_id", -1)) {

												Test _t = (Test) intent.getSerializableExtra("extra_test_result");
												if (_t != null) {
													// The test's data is read as a Double count of
													// dangerous apps; null is shown as 0 and produces
													// the no-danger notification.
													Double dangerousApps = (Double)_t.getResult().data;
													sendNotification(
															getString(R.string.APPS_PERMISSIONS_APPS_FOUND) + " " +
																	(dangerousApps == null ? 0 : dangerousApps.intValue())
															, context, 8,
															dangerousApps != null && dangerousApps > 0);
												}
												// avoid multiple messages from multiple reactions
												LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
											}
										}
									}, mFilter);

							// reset the timer for the next interval
							if (PreferenceUtils.getPrefs(this, "scanperiod").length() > 0) {
								// After a due scan, the alarm is re-armed with the stored period
								// when one is set.
								long scanPeriod = Long.parseLong(PreferenceUtils.getPrefs(this, "scanperiod"));
								AlarmReceiver.setRepeatingTimer(ScanService.this, scanPeriod, 8981);
							}
						}
					}

					if (hasUpdateStamp) {
						String updateTimestamp = PreferenceUtils.getPrefs(this, "updatetimestamp");
						// The update delay is only computed and logged; nothing is scheduled from
						// it.
						long ut = Long.parseLong(updateTimestamp),
								now = System.currentTimeMillis(),
								uExact = ut - now;
						Logger.dbg("### update time from now: " + uExact);
					}
					break;
				case SCAN_APPS:
					startScanning();
					break;
			}
        }
    }

    /**
     * Read before each app in the scan loop, so a stop request takes effect before the next app,
     * not during the current one.
     */
    private static volatile boolean sShouldStopScan;

    public static synchronized void stopScan() {
    	sShouldStopScan = true;
    }

    void startScanning() {
    	// Cleared at the start so an earlier stop request cannot cancel this scan.
    	sShouldStopScan = false;
		PackageManager pm = getPackageManager();
		String me = getPackageName();
		List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		// With no packages at all, listeners get onScanDone(false) without a preceding
		// onScanStarted.
		if (apps.isEmpty()) {
			notifyScanDone(false);
			return;
		}

		ArrayList<PackageInfo> data = new ArrayList<PackageInfo>();

		// This app itself, system apps and updated system apps are left out, and so are null
		// entries.
		for (PackageInfo p : apps)
			if (p != null && !me.equals(p.packageName) && !isSystemApp(p))
				data.add(p);

		// i runs from 1 to max and is reported with each progress callback.
		int i = 0, max = data.size();
		boolean stopped = false;
		notifyScanStart(max);
		for (PackageInfo app : data) {
			if (sShouldStopScan) {
				stopped = true;
				break;
			}
			
			i++;
			
			DangerousAppData appData = new AppsPermissionsTestProcedure.DangerousAppData();
			appData.sAppName = String.valueOf(app.applicationInfo.loadLabel(pm));
			appData.sPackageName = app.packageName;
			appData.packInfo = app;
			if (appIconMap.get(app.packageName) != null)
				appData.icon = appIconMap.get(app.packageName);
			else {
				appData.icon = app.applicationInfo.loadIcon(pm);
				appIconMap.put(app.packageName, appData.icon);
			}

			// Listeners see the app before the delay and the permission check, so the start notice
			// and the scanned notice are separated by both.
			notifyAppScanStart(appData, i, max);

			// allow some delay before next scan
			// FIXME should put this sleep elsewhere as it delays starting the last scan
			if (i != 1 && Configuration.scanDelay != 0)
				try {
					// The pause is skipped for the first app and when scanDelay is 0; with the
					// default 50 ms, ten apps add nine pauses, about 450 ms. Exceptions from sleep
					// are ignored.
					Thread.sleep(Configuration.scanDelay);
				}
				catch (Exception ex)
				{

				}

			// check if the app is installed from an official market
			String installer = pm.getInstallerPackageName(app.packageName);
			if (!ScanAppPermissions.WHITELIST_MARKET_APPS.contains(installer))
				appData.isNonMarket = true;
			
			// Fills badPermissions and isDangerous on appData before listeners are told the app
			// was scanned.
			checkDangers(appData, app);
			
			notifyAppScanned(appData, i, max);
		}
		
		notifyScanDone(stopped);
		// The flag is reset again so a stop request that arrives after the loop cannot affect the
		// next scan.
		sShouldStopScan = false;
	}

	private void checkDangers(DangerousAppData appData, PackageInfo packInfo)
	{
		// With no requested permissions, appData keeps its initial badPermissions and isDangerous
		// values.
		if (packInfo.requestedPermissions == null)
			return;

		List<String> permissionsList = Arrays.asList(packInfo.requestedPermissions);

		for (BadPermission k : ScanAppPermissions.BAD_PERMISSIONS)
		{
			// Every permission in a combination must be requested, e.g. an app with SEND_SMS but
			// without RECEIVE_SMS does not match the SMS rule.
			if (k.combination != null)
			{ // multiple permissions combination, check for them all
				boolean allMatch = true;
				for (String s : k.combination)
				{
					if (!permissionsList.contains(s))
					{ // no permission found, stop checking this combination
						allMatch = false;
						break;
					}
				}
				if (allMatch)
					appData.badPermissions.add(getString(k.descriptionResId));
			} else
			{
				if (permissionsList.contains(k.name))
					appData.badPermissions.add(getString(k.descriptionResId));
			}
		}

		// An app is dangerous as soon as any rule matched, whatever that rule's severity.
		appData.isDangerous = !appData.badPermissions.isEmpty();
	}

	private boolean isSystemApp(PackageInfo p) {
		// Either flag counts; an updated system app is excluded just like a built-in one.
		return (p.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
	}

	/**
	 * Callbacks run on a copy, so the lock is not held while listeners execute and listeners may
	 * add or remove themselves without disturbing the iteration.
	 */
	private static ArrayList<ScanServiceListener> snapshotListeners() {
		synchronized (scanServiceListeners) {
			return new ArrayList<ScanServiceListener>(scanServiceListeners);
		}
	}

	/**
	 * An exception from one listener is logged and skips the remaining listeners for this event
	 * only.
	 */
	private synchronized void notifyScanStart(int max) {
		try {
			for (ScanServiceListener listener : snapshotListeners())
				if (listener != null)
					listener.onScanStarted(max);
		} catch (Exception ex) {
			Logger.dbg("ScanService", "Exception on scan start: " + ex);
		}
	}

	private synchronized void notifyAppScanStart(DangerousAppData data, int num, int max) {
		try {
			for (ScanServiceListener listener : snapshotListeners())
				if (listener != null)
					listener.onAppScanStart(data, num, max);
		} catch (Exception ex)
		{
		 	Logger.dbg("ScanService", "Exception on app scan start: " + ex);
		}
	}



	private synchronized void notifyAppScanned(DangerousAppData data, int num, int max) {
		try {
			for (ScanServiceListener listener : snapshotListeners())
				if (listener != null)
					listener.onAppScanned(data, num, max);
		} catch (Exception ex)
		{
		 	Logger.dbg("ScanService", "Exception on app scanned: " + ex);
		}
	}

	private synchronized void notifyScanDone(boolean stopped) {
		try {
			for (ScanServiceListener listener : snapshotListeners())
				if (listener != null)
					listener.onScanDone(stopped);
		} catch (Exception ex)
		{
		 	Logger.dbg("ScanService", "Exception on scan done: " + ex);
		}
	}

	@TargetApi(11)
	private void sendNotification(String message, Context ctx, int requestCode, boolean isDangerous) {
		// The icon and title depend on isDangerous; the message carries the app count. Tapping
		// opens the activity class named in a string resource, with test 115 and runTests set.
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Notification.Builder mBuilder = new Notification.Builder(ctx);
		mBuilder.setSmallIcon(isDangerous ? R.drawable.status_warning : R.drawable.status_ok)
				.setContentTitle(ctx.getResources().getString(isDangerous ? R.string.APPS_PERMISSIONS_REPORT_FOUND_DANGEROUS_APPS : R.string.APPS_PERMISSIONS_REPORT_FOUND_NO_DANGEROUS_APPS))
				.setContentText(message)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setSound(alarmSound, AudioManager.STREAM_NOTIFICATION);

		Intent intent = OSUtils.getIntentFromStringName(ctx, ctx.getString(R.string.silentTaskActivityClass));
		if (intent != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("testID", 115);
			intent.putExtra("runTests", true);
		}

		PendingIntent pi;
		// If that activity cannot be resolved, the notification has no tap action.
		if (intent == null) {
			pi = null;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// The stack builder object will contain an artificial back stack for the started Activity.
			// This ensures that navigating backward from the Activity leads out of  your application to the Home screen.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
			stackBuilder.addNextIntent(intent);
			// Request code 8981 with FLAG_CANCEL_CURRENT replaces any earlier pending intent from
			// this notification.
			pi = stackBuilder.getPendingIntent(8981, PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			pi = PendingIntent.getActivity(ctx, 8981, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		mBuilder.setContentIntent(pi);

		// The fixed id 123 makes each new report replace the previous notification instead of
		// stacking.
		mNotificationManager.notify(123, mBuilder.getNotification());
	}

	/**
	 * Normal order: onScanStarted(max), then for each app onAppScanStart followed by onAppScanned,
	 * then onScanDone(stopped). num is 1-based.
	 */
	public interface ScanServiceListener {
		void onAppScanStart(DangerousAppData data, int num, int max);
		void onAppScanned(DangerousAppData data, int num, int max);
		void onScanStarted(int num);
		void onScanDone(boolean stopped);
	}
	
	public static class Configuration implements Serializable {
		/**
		 * Pause in milliseconds between app checks, shared by all scans through this static field.
		 */
		public static int scanDelay = 50;
	}
}
