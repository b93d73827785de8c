package de.meldalio.android.smartphonehilfe.engine;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.format.DateFormat;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.tealium.library.Tealium;

import de.meldalio.android.smartphonehilfe.BuildConfig;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.tests.network.WifiScanResponder;
import de.meldalio.simpleactivation.sdk.SimpleActivation;
import de.melverel.diagnostics.tests.network.WifiScanTestProcedure;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds app-wide settings, fonts, build details and the analytics switch, and sets them up once
 * when the process starts. onCreate sets the static instance that get() returns, then Firebase,
 * then build info, then preferences, fonts and tracking, in that order, because setPreferences
 * reads the sVersionName that the build info step fills in. It then registers two local broadcast
 * receivers: one turns SA_TRACK_EVENT broadcasts into Tealium events, the other answers Wi-Fi scan
 * requests. Tracking on or off is stored as the text "true" or "false" under TRACKING_PREFS, and
 * each later launch reads it back.
 */
public class App extends Application {

	public static final String HANDYANKAUF_PREFS_PRICE = "prefs_handyankauf_price";
	public static final String HANDYANKAUF_PREFS_LINK = "prefs_handyankauf_link";
	public static final String HANDYANKAUF_EXTRA_PRICE = "intent_extra_handyankauf_price";
	public static final String HANDYANKAUF_EXTRA_LINK = "intent_extra_handyankauf_link";
	public static final String HANDYANKAUF_RESULT = "intent_handyankauf_result";
	public static final String TRACKING_PREFS = "TRACKING_PREFS";

	public static final String NOTIFICATION_CHANNEL_DEFAULT = "com.d360.default";
	public static final String TAG = "com.d360.hello360";
	public static final int REQ_CODE_REPORT = 243;

	public String sBuildInfo;
	public String sVersionName;
	public String sFingerPrintEncrypted;
	/**
	 * Assigned in onCreate; until then get() returns null.
	 */
	private static App instance;
	public String sAppFeedbackMailAddress;
	public String sAppVersionOrBuildDate;
	public String sRateAppPlayStoreLink;

	public static App get(){
		return instance;
	}

	//MAKE THE DESIRED SETTING HERE, MODIFY DEFAULT VALUES (= false, 0, null etc.) BELOW
	public int switchToStartScreenAfterMs;
	public boolean bSendBugReports = false; //Default OFF!
	public boolean bHideStatusBarOnSplashScreen = false;
	/**
	 * setPreferences reassigns this in onCreate, so the value there is the one that takes effect.
	 */
	public int howToContactSupport = 1;
	public String sSecurityAdvisorUrl = "http://products.example/smartphone-hilfe/s+d/ratgeber/index.htm";
	public String sShopFinderUrl = "http://products.example/smartphone-hilfe/menu/shopfinder.htm";
	public String sDataPrivacyUrl = "file:///android_asset/datenschutz.htm";
	public String sRecommendedAppsWebUrl = "http://products.example/smartphone-hilfe/menu/telekom-apps.htm";
	public String sHandyRepairWebUrl = "http://products.example/smartphone-hilfe/start/handy-reparatur.htm";
	public String sHandyHilfeWebUrl = "https://devicehelp.example/td/de-de/mapp.html#/";
	public String sTelekomHelpsWebUrl = "https://community.example/";
	public String sBuybackWebUrl = "https://buyback.example";
	public String sBuybackPriceApiUrl = "https://api.teqcycle.com/api/otb/";
	public String sImprintWebUrl = "http://products.example/smartphone-hilfe/menu/impressum.htm";
	public String sFeedbackWebUrl = "https://goo.gl/forms/0lDU9TyNWwsXBaj13";

	// Fonts
	public Typeface fontCommon;
	public Typeface fontHeader;
	public Typeface fontTopHeader;

	/**
	 * Receives the SA_TRACK_EVENT action in onCreate before SATrackingReceiver is registered with
	 * it.
	 */
	private IntentFilter mFilter = new IntentFilter();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		FirebaseApp.initializeApp(this);

		//creating FingerPrint
		tryReadOutBuildInfo();

		// If reading the build info failed, sVersionName is still null here, and the version text
		// ends in "null".
		setPreferences();

		setFonts();

		String trackingPrefs = PreferenceUtils.getPrefs(this, TRACKING_PREFS);

		// An empty stored value means the choice was never written, which is treated as the first
		// launch.
		boolean isFirstLaunch = trackingPrefs.isEmpty();

		// Tracking starts if Tealium is inactive on a first launch or if "true" was stored before;
		// a stored "false" leaves it uninitialized.
		if((!Tealium.isActivated() && isFirstLaunch) || trackingPrefs.equals(Boolean.TRUE.toString())) {
			setTracking(true);
		}

		mFilter.addAction("SA_TRACK_EVENT");
		LocalBroadcastManager.getInstance(this).registerReceiver(SATrackingReceiver, mFilter);
		// the Wi-Fi channel test asks the app for the scanned access points
		LocalBroadcastManager.getInstance(this).registerReceiver(new WifiScanResponder(),
				new IntentFilter(WifiScanTestProcedure.ACTION_SCAN_SSID));

		SimpleActivation.init(this);
	}

	/**
	 * Accepts only SA_TRACK_EVENT; an intent with no action is ignored.
	 */
	private final BroadcastReceiver SATrackingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}

			switch (action) {
				case "SA_TRACK_EVENT":

					String mTrackingId = intent.getStringExtra("SA_TRACK_ID");
					// An intent without this extra is tracked as a link event.
					boolean isEventView = intent.getBooleanExtra("SA_TRACK_IS_VIEW", false);

					track(mTrackingId, isEventView);
					break;
			}

		}
	};

	public void track(final String trackId, final boolean isEventView) {

		// The capacity of 3 fits the three entries put below.
		final Map<String, Object> data = new HashMap<>(3);

		// The same id goes under page_content_id for views and under link_id for links, matching
		// the "view" or "link" event type below.
		data.put(isEventView ? "page_content_id" : "link_id", trackId);
		data.put("app_package_id", getPackageName());
		data.put("app_language", Locale.getDefault().getDisplayLanguage().toLowerCase());

		Tealium.track(null, data, isEventView ? "view" : "link");
	}

	/**
	 * Writes enable + "", which gives "true" or "false", the text onCreate compares with
	 * Boolean.TRUE.toString() on the next launch.
	 */
	public void setTracking(boolean enable) {
		PreferenceUtils.writeToPrefs(this, TRACKING_PREFS, enable + "");

		if (enable) {
			Tealium.initialize(Tealium.Config.create(
					this,
					"TEALIUM_ACCOUNT_PLACEHOLDER",
					"TEALIUM_PROFILE_PLACEHOLDER",
					"prod")
					.setAcceptCookies(true)
					.setAcceptingThirdPartyCookies(true)
					.setLibraryLogLevel(Tealium.LogLevel.SILENT));
		} else {
			Tealium.disable();
		}
	}

	//to add setting where needed
	protected void setFonts() {
		fontCommon = ResourcesCompat.getFont(this, R.font.normal);
		fontHeader = ResourcesCompat.getFont(this, R.font.medium);
		fontTopHeader = ResourcesCompat.getFont(this, R.font.headline);
	}

	//to add setting where needed
	protected void setPreferences() {
		// The delay in milliseconds before leaving the start screen.
		switchToStartScreenAfterMs = 1800;
		sAppFeedbackMailAddress = "app-feedback@mail.example";
		sRateAppPlayStoreLink = "https://play.google.com/store/apps/details?id=de.meldalio.android.smartphonehilfe";
		sAppVersionOrBuildDate = getString(R.string.VERSION) + " " + sVersionName;

		howToContactSupport = 1;
	}

	/**
	 * Catches every exception so that onCreate goes on; sBuildInfo, sVersionName and the
	 * fingerprint then stay null.
	 */
	private void tryReadOutBuildInfo() {
		try {
			readOutBuildInfo();
		} catch (Exception ex) {
			Logger.error("App", "Failed to read out build info. Error: " + ex);
		}
	}

	private void readOutBuildInfo() throws PackageManager.NameNotFoundException {
		PackageManager pm = getPackageManager();
		PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
		// SimpleDateFormat.getInstance formats in the default locale's short date and time style,
		// for display only.
		String sBuildDate = (SimpleDateFormat.getInstance()).format(BuildConfig.TIMESTAMP);
		sBuildInfo = this.getString(R.string.app_name) + " " + pi.versionName + " (" + pi.versionCode + ") " + sBuildDate;

		// Gives 14 digits whose fixed positions makeFingerPrint cuts apart.
		sBuildTimestamp_yyyyMMddkkmmss = DateFormat.format("yyyyMMddkkmmss", BuildConfig.TIMESTAMP).toString();
		sVersionName = pi.versionName;
		sFingerPrintEncrypted = makeFingerPrint(sBuildTimestamp_yyyyMMddkkmmss);
	}

	public String sBuildTimestamp_yyyyMMddkkmmss;

	/**
	 * Joins a product for each date part, each followed by a letter. For a stamp "20200310153004",
	 * the month gives 3 × 1.5 = "4.5B", the time of day gives 153004² = "23410224016C" and the day
	 * gives 10 × 4 = "40D". The year times 0.3 comes first, with "A".
	 */
	private String makeFingerPrint(String sBuildDate_yyyyMMddkkmmss) {
		String bloatEnd = "E";
		String fingerprint = "";
		long time;
		double div;

		time = Long.parseLong(sBuildDate_yyyyMMddkkmmss.substring(0, 4)); //year
		div = Double.parseDouble("0.3");
		fingerprint += String.valueOf(time * div) + "A";

		time = Long.parseLong(sBuildDate_yyyyMMddkkmmss.substring(4, 6)); //month
		div = Double.parseDouble("1.5");
		fingerprint += String.valueOf(time * div) + "B";

		// Everything after the day, meaning the six hour, minute and second digits, is squared as
		// a long.
		time = Long.parseLong(sBuildDate_yyyyMMddkkmmss.substring(8)); //time of day
		fingerprint += String.valueOf(time * time) + "C";

		time = Long.parseLong(sBuildDate_yyyyMMddkkmmss.substring(6, 8)); //day
		fingerprint += String.valueOf(time * 4L) + "D";

		// The launch time in milliseconds goes last, so the result changes on every start.
		time = System.currentTimeMillis();
		fingerprint += String.valueOf(time) + bloatEnd;

		return fingerprint;
	}
}
