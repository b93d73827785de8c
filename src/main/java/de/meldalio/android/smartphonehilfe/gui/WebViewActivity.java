/*
 * Shows a web page in a WebView with JavaScript, zoom and DOM storage on. The page comes from an
 * intent extra and defaults to the data-privacy URL. In-page links load in the same view, except
 * mailto links, which are turned into an email send intent. When the page is the privacy page, or
 * its document-viewer wrapped form in the "romania" flavor, a switch shows the tracking choice and
 * passes it to App; otherwise the privacy panel is hidden.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import de.meldalio.android.smartphonehilfe.BuildConfig;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

public class WebViewActivity extends WTGActivity {

    /**
     * The target URL is appended as is, without encoding.
     */
    private static final String PDF_VIEWER_URL = "http://docs.google.com/gview?embedded=false&url=";

    WebView webviewHelp;
    /**
     * Page start and finish switch the loading spinner and text on and off.
     */
    private class myWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            findViewById(R.id.progressbar_webview_loading).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_webview_loading).setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            findViewById(R.id.progressbar_webview_loading).setVisibility(View.GONE);
            findViewById(R.id.txt_webview_loading).setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Recipient, subject, optional CC and body of the mailto link are copied into a send
            // intent.
            if (url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                if (mt.getCc() != null) i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                startActivity(i);
                view.reload();
                return true;
            } else {
                // Returning true after loading keeps navigation inside this WebView instead of
                // handing it to another app.
                view.loadUrl(url);
                return true;
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        setUpActionBar(false, getString(R.string.TEST_SECURITY_DATA_TITLE));

        webviewHelp = findViewById(R.id.webview_help);
        // Touches that arrive while another visible window covers the view are discarded.
        webviewHelp.setFilterTouchesWhenObscured(true);

        webviewHelp.getSettings().setDatabaseEnabled(false);
        // The app cache lives in the app's private files directory.
        webviewHelp.getSettings().setAppCachePath(getFilesDir().getAbsolutePath());
        webviewHelp.getSettings().setAppCacheEnabled(true);
        // file: URLs cannot be loaded.
        webviewHelp.getSettings().setAllowFileAccess(false);
        webviewHelp.getSettings().setDomStorageEnabled(true);

        webviewHelp.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                return false;
            }
        });


        WebSettings setti = webviewHelp.getSettings();
		webviewHelp.setWebViewClient(new myWebViewClient());
        setti.setJavaScriptEnabled (true);
        setti.setSupportZoom(true);
        setti.setDefaultTextEncodingName("utf-8");

        // The extra's key is itself a string resource, so sender and receiver must use the same
        // resource.
        String url = getIntent().getStringExtra(getString(R.string.INTENT_EXTRA_WHAT_WEBPAGE_TO_OPEN));
        if(url!=null) {

            // Only the privacy page is wrapped, and only in the "romania" flavor.
            if (url.equals(App.get().sDataPrivacyUrl)) {
                if (BuildConfig.FLAVOR.equals("romania")) {
                    url = PDF_VIEWER_URL + url;
                }
            }
            webviewHelp.loadUrl(url);
        } else {
            // A missing extra falls back to the privacy page, so url is never null in the check
            // below.
            url = App.get().sDataPrivacyUrl;
            webviewHelp.loadUrl(url);
        }

        // Matches both the plain and the viewer-wrapped privacy URL.
        if (url.equals(App.get().sDataPrivacyUrl) || url.equals(PDF_VIEWER_URL + App.get().sDataPrivacyUrl)) {

            final TextView txtTrackingOff = findViewById(R.id.txt_tracking_off);
            final TextView txtTrackingOn = findViewById(R.id.txt_tracking_on);
            final SwitchCompat tglTracking = findViewById(R.id.tglTracking);

            String trackingPreferences = PreferenceUtils.getPrefs(this, "TRACKING_PREFS");
            // An empty stored value means off; otherwise Boolean.valueOf is true only for "true",
            // ignoring case.
            boolean trackingEnabled = (!trackingPreferences.isEmpty()) && Boolean.valueOf(trackingPreferences);

            // Listener is set before setChecked; setChecked notifies it only when the state
            // changes, so labels and App tracking update at start only if the stored value differs
            // from the switch's layout state.
            tglTracking.setOnCheckedChangeListener((buttonView, isChecked) -> {
                txtTrackingOff.setVisibility(tglTracking.isChecked() ? View.INVISIBLE : View.VISIBLE);
                txtTrackingOn.setVisibility(tglTracking.isChecked() ? View.VISIBLE : View.INVISIBLE);
                App.get().setTracking(tglTracking.isChecked());
            });
            tglTracking.setChecked(trackingEnabled);

        } else {
            findViewById(R.id.relprivacy).setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
        }
    }

}
