/*
 * Shows a web page as a plain fragment inside the activity. onViewCreated reads the address from
 * the args_url argument, picks the action bar title by matching it against App's URLs and
 * configures the WebView. The attached client hides the page while it loads, hands tel: and
 * mailto: links to other apps and discards the page's console output. onDestroyView reverses the
 * action bar and content-frame changes when the view goes away.
 */
package de.meldalio.android.smartphonehilfe.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.gui.ProgressView;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;

import java.util.Objects;

public class WebviewFragment extends Fragment {


    private ProgressView pView;

    private WebView webviewHelp;
    private String PRIVACY_URL =
            "http://provider.example/impressum";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        return view;
    }

    /**
     * Field initializers run top to bottom, so the default address is already set when copied
     * here; it stays in use when the fragment has no arguments.
     */
    String url = PRIVACY_URL;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        pView = (ProgressView) view.findViewById(R.id.progress_indeterminate_popup_bottom);

        ((WTGActivity) Objects.requireNonNull(getActivity())).setUpToolbarAboutIcon(false, false);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            // The default passed to getString also covers arguments that exist but lack args_url.
            url = arguments.getString("args_url", PRIVACY_URL);
        }

        // Checked in this order; the first App URL the address contains sets the title, otherwise
        // the app name is shown.
        if (url.contains(App.get().sShopFinderUrl)) {
            ((WTGActivity) getActivity()).setUpActionBar(false, getString(R.string.TELEKOM_SHOP_FINDER));
        } else if (url.contains(App.get().sHandyHilfeWebUrl)) {
            ((WTGActivity) getActivity()).setUpActionBar(false, getString(R.string.HOME_HANDY_HILFE_TITLE));
        } else if (url.contains(App.get().sDataPrivacyUrl)) {
            ((WTGActivity) getActivity()).setUpActionBar(false, getString(R.string.TEST_SECURITY_DATA_TITLE));
        } else if (url.contains(App.get().sImprintWebUrl)) {
            ((WTGActivity) getActivity()).setUpActionBar(false, getString(R.string.IMPRESSUM_TITLE));
        } else {
            ((WTGActivity) getActivity()).setUpActionBar(false, getString(R.string.app_name));
        }


        // JavaScript, DOM storage, database and content access are turned on for the loaded pages;
        // file-URL access from scripts is switched off from API 16, where those settings first
        // exist.
        webviewHelp = (WebView) view.findViewById(R.id.webview_help);
        webviewHelp.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webviewHelp.getSettings().setJavaScriptEnabled(true);
        webviewHelp.getSettings().setDatabaseEnabled(true);
        webviewHelp.getSettings().setAllowContentAccess(true);

        webviewHelp.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 16) {
            webviewHelp.getSettings().setAllowFileAccessFromFileURLs(false);
            webviewHelp.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }


        webviewHelp.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // On each load start the WebView is hidden and the progress view shown, so the
                // page stays hidden until it has finished; onPageFinished reverses both.
                webviewHelp.setVisibility(View.GONE);
                pView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webviewHelp.setVisibility(View.VISIBLE);
                pView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // tel: links go to the dialer and mailto: links to a send intent, with a cc only
                // when present; true stops the WebView from loading them, while any other URL
                // returns false and loads in place.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    if (mt.getCc() != null) i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    startActivity(i);
                    view.reload();
                    return true;
                }


                return false;
            }
        });

        webviewHelp.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Swallow console output from the page
                return true;
            }
        });


        webviewHelp.loadUrl(url);
        GUIUtils.setUpActionBarBackButtonClickListener(getActivity(), "");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The content frame is hidden and the about icon restored only in DiagnosticsActivity when
        // it holds no security fragment; the action bar title returns to the app name in every
        // case.
        if (getActivity() instanceof DiagnosticsActivity && ((WTGActivity) getActivity()).testSecurityFragment == null) {
            getActivity().findViewById(R.id.content_frame).setVisibility(View.GONE);
            ((WTGActivity) getActivity()).setUpToolbarAboutIcon(true, false);
        }
        ((WTGActivity) Objects.requireNonNull(getActivity())).setUpActionBar(true, getString(R.string.app_name));
    }

    ;
}
