/*
 * Shows a web page in a frameless, dimmed dialog a little smaller than the screen, and on the back
 * key either steps back through the page history or closes the dialog. onViewCreated picks the
 * action bar title from the URL, configures the WebView and installs a client that hands tel: and
 * mailto: links to other apps and counts navigations. onResume then installs the key listener that
 * reads those counts. mIsPageFinished, mRedirectedCount and count are shared between the WebView
 * callbacks and the key listener: count tracks link taps made on a finished page, and
 * mRedirectedCount tracks history entries recorded while a page was still loading.
 */
package de.meldalio.android.smartphonehilfe.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.gui.ProgressView;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.melverel.diagnostics.utils.gfx.GFXUtils;
import de.melverel.diagnostics.utils.io.Logger;

public class WebviewDialogFragment extends DialogFragment {

    private ProgressView pView;

    private WebView webviewHelp;
    private ImageView closeView;
    private int mRedirectedCount;
    private String PRIVACY_URL =
            "http://provider.example/impressum";


    /**
     * Only the dialog style is set here; the page comes from the args_url argument read in
     * onViewCreated, and without any arguments the default address is loaded.
     */
    public static WebviewDialogFragment newInstance(String url) {
        WebviewDialogFragment f = new WebviewDialogFragment();
        f.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TransparentDialog);

        return f;
    }


    @Override
    public void onStart() {
        super.onStart();

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        Dialog d = getDialog();
        d.setTitle(null);
        // Nothing is styled or sized when the dialog has no window.
        if(d.getWindow() == null)
            return;
        d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        d.getWindow().setDimAmount(.75f);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // The window is made 60 pixels narrower and shorter than the display, for example 1020 by
        // 1860 on a 1080 by 1920 screen, with a 0.75 dim behind it.
        d.getWindow().setLayout( GFXUtils.getDisplayWidthPixels(getActivity()) - 60, GFXUtils.getDisplayHeightPixels(getActivity()) - 60);

        getDialog().getWindow().getAttributes().verticalMargin = 100F;
    }

    ;


    /**
     * Starts true so the back key is not swallowed before any load begins; onPageStarted clears it
     * and onPageFinished sets it again.
     */
    private boolean mIsPageFinished = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // requestWindowFeature has to run before the dialog's content is set, and the dialog sets
        // its content only after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_webview_dialog, container, false);
        return view;
    }

    /**
     * Field initializers run in source order, so PRIVACY_URL is already assigned when this default
     * is copied.
     */
    String url = PRIVACY_URL;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        pView = (ProgressView) view.findViewById(R.id.progress_indeterminate_popup_bottom);
        closeView = (ImageView) view.findViewById(R.id.img_webview_close);
        closeView.setOnClickListener(v -> dismiss());

        Bundle arguments = this.getArguments();
        if (arguments != null) {
            url = arguments.getString("args_url");
        }

        // The first App URL contained in the address decides the title; any other address shows
        // the app name.
        if (url.contains(App.get().sBuybackWebUrl)) {
            ((WTGActivity) getActivity()).setUpActionBar(false, getString(R.string.HANDYANKAUF_TITLE));
        } else if (url.contains(App.get().sTelekomHelpsWebUrl)) {
            ((WTGActivity) getActivity()).setUpActionBar(false, getString(R.string.HOME_HANDY_HILFE_TITLE));
        } else if (url.contains(App.get().sHandyRepairWebUrl)) {
            ((WTGActivity) getActivity()).setUpActionBar(false, getString(R.string.HOME_REPAIR_TITLE));
        } else {
            ((WTGActivity) getActivity()).setUpActionBar(false, getString(R.string.app_name));
        }


        webviewHelp = (WebView) view.findViewById(R.id.webview_help);
        webviewHelp.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webviewHelp.getSettings().setJavaScriptEnabled(true);
        webviewHelp.getSettings().setDatabaseEnabled(true);
        webviewHelp.getSettings().setDomStorageEnabled(true);
        // The file-URL settings exist only from API 16, hence the guard; both are switched off,
        // which stops scripts in file-URL pages from reaching other files or origins.
        if (Build.VERSION.SDK_INT >= 16) {
            webviewHelp.getSettings().setAllowFileAccessFromFileURLs(false);
            webviewHelp.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // For the imprint and repair addresses count starts at -1, so after one link tap it is 0
        // and the next back press closes the dialog instead of going back.
        if (url.equals(App.get().sImprintWebUrl) || url.equals(App.get().sHandyRepairWebUrl)) {
            count = -1;
        }


        webviewHelp.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pView.setVisibility(View.VISIBLE);
                mIsPageFinished = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webviewHelp.setVisibility(View.VISIBLE);
                closeView.setVisibility(View.VISIBLE);
                pView.setVisibility(View.GONE);
                mIsPageFinished = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Phone links open the dialer with the number filled in; returning true keeps the
                // WebView from loading them.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    // MailTo splits the link into address, subject, cc and body; a cc is added
                    // only when present, and the page is reloaded after the mail app starts.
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
                } else {
                    // Only links followed on a finished page count as user navigation: count rises
                    // by one and mRedirectedCount drops by one, offsetting a history entry that
                    // the coming load may record while loading. Returning false lets the WebView
                    // load the page itself.
                    if (mIsPageFinished) {
                        mRedirectedCount--;
                        count++;
                    }
                    return false;
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // History entries added while a page is still loading are counted as redirects
                if (!mIsPageFinished) {
                    mRedirectedCount++;
                }
            }
        });

        webviewHelp.loadUrl(url);
        GUIUtils.setUpActionBarBackButtonClickListener(getActivity(), "");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // In DiagnosticsActivity the content frame is hidden and the action bar restored with the
        // app name once the dialog's view is gone.
        if (getActivity() instanceof DiagnosticsActivity) {
            getActivity().findViewById(R.id.content_frame).setVisibility(View.GONE);
            ((WTGActivity) getActivity()).setUpActionBar(true, getString(R.string.app_name));
        }
    }

    ;

    int count = 0;

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() == null) {
            return;
        }

        // Back presses are swallowed while a page is still loading.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (!mIsPageFinished) {
                    return true;
                }

                // With redirects pending and count at 0 or below, the dialog closes and false lets
                // the key pass on. Otherwise goBack runs once per pending redirect, lowering count
                // each time: with mRedirectedCount 2 and count 3 there are two goBack calls,
                // leaving count 1 and mRedirectedCount 0.
                if (mRedirectedCount > 0) {
                    Logger.dbg("@@@@@@@@@@ redirect count > 0: " + mRedirectedCount + " " + count);
                    if (count <= 0) {
                        dismiss();
                        return false;
                    }
                    do {
                        Logger.dbg("@@@@@@@@@@ redirect count > 0, go back");
                        webviewHelp.goBack();
                        count--;
                        mRedirectedCount--;
                    } while (mRedirectedCount > 0);
                    return true;
                } else {
                    Logger.dbg("@@@@@@@@@@ redirect count == 0, count: " + count);
                    // Without redirects the dialog closes once count is 0 or less. Otherwise the
                    // page goes back one step and count drops by one. The redirect counter is reset.
                    if (count <= 0) {
                        dismiss();
                    } else {
                        webviewHelp.goBack();
                        count--;
                    }
                    mRedirectedCount = 0;
                    return true;
                }
            } else {
                // Keys other than back are left to the dialog's default handling.
                return false;
            }
        });

    }
}
