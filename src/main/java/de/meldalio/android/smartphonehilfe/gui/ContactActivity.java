/*
 * Contact and about screen, plus static helpers that other activities call to send feedback mail
 * or open the shop finder. The screen shows a version label and a hidden multi-tap gesture that
 * toggles a stored "canSndLgAttachment" flag and Diagnostics.logToSD, which sendFeedback checks
 * before attaching the log file. The mail strings are cached in static fields by
 * initializeStaticVars, so they are shared by every caller and keep whatever the last initializer
 * set. Opening the shop finder goes through a confirm dialog, an online check and then the host's
 * web view.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.utils.network.NetworkUtils;

import java.io.File;

import static de.melverel.diagnostics.utils.io.Logger.dbg;
import static de.melverel.diagnostics.utils.io.Logger.error;
import static de.melverel.diagnostics.utils.io.Logger.getLogFilePath;
import static de.melverel.diagnostics.utils.io.PreferenceUtils.getPrefs;
import static de.melverel.diagnostics.utils.io.PreferenceUtils.writeToPrefs;

public class ContactActivity extends WTGActivity
{
	private static String TAG = "ContactActivity";

	public static final int SUPPORT_TYPE_OPEN_TELEKOMSHOP = 1;
	public static final int SUPPORT_TYPE_SEND_FEEDBACK = 2;

	/**
	 * Because timeOfLastTap starts at 0, the first tap's gap always exceeds the interval and
	 * resets the count.
	 */
	private long timeOfLastTap = 0, intervalBetweenTaps = 1000;  /* milliseconds */
	private int timesTapped;  /* incrementing if tapped again between 0 and @intervalBetweenTaps ms after last tap */


	/**
	 * Static and shared, so a subject set by initForProblemFeedback stays in place until
	 * initializeStaticVars runs again, for example when this screen is created.
	 */
	private static String sSendMailTitle;
	private static String sFeedbackText;
	private static String sFeedbackSubject;
	private static String sErrNoMailClients;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		setUpActionBar(false, getString(R.string.ABOUT_APP));

		initializeStaticVars(this);

		initializeButtons();


		((TextView)findViewById(R.id.txt_app_version)).setText(getString(R.string.VERSION) + " 3.4 DE ("
				+ DateFormat.format("yyyyMMddkkmmss", 1583850484540L) + ")");

		this.setUpToolbarAboutIcon(false, false);
	}


	/**
	 * Overwrites all four cached strings; sendFeedback needs them set first.
	 */
	public static void initializeStaticVars(Context context)
	{
		sSendMailTitle = context.getString(R.string.SEND_MAIL_TITLE);
		sFeedbackText = context.getString(R.string.MAIL_FEEDBACK_TEXT);
		sFeedbackSubject = context.getString(R.string.MAIL_FEEDBACK_SUBJECT);
		sErrNoMailClients = context.getString(R.string.ERR_NO_MAIL_CLIENTS);
	}

	/**
	 * The override must come after initializeStaticVars, which would otherwise replace it with the
	 * normal feedback subject.
	 */
	public static void initForProblemFeedback(Context context)
	{
		initializeStaticVars(context);
		sFeedbackSubject = context.getString(R.string.MAIL_FEEDBACK_SUBJECT_PROBLEM_REPORT);
	}

	private void initializeButtons()
	{
		findViewById(R.id.contact_layout).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch(event.getAction())
				{
					// Consuming DOWN is needed so the listener goes on receiving the later MOVE
					// and UP events.
					case MotionEvent.ACTION_DOWN:
					{
						return true;
					}

					case MotionEvent.ACTION_MOVE:
					{
						return true;
					}

					case MotionEvent.ACTION_UP:
					{
						// Taps are counted on UP. Seven quick taps reach 6: the first tap resets
						// the count to 0, and each of the next six, if within 1000 ms of the
						// previous one, adds 1.
						if((System.currentTimeMillis() - timeOfLastTap) <= intervalBetweenTaps)
						{
							timesTapped++;
							v.performClick();

							if(timesTapped == 6)
							{
								// On API 23 and above without storage permission, the count is
								// cleared and permission is requested, so the gesture must be
								// repeated after granting.
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
										ContextCompat.checkSelfPermission(ContactActivity.this,
												Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
									timesTapped = 0;
									Diagnostics.get().checkAndRequestPermission(ContactActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
								} else {
									// Toggles the flag: a non-empty value is replaced by "", and
									// an empty value becomes "true".
									writeToPrefs(ContactActivity.this, "canSndLgAttachment", getPrefs(ContactActivity.this, "canSndLgAttachment").length() > 0 ? "" : "true");

									Toast.makeText(ContactActivity.this, "Attaching log file: "
											+ (getPrefs(ContactActivity.this, "canSndLgAttachment") != null && getPrefs(ContactActivity.this, "canSndLgAttachment").length() > 0), Toast.LENGTH_LONG).show();
									timesTapped = 0;

									// logToSD is synced to the flag just written, so it turns on
									// only when the value is non-empty.
									Diagnostics.logToSD = getPrefs(ContactActivity.this, "canSndLgAttachment").length() > 0 ? true : false;
								}
							}
						}
						else
						{
							// A tap arriving too late starts the sequence over.
							timesTapped = 0;
						}
						// Updated on every UP, whether or not the tap counted.
						timeOfLastTap = System.currentTimeMillis();
						return true;
					}

					default:
					{
						return false;
					}
				}
			}
		});

	}

	/**
	 * The context is cast to AppCompatActivity here and to WTGActivity on the OK path, so it must
	 * be both.
	 */
	public static void showTelekomShopFinderDialog(final Context context)
	{
		DialogUtils.showDialog2(((AppCompatActivity) context), null, context.getString(R.string.TELEKOM_SHOP_FINDER_DESC),
							context.getString(R.string.OK), context.getString(R.string.CANCEL),
								0,
								new MaterialDialog.ButtonCallback() {
									@Override
									public void onPositive(MaterialDialog dialog) {
										super.onPositive(dialog);
										gotoShopFinder(context);
									}
									@Override
									public void onNegative(MaterialDialog dialog) {
										super.onNegative(dialog);
									}
								}, null);
	}

	private static void gotoShopFinder(final Context context)
	{
		// When offline, only an info dialog is shown and the web view is not opened.
		if(!NetworkUtils.isOnline(context))
		{
			DialogUtils.showDialog1(((AppCompatActivity) context), null,
						 context.getString(R.string.CANT_OPEN_SHOPS_OFFLINE),
						 context.getString(R.string.OK),
						 new MaterialDialog.ButtonCallback() {
										@Override
										public void onPositive(MaterialDialog dialog) {
											DialogUtils.dismiss();
										}
						 }, null, 0);
		}
		else {
			viewShopFinderInWebView(context);
		}
	}

	private static void viewShopFinderInWebView(Context context)
	{
		((WTGActivity) context).openUrlInWebview(App.get().sShopFinderUrl);
	}

	public static void sendFeedback(Context context)
	{
		// Lazy setup checks only the subject; the other three strings are filled in by the same
		// call.
		if (sFeedbackSubject == null)
			initializeStaticVars(context);

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle mail.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { App.get().sAppFeedbackMailAddress });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, sFeedbackSubject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, addUserInfoTo(sFeedbackText, context));

		// The log is attached only if both logToSD and the stored flag are set.
		if (Diagnostics.logToSD && getPrefs(context, "canSndLgAttachment").length() > 0)
		{
			String filePath = getLogFilePath();
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
			dbg(TAG, "attaching file");
		}

		// The context must be an Activity. Any failure to start the chooser is logged and reported
		// with a short toast instead of crashing.
		try
		{
			((Activity) context).startActivityForResult(Intent.createChooser(emailIntent, sSendMailTitle), 123);
		}
		catch (Exception ex)
		{
			error(TAG, "Error when trying to send mail: ", ex);
			Toast.makeText(context, sErrNoMailClients, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Appends a footer of separator, device model, product and manufacturer, Android release, and
	 * app version name and code.
	 */
	private static String addUserInfoTo(String text, Context context)
	{
		int version_code = -1;
		String manufacturer = "\n\n\n" + "------------------------\n",
				androidVersion = "?", versionName = "?";
		try
		{
			// If the package lookup throws, androidVersion is already set, but the version fields
			// stay "?" and -1 and the model line is left out.
			androidVersion = Build.VERSION.RELEASE;
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			version_code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			manufacturer = "\n\n\n" + "------------------------\n" + android.os.Build.MODEL + " " + android.os.Build.PRODUCT + " " + android.os.Build.MANUFACTURER;
		}
		catch (Exception ex)
		{
			dbg(TAG, "can't read out user system info");
		}
		manufacturer += "Android: " + androidVersion + ", ";
		manufacturer += "App: v." + versionName + " - " + version_code + "\n";

		return text + manufacturer;
	}

}
