/*
 * Shows a splash screen at startup and then moves on to either the intro screen or the diagnostics
 * screen. onCreate creates a Diagnostics instance, disables logging and shows the splash layout,
 * which checks airplane mode before anything else. If airplane mode is on, a dialog offers to
 * switch it off or to exit, and onActivityResult checks again afterwards. Otherwise a Handler runs
 * the switch after App's switchToStartScreenAfterMs; it finishes this activity and picks the next
 * screen from a stored release-notes preference. onDestroy clears pending callbacks so none run
 * after the activity is gone.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.io.PreferenceUtils;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.network.SIMUtils;

/**
 * Splash screen shown shortly after startup.
 */
public class StartScreenActivity extends WTGActivity
{

	/**
	 * Set to true by the delayed switch and reset to false in onCreate, onPause and
	 * doOnActivityResult. onCreate shows the splash only while it is false.
	 */
	private boolean hasStartedDiagnostics = false;
	private String TAG = "StartScreenActivity";
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private Handler handler = new Handler();
	private long delayMillis;
	private long elapsedMs = 0;
	/**
	 * Serves as both the repost delay and the step added to elapsedMs in the IMSI polling loop.
	 */
	private long tick = 100; // polling interval in ms

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		new Diagnostics(this);
		Logger.disable();
		if (hasStartedDiagnostics == false) {
			this.showSplashScreen();
		}

		hasStartedDiagnostics = false;
	};

	protected void showSplashScreen() {
		// setup GUI
		setContentView(R.layout.start_screen);
		TextView appname = (TextView) findViewById(R.id.txt_app_title);

		if (appname != null) {
			appname.setTypeface(App.get().fontCommon);
		}

		App.get().track(getString(R.string.TEALIUM_TRACK_SPLASH), true);
		this.performChecksAndStart();

	}

	protected void performChecksAndStart() {
		// When airplane mode is on, the dialog wording depends on whether a system screen for
		// airplane-mode settings can be resolved.
		if (NetworkUtils.isAirplaneModeOn() == true) {
			Boolean isSettingsActivityFound = OSUtils.isIntentAvailable(this, Settings.ACTION_AIRPLANE_MODE_SETTINGS);
			if(isSettingsActivityFound) {
				this.warnAboutAirplaneMode();
			} else {
				this.warnAboutAirplaneModeWithoutSettings();
			}
		}
		else {
			startUsingApp();
		}

	}

	protected void startUsingApp() {

		this.scheduleSwitchToUsualStartScreen();

	}


	/**
	 * after app startup, schedule end of splash screen after X seconds
	 */
	private void scheduleSwitchToUsualStartScreen() {

		handler.postDelayed(() ->{
            if (StartScreenActivity.this.hasStartedDiagnostics == false) {
                StartScreenActivity.this.hasStartedDiagnostics = true;
			}
			// finish only marks the activity as finishing, so it can still start the next screen
			// from here.
			StartScreenActivity.this.finish();
			String yetreadReleaseNotes = PreferenceUtils.getPrefs(StartScreenActivity.this, "has_read_release_notes");
			// An empty stored value sends the user to IntroNewsActivity; any other value goes
			// straight to DiagnosticsActivity.
			if (yetreadReleaseNotes.isEmpty()) {
				StartScreenActivity.this.startActivity(new Intent(StartScreenActivity.this, IntroNewsActivity.class));
			} else {
				StartScreenActivity.this.startActivity(new Intent(StartScreenActivity.this, de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity.class));
			}

                }, App.get().switchToStartScreenAfterMs);
	}

	@Override
	public void onDestroy()
	{
		// A null token removes every pending runnable on this handler, including the scheduled
		// switch and any IMSI polling.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		this.hasStartedDiagnostics = false;
	}

	@Override
	public void doOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onPause();
		this.hasStartedDiagnostics = false;
	}

	protected void warnAboutAirplaneMode() {
		DialogUtils.showDialog2(
				this,

				this.getString(R.string.PLEASE_NOTE),

				this.getString(R.string.ERROR_AIRPLANE_MODE_ACTIVE),

				this.getString(R.string.OK),

				this.getString(R.string.NO),

				0,

				new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						// After the attempt to turn airplane mode off, onActivityResult checks the
						// state again and either starts the app or shows the matching dialog once
						// more.
						NetworkUtils.setAirplaneMode(false, StartScreenActivity.this);
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						super.onNegative(dialog);
						GUIUtils.dismissPopup();
						// Declining closes the popup and exits the app rather than continuing
						// without a network.
						StartScreenActivity.this.exitApp();
					}
				}, null);

		Logger.dbg(this.TAG, "warnAboutAirplaneMode done");

	}

	protected void warnAboutAirplaneModeWithoutSettings() {
		DialogUtils.showDialog2(
				this,

				this.getString(R.string.PLEASE_NOTE),

				this.getString(R.string.ERROR_AIRPLANE_MODE_ACTIVE_NOT_FOUND),

				this.getString(R.string.OK),

				this.getString(R.string.NO),

				0,

				new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						NetworkUtils.setAirplaneMode(false, StartScreenActivity.this);
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						super.onNegative(dialog);
						GUIUtils.dismissPopup();
						StartScreenActivity.this.exitApp();
					}
				}, null);
	}

	protected void hideShowLayoutParts()
	{
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The same airplane-mode check as at startup, run again when control returns from another
		// activity.
		if (NetworkUtils.isAirplaneModeOn() == false) {
			startUsingApp();
		} else {
			Boolean isSettingsActivityFound = OSUtils.isIntentAvailable(this, Settings.ACTION_AIRPLANE_MODE_SETTINGS);
			if(isSettingsActivityFound) {
				this.warnAboutAirplaneMode();
			} else
				this.warnAboutAirplaneModeWithoutSettings();

		}
	}

	/**
	 * Polls every 100 ms for up to 10 seconds until an IMSI is available, then only logs. Each
	 * empty poll also shortens App's switch delay by one tick; after about 100 empty polls it
	 * calls startUsingApp.
	 */
	private void checkForTelekomSIMafterDelay() {

		delayMillis = 10 * 1000;

		Runnable myRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (SIMUtils.getIMSI() != null) {
					Logger.info(StartScreenActivity.this.TAG, "checking IMSI after trying to disable airplane mode");
				} else {
					if (elapsedMs < delayMillis) {
						handler.postDelayed(this, tick);
						elapsedMs += tick;
						// The delay is reduced only while it is at least one tick, so it never
						// goes negative. For example, 250 becomes 150, then 50, and then stays at
						// 50.
						if(App.get().switchToStartScreenAfterMs >= tick) {
							App.get().switchToStartScreenAfterMs -= tick;
						}
					} else {
						startUsingApp();
					}
				}
			}
		};
		handler.postDelayed(myRunnable, tick);

	}
}
