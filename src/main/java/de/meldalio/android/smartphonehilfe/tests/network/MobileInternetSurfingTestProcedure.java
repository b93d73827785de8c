/*
 * Checks the phone's Wi-Fi and mobile data state, gets the user to turn Wi-Fi off and mobile data
 * on through listener questions, then loads a web page over mobile data in an embedded WebView.
 * run() takes a device state snapshot and picks the first question; each answer comes back through
 * onAnswerFromListener, matched by its message id. While the user changes settings, a
 * CountDownTimer polls the state, and onActivityResult also checks it; bIsWaitingForMobileData
 * lets only the first of these open the page. The page is shown inside the
 * diaghardwaretestscontainer view, and the Continue button reports a pass and restores the
 * snapshot; completeTest also restores it.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.melverel.diagnostics.engine.DeviceStateSnapshot;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

/**
 * This procedure asks the users for using mobile data and tries to open a website.
 * The website optionally can be configured by xml configuration (default: portal.example)
 */
public class MobileInternetSurfingTestProcedure extends TestProcedure {
    /**
     * Request code passed to startActivityForResult when opening the settings screen, so
     * onActivityResult can tell that result apart from others.
     */
    private static final int             ENABLE_RESULT = 596;
    private static final long serialVersionUID                    = -6151347522266133770L;
    /**
     * Message ids tag each question sent to the listener, so onAnswerFromListener can route the
     * answer back; they must stay distinct from each other.
     */
    private static final long MSG_ID_ENABLE_MOBILE_DATA_TEST      = 45645;
    private static final long MSG_ID_DISABLE_WIFI_MOBILE_DATA_TEST= 3456354;
    private static final long MSG_ID_MOBILE_DATA_NOT_ENABLED      = 5343604;
    private static final long MSG_ID_MOBILE_DATA_WAIT_FOR_CHANGE  = 43534;
    private static final long MSG_ID_MOBILE_DATA_FAIL             = 5343634;
    /**
     * Default target, replaced by initialize() with the "url" attribute or its default.
     */
    private String sTestUrl = "portal.example";
    /** The page loaded instead of the configured url when set (the tests set the local server's page) */
    public static String sUrl = null;
    /**
     * Excluded from serialization and not rebuilt by initializeTransientFields, so it can be null;
     * cancelTimer and onActivityResult check for that.
     */
    private transient CountDownTimer waitTimer;
    /**
     * Polling window for waitForChange: with the 2000 ms tick, 15000 ms gives about seven checks
     * of the mobile data state.
     */
    private long nTimeoutMsec = 15000;
    /**
     * True only while waitForChange is polling; cleared by whichever of onTick, onActivityResult
     * or cancelTimer runs first, so the page is opened at most once per wait.
     */
    private boolean bIsWaitingForMobileData;
    private final String TAG = "MobileDataEnabled";
    /**
     * Set by showDisableWiFiQ: true means mobile data was already on, so after Wi-Fi is off the
     * code just waits; false means it must still ask to enable mobile data.
     */
    private boolean bWaitForChange = false;
    private WebView webView;
    /**
     * Inflated custom layout holding the WebView, loading indicators and Continue button; null
     * until the user accepts the surfing dialog.
     */
    private DrawerLayout lin;

    @Override
    protected void initializeTransientFields() {
    }

    @Override
    protected void onNestedXMLElementEnded(String name) {
    }

    @Override
    protected void onNestedXMLElementStarted(String name,Attributes attributes) {
    }

    @Override
    protected void verify() throws ConfigurationException {
    }

    @Override
    public void initialize(Attributes attributes) {
        // When the XML element has no "url" attribute, the default from getAttribute is used, so
        // the field initializer above does not survive initialize().
        sTestUrl = String.valueOf(XMLUtils.getAttribute(attributes,"url",
                "TestMobileInternetSurfing"));
    }

    @Override
    public void run() {
        // Checked before the snapshot is taken, so a skip here leaves nothing to restore.
        if (NetworkUtils.isAirplaneModeOn()) {
            test.onSkipped();
            return;
        }
        boolean bMobileOn = NetworkUtils.isMobileDataEnabled(Diagnostics.get().ctx.getApplicationContext());
        boolean bWifiOn   = NetworkUtils.isWifiEnabled(Diagnostics.get().ctx);

//		Do we have everything enabled or disabled if needed? 
        DeviceStateSnapshot.takeSnapshot();
        // The two flags give four cases: mobile on and Wi-Fi off goes straight to the page; Wi-Fi
        // on is asked to be switched off first; mobile off is asked to be switched on.
        if (bMobileOn && !bWifiOn) {
//			OK just ask and do the test
        	openWebsite();
        } else if (bMobileOn && bWifiOn) {
			// Mobile data is already on, so once Wi-Fi is off only a wait is needed, not the
			// enable question.
			showDisableWiFiQ(true);
		} else if (!bMobileOn && !bWifiOn) {
			showEnableMobileQ();
		} else if (!bMobileOn && bWifiOn) {
//			disable wifi and continue
			showDisableWiFiQ(false);
		} else {
			completeTest(false);
		}
    }

	private void openWebsite() {
		// Posted to the main looper because this is reached from timer, handler and listener
		// callbacks, and the dialog and views must be built on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			public void run(){
				DialogUtils.showDialog2((AppCompatActivity) Diagnostics.get().getCurrentActivity(),
						null,
						Diagnostics.get().ctx.getString(R.string.TEST_MOBILE_INTERNET_SURFING_Q),
						Diagnostics.get().ctx.getString(R.string.OK),
						Diagnostics.get().ctx.getString(R.string.CANCEL),
						0,
						new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								super.onPositive(dialog);
								LayoutInflater layoutInflater = LayoutInflater.from(Diagnostics.get().ctx);
								// The DrawerLayout parent only supplies layout params;
								// attachToRoot is false because setUpGUIForCustomLayout adds the
								// view to the container.
								lin = (DrawerLayout)layoutInflater.inflate(R.layout.internet_surfing_test,
										new DrawerLayout(Diagnostics.get().ctx),
										false);

								setUpGUIForCustomLayout(lin);
								setAndLoadWebView();
								initializeButtons();

								// Any exception while loading ends the test as failed; failTest
								// also removes the layout added just above.
								try{
									setAndLoadWebView();
									// A set sUrl takes precedence over the configured URL.
									webView.loadUrl(sUrl != null ? sUrl : sTestUrl);
								}catch(Exception e){
									failTest(App.get().getString(R.string.TEST_MOBILE_INTERNET_FAILED));
								}
							}

							@Override
							public void onNegative(MaterialDialog dialog) {
								super.onNegative(dialog);
								// Declining here happens before any custom layout was added, so no
								// GUI reset is needed.
								test.onSkipped();
							}
						},
						null);

			}});

	}
    @Override
    public void onAnswerFromListener(long id, boolean answer) {
        if (id == MSG_ID_ENABLE_MOBILE_DATA_TEST) {
            // A false answer sends the user to the settings screen and starts polling; a true
            // answer ends the test as impossible.
            if (!answer) {
                jumpToSettingsToEnableMobile();
                waitForChange(R.string.MOBILE_DATA_ENABLING_MESSAGE);
            } else {
				test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.MOBILE_ENABLE_IMPOSSILBE_CHOSE_NOT_ENABLE));
            }
        } else if (id == MSG_ID_DISABLE_WIFI_MOBILE_DATA_TEST) {
			if (!answer) {
				// Wi-Fi is switched off by the app; bWaitForChange then decides whether mobile
				// data still has to be requested.
				NetworkUtils.setWifiEnabled(false,Diagnostics.get().getCurrentActivity());
                if (bWaitForChange) {
                    waitForChange(R.string.MOBILE_DATA_DISABLING_WIFI_MESSAGE);
                } else {
                    showEnableMobileQ();
                }
			} else {
				// Refusing to turn off Wi-Fi shows an info message; its acknowledgement comes back
				// under MSG_ID_MOBILE_DATA_NOT_ENABLED and reports the impossible result below.
				Diagnostics.get().getCurrentListener().onMessageToListener(
						test,
						MSG_ID_MOBILE_DATA_NOT_ENABLED,
						DiagMessageType.INFO,
                        Diagnostics.get().ctx.getString(R.string.MOBILE_DISABLE_WIFI_TITLE),
                        Diagnostics.get().ctx.getString(R.string.MOBILE_ENABLE_IMPOSSILBE_CHOSE_NOT_TO_TURN_OFF_WIFI),
                        Diagnostics.get().ctx.getString(R.string.OK),
						"",
						0
						);
			}
		} else if (id == MSG_ID_MOBILE_DATA_WAIT_FOR_CHANGE) {
            // This id belongs to the progress message, whose answer means skip; the timer is
            // stopped first so onFinish cannot later raise the failure alert.
            cancelTimer();
            skipTest();
        } else if (id == MSG_ID_MOBILE_DATA_FAIL) {
            // After the timeout alert is acknowledged, an actual mobile data connection, not only
            // the enabled setting, still lets the test proceed.
            if (NetworkUtils.isMobileDataConnected(Diagnostics.get().ctx.getApplicationContext())) {
                openWebsite();
            } else {
                completeTest(false);
            }
        } else if (id == MSG_ID_MOBILE_DATA_NOT_ENABLED) {
			test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.MOBILE_ENABLE_IMPOSSILBE_CHOSE_NOT_TO_TURN_OFF_WIFI));
		}
    }


    private void showEnableMobileQ() {
        Diagnostics.get().getCurrentListener().onMessageToListener(test,
                MSG_ID_ENABLE_MOBILE_DATA_TEST,
                DiagMessageType.YESORNO,
                Diagnostics.get().ctx.getString(R.string.MOBILE_ENABLE_DIALOG_TITLE),
                Diagnostics.get().ctx.getString(R.string.MOBILE_ENABLE_DIALOG_MESSAGE),
                Diagnostics.get().ctx.getString(R.string.SKIP),
                Diagnostics.get().ctx.getString(R.string.CONTINUE),
                0);
    }

    /**
     * API 20 (KITKAT_WATCH) and below open the generic wireless settings; newer versions target
     * the Settings app's data usage activity by explicit component. A failed launch is only
     * logged, and the caller still starts waiting.
     */
    private void jumpToSettingsToEnableMobile() {
        try {
            Intent mobileNetworkSettingsIntent = new Intent();
            mobileNetworkSettingsIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));

            Intent settingsIntent;
            if (Build.VERSION.SDK_INT<= Build.VERSION_CODES.KITKAT_WATCH) {
                settingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            } else {
                settingsIntent = mobileNetworkSettingsIntent;
            }
            Diagnostics.get().getCurrentActivity().startActivityForResult(settingsIntent,ENABLE_RESULT);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG,"can't jump to mobile Data settings");
        }

    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // ENABLE_RESULT is the request code used when opening the settings screen; results for
        // any other request are ignored.
        if (requestCode != ENABLE_RESULT) {
            return;
        }

        // Both conditions must hold: a result arriving after polling ended, or with data still
        // off, changes nothing.
        if (NetworkUtils.isMobileDataEnabled(Diagnostics.get().ctx) & bIsWaitingForMobileData) {
            onMobileDataEnabled();
            bIsWaitingForMobileData = false;
            if (waitTimer != null)
                waitTimer.cancel();
        }
    }

    private void showDisableWiFiQ(boolean bWaitForChange) {
        // Stored before the question is sent, because onAnswerFromListener reads it when the
        // answer arrives.
        this.bWaitForChange = bWaitForChange;
        Diagnostics.get().getCurrentListener().onMessageToListener(test,
                MSG_ID_DISABLE_WIFI_MOBILE_DATA_TEST,
                DiagMessageType.YESORNO,
                Diagnostics.get().ctx.getString(R.string.MOBILE_DISABLE_WIFI_TITLE),
                Diagnostics.get().ctx.getString(R.string.MOBILE_DISABLE_WIFI_MESSAGE),
                Diagnostics.get().ctx.getString(R.string.SKIP),
                Diagnostics.get().ctx.getString(R.string.CONTINUE),
                0);
    }

    private void waitForChange(int messageId) {
        this.bIsWaitingForMobileData = true;
        // Polls about every 2000 ms for 15000 ms; for example, if data turns on around the 4 s
        // tick, onMobileDataEnabled cancels the timer and onFinish never runs.
        this.waitTimer = new CountDownTimer(this.nTimeoutMsec,2000) {
            public void onFinish()
            {
                // The flag is false if polling was cancelled or data was already detected, so the
                // alert only appears on a real timeout.
                if (MobileInternetSurfingTestProcedure.this.bIsWaitingForMobileData) {
                    MobileInternetSurfingTestProcedure.this.showalertWhenMobileDataDisabled();
                }
            }

            public void onTick(long millisUntilFinished)
            {
				if ((NetworkUtils.isMobileDataEnabled(Diagnostics.get().ctx.getApplicationContext()))
						&& (MobileInternetSurfingTestProcedure.this.bIsWaitingForMobileData)) {
					MobileInternetSurfingTestProcedure.this.onMobileDataEnabled();
					MobileInternetSurfingTestProcedure.this.bIsWaitingForMobileData = false;
				}
			}
        };
        waitTimer.start();

        // Progress message shown during the wait; its Skip answer returns as
        // MSG_ID_MOBILE_DATA_WAIT_FOR_CHANGE.
        Diagnostics.get().getCurrentListener().onMessageToListener(test,
                MSG_ID_MOBILE_DATA_WAIT_FOR_CHANGE,
                DiagMessageType.PROGRESS,
                Diagnostics.get().ctx.getString(R.string.PLEASE_WAIT),
                Diagnostics.get().ctx.getString(messageId),
                Diagnostics.get().ctx.getString(R.string.SKIP),
                "",0);
    }

    /**
     * Timeout alert; its acknowledgement returns as MSG_ID_MOBILE_DATA_FAIL, which re-checks the
     * connection.
     */
    private void showalertWhenMobileDataDisabled() {
        Diagnostics.get().getCurrentListener().onMessageToListener(test,
                MSG_ID_MOBILE_DATA_FAIL,
                DiagMessageType.INFO,
                Diagnostics.get().ctx.getString(R.string.MOBILE_DATA_DISABLING_WIFI_HEADER),
                Diagnostics.get().ctx.getString(R.string.MOBILE_ENABLE_FAIL_MESSAGE),
                Diagnostics.get().ctx.getString(R.string.OK),
                "",
                0);
    }

    private void onMobileDataEnabled() {
        cancelTimer();
        // Stops polling, then opens the surfing dialog 4000 ms after mobile data was seen as
        // enabled.
        new Handler().postDelayed(() -> openWebsite(),4000);
    }

    /**
     * Can be called repeatedly and with no timer; clearing the flag also makes any already queued
     * tick or finish callback do nothing.
     */
    private void cancelTimer() {
        if (this.waitTimer != null) {
            this.waitTimer.cancel();
            this.waitTimer = null;
        }
        this.bIsWaitingForMobileData = false;
    }

    @Override
    public void abort() {
    }



    @Override
    protected boolean isConfigurationObligatory() {
        return true;
    }


    /**
     * Reports a plain pass or fail and puts Wi-Fi and mobile data back to the state captured in
     * run().
     */
    void completeTest(boolean testResult) {
        TestResult result = new TestResult();
        result.data = testResult;
        test.onCompleted(result);
        DeviceStateSnapshot.restoreToSnapshot(Diagnostics.get().ctx);
    }

    private void setUpGUIForCustomLayout(ViewGroup subLayout) {
        // Requires the Diagnostics context to be an Activity whose layout contains
        // diaghardwaretestscontainer.
        ViewGroup userSuppliedContainer = (ViewGroup)((Activity) Diagnostics.get().ctx).findViewById(R.id.diaghardwaretestscontainer);
        userSuppliedContainer.addView(subLayout);
        ((Activity) Diagnostics.get().ctx).findViewById(R.id.diaghardwaretestscontainer).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the container and removes all its children, which detaches lin.
     */
    private void resetGUIAfterCustomLayout() {
        ((Activity) Diagnostics.get().ctx).findViewById(R.id.diaghardwaretestscontainer).setVisibility(View.GONE);
        ((ViewGroup) ((Activity) Diagnostics.get().ctx).findViewById(R.id.diaghardwaretestscontainer)).removeAllViews();
    }

    private void setAndLoadWebView() {
        // Looks the WebView up in lin, so lin must already be inflated.
        this.webView = ((WebView)this.lin.findViewById(R.id.webview_help));
        this.webView.getSettings().setDatabaseEnabled(false);
        this.webView.setWebViewClient(new myWebViewClient());
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

    }

    /**
     * Removes the custom layout and reports a failed result carrying the given comment.
     */
    private void failTest(String comment) {
        resetGUIAfterCustomLayout();
        TestResult result = new TestResult();
        result.data = false;
        result.comment = comment;
        test.onCompleted(result);
    }

    /**
     * Shows the loading indicators while a page loads and turns a load error into a failed test.
     */
    private class myWebViewClient extends WebViewClient {
        public myWebViewClient() {
        }

        public void onPageFinished(WebView view,String url) {
            MobileInternetSurfingTestProcedure.this.lin.findViewById(R.id.progressbar_webview_loading).setVisibility(View.GONE);
            MobileInternetSurfingTestProcedure.this.lin.findViewById(R.id.txt_webview_loading).setVisibility(View.GONE);
        }

        public void onPageStarted(WebView view,String url,Bitmap favicon) {
            super.onPageStarted(view,url,favicon);
            MobileInternetSurfingTestProcedure.this.lin.findViewById(R.id.progressbar_webview_loading).setVisibility(View.VISIBLE);
            MobileInternetSurfingTestProcedure.this.lin.findViewById(R.id.txt_webview_loading).setVisibility(View.VISIBLE);
        }

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The failure comment is the error description, a line break, then the failing URL.
			failTest(description+"\n"+failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view,String url) {
			// Returning false keeps link navigation inside this WebView instead of handing it to
			// another app.
			return false;
		}
	}

	/**
	 * The Continue button is the only place that reports a passing result; it removes the layout,
	 * completes the test and restores the snapshot.
	 */
	private void initializeButtons() {
		Button buttonContinue = (Button)lin.findViewById(R.id.btn_continue_test);
		buttonContinue.setText(R.string.CONTINUE);
		GUIUtils.setSingleButtonLayoutParams(Diagnostics.get().getCurrentActivity(), buttonContinue);
		buttonContinue.setOnClickListener(view -> {
			resetGUIAfterCustomLayout();
			TestResult result = new TestResult();
			result.data = true;
			test.onCompleted(result);
			DeviceStateSnapshot.restoreToSnapshot(Diagnostics.get().ctx);
		});

	}

	/**
	 * Clears any custom layout before reporting the skip, so the container is empty for the next
	 * test.
	 */
	protected void skipTest() {
		resetGUIAfterCustomLayout();
		test.onSkipped();
	}

}
