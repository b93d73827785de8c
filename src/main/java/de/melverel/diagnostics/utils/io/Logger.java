/*
 * Sends log messages to Android LogCat and, when allowed, appends them as timestamped lines to a
 * text file on external storage; it also builds multi-line device reports for that log. Each
 * public logging method checks two gates on its own: the shared Diagnostics.logCatEnabled flag for
 * LogCat and canLogToSDCard for the file. File output relies on static state, where bFirstLine
 * makes the first write pick a file name and create the File handle, and logFile is reused after
 * that. writeUserInfoToLog gathers app, hardware, OS, SIM, WiFi and mobile-data sections, and each
 * section's builder catches its own exceptions, so a failing lookup still yields defaults or the
 * text built so far.
 */
package de.melverel.diagnostics.utils.io;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.network.SIMUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Debugger for writing logs to LogCat and optionally to a log file.
 */
public class Logger {
	/**
	 * Added to both the tag and the message of file lines, so an error with tag "Net" and message
	 * "timeout" is written as "ERROR Net: ERROR timeout".
	 */
	private static final String ERROR = "ERROR ";

	/**
	 * Tag for the logger's own LogCat messages about creating and writing the log file.
	 */
	private static final String TAG = "Debugger";

	/**
	 * Stays true until the first file write has chosen a name and built the File. Because it is
	 * static and never set back, the file name is chosen once per process.
	 */
	private static boolean bFirstLine = true;

	/**
	 * Null until the first file write; writeToFile rebuilds it whenever it is null.
	 */
	private static File logFile = null;

	/**
	 * Set by makeFileName during the first file write and read by getLogFilePath.
	 */
	private static String sFileName;

	/**
	 * Returns a prefix for logging, which contains device information.
	 * 
	 * @return logging prefix.
	 */
	private static String getLogPrefix() {
		// Joins manufacturer and model with an underscore, for example "MAKER_MODEL".
		return Build.MANUFACTURER + "_" + Build.MODEL;
	}

	/**
	 * Returns month-day and time with milliseconds, with no year. A new SimpleDateFormat is made
	 * on every call, so no formatter instance is shared between threads, and Locale.US keeps the
	 * digits the same whatever the device locale.
	 */
	private static String getCurrentTime() {
		// MM-dd HH:mm:ss.SSS
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
		String date = format.format(new Date(System.currentTimeMillis()));
		return date;
	}

	private static boolean canLogToSDCard() {
		// File output needs Diagnostics.logToSD and a "canSndLgAttachment" preference longer than
		// one character. getPrefs returns "" for an unset key, so an unset key or a one-character
		// value turns file output off. This runs on every log call and reads the preference twice.
		return Diagnostics.logToSD
				&& PreferenceUtils.getPrefs(Diagnostics.get().ctx, "canSndLgAttachment") != null
				&& PreferenceUtils.getPrefs(Diagnostics.get().ctx, "canSndLgAttachment").length() > 1;
	}

	/**
	 * Diable logging. To reenable logging restart app.
	 */
	public static void disable() {
		// Only clears the LogCat flag, and nothing in this class sets it back to true. File output
		// is gated separately, so most methods keep writing to the file, but the one-argument dbg
		// then stops writing to either output.
		Diagnostics.logCatEnabled = false;
	}

	/**
	 * Debug to logcat.
	 * 
	 * @param tag
	 *            class tag
	 * @param msg
	 *            message
	 */
	public static void dbg(final String tag, final String msg) {
		// The two outputs are checked on their own, so a message can reach the file even while
		// LogCat is disabled.
		if (Diagnostics.logCatEnabled) {
			Log.d(tag, msg);
		}
		if (canLogToSDCard()) {
			writeToFile(tag, msg);
		}
	}

	/**
	 * Debug to logcat. Formats String. Use with care, the formating wastes cpu
	 * power.
	 * 
	 * @param format
	 *            message format string
	 * @param arguments
	 *            arguments to fill in to format message
	 */
	public static void dbg(final String format, final Number... arguments) {
		// The format is applied separately for each output, so it runs twice when both are on. For
		// example, dbg("%d of %d", 3, 7) logs "3 of 7" under the tag "Diagnostics".
		if (Diagnostics.logCatEnabled) {
			try {
				// The cast spreads the Number array as the varargs of String.format, rather than
				// passing it as one argument.
				Log.d("Diagnostics", String.format(format, (Object[]) arguments));
			} catch (IllegalArgumentException e) {
				// A format that does not match its arguments is caught here. LogCat then gets a
				// warning in place of the message.
				Log.w("Diagnostics", "illegal argument for String.format(): " + format + ", arguments: "
						+ arguments);
			}
		}
		if (canLogToSDCard()) {
			try {
				String msg = String.format(format, (Object[]) arguments);
				writeToFile("Diagnostics", msg);
			} catch (IllegalArgumentException e) {
				// On a bad format the file gets the raw format string, not the arguments.
				writeToFile("Diagnostics", "illegal argument for String.format(): " + format);
			}
		}
	}

	/**
	 * Debug to logcat with an empty tag. Only logs while logcat is enabled.
	 * 
	 * @param msg
	 *            message
	 */
	public static void dbg(final String msg) {
		// Unlike the two-argument dbg, this checks the LogCat flag before delegating, so while
		// LogCat is disabled nothing reaches the file either.
		if (Diagnostics.logCatEnabled) {
			dbg("", msg);
		}
	}

	/**
	 * Log Error to LogCat.
	 * 
	 * @param tag
	 *            class tag
	 * @param msg
	 *            message
	 */
	public static void error(final String tag, final String msg) {
		if (Diagnostics.logCatEnabled) {
			Log.e(tag, msg);
		}
		if (canLogToSDCard()) {
			writeToFile(ERROR + tag, ERROR + msg);
		}
	}

	/**
	 * Log Error to LogCat. Uses tag of class name.
	 * 
	 * @param tag
	 *            object pointer
	 * @param msg
	 *            message
	 */
	public static void error(final Object tag, final String msg) {
		if (Diagnostics.logCatEnabled) {
			// The tag object must not be null, since its class is read. For an anonymous class
			// getSimpleName gives an empty tag.
			Log.e(tag.getClass().getSimpleName(), msg);
		}
		if (canLogToSDCard()) {
			writeToFile(ERROR + tag.getClass().getSimpleName(), ERROR + msg);
		}
	}

	/**
	 * Writes an error message to LogCat.
	 * 
	 * @param tag
	 *            class tag
	 * @param msg
	 *            message
	 * @param tr
	 *            throwable Exception
	 */
	public static void error(final String tag, final String msg, final Throwable tr) {
		if (Diagnostics.logCatEnabled) {
			Log.e(tag, msg, tr);
		}
		if (canLogToSDCard()) {
			// With a throwable the file gets up to three lines: the ERROR-prefixed line, then two
			// unprefixed lines holding getMessage and getLocalizedMessage. The stack trace only
			// goes to LogCat through Log.e.
			writeToFile(ERROR + tag, ERROR + msg);
			if (tr != null) {
				writeToFile(tag, msg + " ErrorMessage: " + tr.getMessage());
				writeToFile(tag, tr.getLocalizedMessage());
			}
		}
	}

	/**
	 * Logs warning to LogCat.
	 * 
	 * @param tag
	 *            class tag
	 * @param msg
	 *            message
	 */
	public static void warn(final String tag, final String msg) {
		if (Diagnostics.logCatEnabled) {
			Log.w(tag, msg);
		}
		if (canLogToSDCard()) {
			// WARN is added to both the tag and the message in the file line.
			writeToFile("WARN " + tag, "WARN " + msg);
		}
	}

	/**
	 * Logs info to LogCat.
	 * 
	 * @param tag
	 *            class tag
	 * @param msg
	 *            message
	 */
	public static void info(final String tag, final String msg) {
		if (Diagnostics.logCatEnabled) {
			Log.i(tag, msg);
		}
		if (canLogToSDCard()) {
			// INFO is added to both the tag and the message in the file line.
			writeToFile("INFO " + tag, "INFO " + msg);
		}
	}

	/**
	 * Log verbose to LogCat.
	 * 
	 * @param tag
	 *            class tag
	 * @param msg
	 *            message
	 */
	public static void verb(final String tag, final String msg) {
		if (Diagnostics.logCatEnabled) {
			Log.v(tag, msg);
		}
		if (canLogToSDCard()) {
			// No level prefix is added, so verbose lines in the file look the same as dbg lines.
			writeToFile(tag, msg);
		}
	}

	public static String getLogFilePath() {
		// Builds the path from the external storage root and the current file name, for example
		// ending in "/Log_7.txt" on the seventh day of a month.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + sFileName;
	}

	private static void makeFileName() {
		Calendar cal = Calendar.getInstance();
		// Only the day of the month is used, without zero padding. This gives at most 31 names,
		// and since writes append, the same day in a later month adds to the existing file.
		int day = cal.get(Calendar.DAY_OF_MONTH);
		sFileName = "Log_" + day + ".txt";
	}

	/**
	 * Each call opens the file in append mode, writes one line of time, tag and message, then
	 * closes it. The line has the form "time TAB tag: TAB TAB message".
	 */
	private static void writeToFile(String tag, final String msg) {
		try {

			// The name is computed only on the first write of the process, so a process that runs
			// past midnight keeps its first day's file.
			if (bFirstLine) {
				makeFileName();
				Log.d(TAG, "makeFileName");
			}
			try {
				// The File is built on the first write, or again if logFile is null.
				if (bFirstLine || logFile == null) {
					String sFilePath = getLogFilePath();
					logFile = new File(sFilePath);
					// Cleared only after the File exists, so later calls skip naming and reuse
					// logFile.
					bFirstLine = false;
					Log.w(TAG, "make file");
				}
				// A new FileWriter is opened for every line, with append set to true, and no
				// handle is kept between calls.
				final BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
				try {
					buf.append(getCurrentTime()).append("\t").append(tag).append(": \t\t").append(msg);
					buf.newLine();
				} finally {
					// Closing in finally flushes the buffered line to disk, even if the append
					// throws.
					buf.close();
				}
			} catch (Exception e) {
				// Write failures go straight to LogCat and not through this class's logging
				// methods.
				Log.e(TAG, "can't write line to logfile", e);
			}
		} catch (Exception e1) {
			// The inner catch covers everything from building the File onward, so this is reached
			// only from the naming step.
			dbg(TAG, "Some error in Logging occured");
		}
	}

	/***************************************************************************
	 * Writes User/Device/Connection information to log.
	 **************************************************************************/
	public static void writeUserInfoToLog() {
		// write app, device and connection info to log
		dbg("\n\n ***** SmartphoneHilfe Info", getAppVersion());
		// Each section becomes one dbg call whose tag is the section header. In the file, the
		// header and the multi-line body therefore share a single timestamped entry.
		dbg("\n\n ***** Hardware Info", getHardwareInfo());
		dbg("\n\n ***** Software Info", getOSInfo());
		dbg("\n\n ***** SIM Info", getSimInfo());
		dbg("\n\n ***** WiFi Status", getWiFiStatus());
		dbg("\n\n ***** Mobile Data Status", getMobileDataStatus());
	}

	/**
	 * The defaults "?" and -1 stay in place for any value not read before an exception. The
	 * Android release is read first, so it is usually present even when the package lookup fails.
	 */
	private static String getAppVersion() {
		String sAndroidVersion = "?";
		String sAppVersion = "?";
		int nAppVersionCode = -1;

		try {
			sAndroidVersion = Build.VERSION.RELEASE;
			// Flags 0 requests the basic package info, which carries versionName and versionCode.
			PackageInfo pinfo = Diagnostics.get().ctx.getPackageManager().getPackageInfo(
					Diagnostics.get().ctx.getPackageName(), 0);
			sAppVersion = pinfo.versionName;
			PackageInfo pinfo2 = Diagnostics.get().ctx.getPackageManager().getPackageInfo(
					Diagnostics.get().ctx.getPackageName(), 0);
			nAppVersionCode = pinfo2.versionCode;
		} catch (Exception e) {
			dbg(TAG, "can't read out user system info");
		}

		String sMessage = "\nAndroid Version: " + sAndroidVersion;
		sMessage += "\nApp-Version: " + sAppVersion;
		sMessage += "\nApp-Versionscode: " + nAppVersionCode;

		return sMessage;
	}

	/**
	 * Each line is a localized label from string resources, four spaces, then the value. If the
	 * first TelephonyManager call throws, the empty string is returned, because sMessage is
	 * assigned step by step.
	 */
	private static String getHardwareInfo() {
		String sMessage = "";
		try {
			TelephonyManager tm = (TelephonyManager) Diagnostics.get().ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			sMessage = "\n" + Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_IMEI)
					+ "    " + tm.getDeviceId();
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_MODEL)
					+ "    " + Build.MODEL;
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_DEVICE_PRODUCT_NAME)
					+ "    " + Build.PRODUCT;
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_MANUFACTURER) + "    "
					+ Build.MANUFACTURER;
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_DEVICE_SOFTWARE_VERSION)
					+ "    " + tm.getDeviceSoftwareVersion();
		} catch (Exception e) {
			dbg(TAG, "can't read out hardware info");
		}
		return sMessage;
	}

	/**
	 * Uses five spaces between label and value, unlike the other sections.
	 * Formatting.convertTimeBuild renders Build.TIME.
	 */
	private static String getOSInfo() {
		String sMessage = "";
		try {
			sMessage = "\n"
					+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_OS_RELEASE)
					+ "     " + Build.VERSION.RELEASE;
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_OS_BUILD_DATE) + "     "
					+ Formatting.convertTimeBuild(Build.TIME);
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_OS_CODENAME) + "     "
					+ Build.VERSION.CODENAME;
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_OS_BOARD) + "     "
					+ Build.BOARD;
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_OS_BOOTLOADER_VERSION)
					+ "     " + Build.BOOTLOADER;
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_OS_BRANDING) + "     "
					+ Build.BRAND;
		} catch (Exception e) {
			dbg(TAG, "can't read out OS info");
		}
		return sMessage;
	}

	/**
	 * The subscriber ID and the SIM serial number each appear twice, under different labels. The
	 * SIM state line is inserted in the middle of the section.
	 */
	private static String getSimInfo() {
		String sMessage = "";
		try {
			TelephonyManager tm = (TelephonyManager) Diagnostics.get().ctx
					.getSystemService(Context.TELEPHONY_SERVICE);

			sMessage = "\n" + Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_IMSI)
					+ "    " + tm.getSubscriberId();
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_MSISDN) + "    "
					+ tm.getLine1Number();
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_ICCID) + "    "
					+ tm.getSimSerialNumber();
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_SUBSCRIBER_ID) + "    "
					+ tm.getSubscriberId();

			sMessage = appendSIMStateToWriter(sMessage, tm);

			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_SIM_OPERATOR) + "    "
					+ tm.getSimOperator();
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_SERVICE_PROVIDER_NAME)
					+ "    " + tm.getSimOperatorName();
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_SIM_SERIAL_NUMBER)
					+ "    " + tm.getSimSerialNumber();
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_VOICE_MAIL_NUMBER) + "    "
					+ tm.getVoiceMailNumber();
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_VOICE_MAIL_ALPHA_TAG)
					+ "    " + tm.getVoiceMailAlphaTag();
		} catch (Exception e) {
			dbg(TAG, "can't read out SIM info");
		}
		return sMessage;
	}

	private static String appendSIMStateToWriter(String sMessage, TelephonyManager tm) {
		// The SIM state is read before the airplane-mode check, but it is only used when airplane
		// mode is off.
		int nSimState = tm.getSimState();
		// Airplane mode overrides the reported state with a single airplane-mode line. For
		// example, SIM_STATE_READY with airplane mode off appends the state label, four spaces and
		// the "ok" text.
		if (!NetworkUtils.isAirplaneModeOn()) {
			switch (nSimState) {
			case (TelephonyManager.SIM_STATE_ABSENT):
				sMessage = sMessage
						+ "\n"
						+ Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_SIM_STATE) + "    "
						+ Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_SIM_ABSENT);
				break;
			case (TelephonyManager.SIM_STATE_NETWORK_LOCKED):
				sMessage = sMessage
						+ "\n"
						+ Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_SIM_STATE) + "    "
						+ Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_SIM_NET_LOCKED);
				break;
			case (TelephonyManager.SIM_STATE_PIN_REQUIRED):
				sMessage = sMessage
						+ "\n"
						+ Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_SIM_STATE) + "    "
						+ Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_SIM_PIN_REQUIRED);
				break;
			case (TelephonyManager.SIM_STATE_PUK_REQUIRED):
				sMessage = sMessage
						+ "\n"
						+ Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_SIM_STATE) + "    "
						+ Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_SIM_PUK_REQUIRED);
				break;
			case (TelephonyManager.SIM_STATE_READY):
				sMessage = sMessage
						+ "\n"
						+ Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_SIM_STATE) + "    "
						+ Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_SIM_OK);
				break;
			// Any state not listed in these cases appends nothing, and the message is returned
			// unchanged.
			case (TelephonyManager.SIM_STATE_UNKNOWN):
				sMessage = sMessage
						+ "\n"
						+ Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_SIM_STATE) + "    "
						+ Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_SIM_UNKNOWN);
				break;
			}
		} else {
			sMessage = sMessage + "\n"
					+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_SIM_STATE)
					+ "    "
					+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_AIRPLANE_MODE);

		}

		return sMessage;
	}

	/**
	 * Status lines start with a "Status_OK" or "Status_Warning" marker, chosen by a threshold per
	 * value. Details of the current connection are added only when connection info is available.
	 */
	private static String getWiFiStatus() {
		String sMessage = "";
		try {
			sMessage = "\n"
					+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_WIFI_STATUS);
			WifiManager wm = (WifiManager) Diagnostics.get().ctx
					.getSystemService(Context.WIFI_SERVICE);
			sMessage = sMessage + "\n" + (wm.isWifiEnabled() ? "Status_OK" : "Status_Warning")
					+ "     "
					+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_IS_ENABLED)
					+ "     " + Formatting.yesNo(wm.isWifiEnabled());
			WifiInfo wi = wm.getConnectionInfo();

			// A network ID of -1 means WifiInfo reports no network, so connected requires info
			// with any other ID.
			boolean bWifiConnected = wi != null && wi.getNetworkId() != -1;
			sMessage = sMessage + "\n" + (bWifiConnected ? "Status_OK" : "Status_Warning") + "     "
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_IS_CONNECTED) + "    "
					+ Formatting.yesNo(bWifiConnected);
			if (wi != null) {
				sMessage = sMessage
						+ "\n"
						+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_IP) + "    "
						+ NetworkUtils.IPToString(wi.getIpAddress());
				sMessage = sMessage
						+ "\n"
						+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_BSSID) + "    "
						+ wi.getBSSID();
				sMessage = sMessage
						+ "\n"
						+ Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_IS_SSID_BROADCASTED)
						+ "    " + Formatting.yesNo(!wi.getHiddenSSID());
				int nSpeed = wi.getLinkSpeed();

				// A link speed of at least 54 Mbps is marked OK. For example, 36 gives
				// Status_Warning and 54 gives Status_OK.
				sMessage = sMessage + "\n" + (nSpeed >= 54 ? "Status_OK" : "Status_Warning") + "     "
						+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_SPEED)
						+ "    " + nSpeed + "Mbps";
				sMessage = sMessage
						+ "\n"
						+ Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_MAC_ADDRESS) + "    "
						+ wi.getMacAddress();
				sMessage = sMessage
						+ "\n"
						+ Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_NETWORK_ID) + "    "
						+ Integer.toString(wi.getNetworkId());
				int nRSSI = wi.getRssi();

				// A signal of -85 dBm or stronger is OK. For example, -90 gives Status_Warning and
				// -70 gives Status_OK.
				sMessage = sMessage + "\n" + (nRSSI >= -85 ? "Status_OK" : "Status_Warning") + "     "
						+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_RSSI)
						+ "    " + Integer.toString(nRSSI);
			}
			sMessage = sMessage + "\n"
					+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_REMEMBERED_HOTSPOTS);
			sMessage = sMessage + "\n"
					+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_SSID)
					+ "    "
					+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_STATUS);
			// getConfiguredNetworks may return null, for example when WiFi is off, so the list is
			// then skipped.
			List<WifiConfiguration> allHotspots = wm.getConfiguredNetworks();
			if (allHotspots != null) {
				for (WifiConfiguration config : allHotspots) {
					String sStatus = "";
					// Any status other than these three leaves the status text empty, so only the
					// SSID is shown.
					if (config.status == WifiConfiguration.Status.CURRENT) {
						sStatus = Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_DIAGNOSTICS_HOTSPOT_CONNECTED);
					} else if (config.status == WifiConfiguration.Status.ENABLED) {
						sStatus = Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_DIAGNOSTICS_HOTSPOT_AUTOCONNECT);
					} else if (config.status == WifiConfiguration.Status.DISABLED) {
						sStatus = Diagnostics.get().ctx
								.getString(de.melverel.diagnostics.R.string.REPORT_DIAGNOSTICS_HOTSPOT_DISABLED);
					}
					sMessage = sMessage + "\n" + config.SSID + "    " + sStatus;
				}
			}
		} catch (Exception e) {
			dbg(TAG, "can't read out WiFI status");
		}
		return sMessage;
	}

	private static String getMobileDataStatus() {
		String sMessage = "";
		try {

			TelephonyManager tm = (TelephonyManager) Diagnostics.get().ctx
					.getSystemService(Context.TELEPHONY_SERVICE);

			sMessage = "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_MOBILE_DATA_STATUS);
			boolean bIsAirplaneMode = NetworkUtils.isAirplaneModeOn();
			boolean bIsMobileConnect = NetworkUtils.isMobileDataConnected(Diagnostics.get().ctx);

			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_IS_CONNECTED) + "    "
					+ Formatting.yesNo(bIsMobileConnect);
			// The marker is the reverse of the value here: airplane mode on gives Status_Warning.
			sMessage = sMessage
					+ "\n"
					+ (bIsAirplaneMode ? "Status_Warning" : "Status_OK")
					+ "     "
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_IS_AIRPLANE_MODE) + "    "
					+ Formatting.yesNo(bIsAirplaneMode);
			String sOperator = tm.getNetworkOperatorName();
			// fall back to the SIM operator name if no network operator name is available
			if (sOperator == null || sOperator.trim().length() == 0) {
				sOperator = tm.getSimOperatorName();
			}
			sMessage = sMessage + "\n"
					+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_OPERATOR)
					+ "    " + sOperator;
			// The numeric operator is the mobile country code followed by the network code. It is
			// shown as returned, even when it is empty.
			String sNumericOperator = tm.getNetworkOperator();
			sMessage = sMessage + "\n"
					+ Diagnostics.get().ctx.getString(de.melverel.diagnostics.R.string.REPORT_OPERATOR_NUMERIC)
					+ "    " + sNumericOperator;

			// The same SIM-state helper as the SIM section is used, so the state also appears in
			// this report.
			sMessage = appendSIMStateToWriter(sMessage, tm);

			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_NETWORK_COUNTRY_ISO) + "    "
					+ tm.getNetworkCountryIso();
			sMessage = sMessage
					+ "\n"
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_SIM_PROVIDER_COUNTRY_ISO)
					+ "    " + tm.getSimCountryIso();

			String sNetworkType = SIMUtils.getNetworkType(tm);
			// The marker depends only on SIMUtils' check of the network-type string.
			boolean bIs3G = SIMUtils.isNetworkTypeOK(sNetworkType);
			sMessage = sMessage + "\n" + (bIs3G ? "Status_OK" : "Status_Warning") + "     "
					+ Diagnostics.get().ctx
							.getString(de.melverel.diagnostics.R.string.REPORT_NETWORK_TYPE) + "    "
					+ sNetworkType;

			// The trailing blank lines separate the report from the log entries that follow.
			sMessage += "\n\n\n\n";
		} catch (Exception e) {
			dbg(TAG, "can't read out Mobile Data status");
		}
		return sMessage;
	}

	/**
	 * Prints the full stack trace, including causes, into an in-memory writer and returns it as
	 * text. A null exception throws.
	 */
	public static String stackTraceToString(Exception exception) {
		Writer writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		exception.printStackTrace(pw);
		return writer.toString();
	}
}
