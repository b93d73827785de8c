package de.meldalio.android.smartphonehilfe.tests.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.DialogAction;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.engine.TestResult;
import de.melvono.telekom.speedtest.server.SpeedTestServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The mobile-surfing test (202) of the speed-test group loads a page from the local server over
 * mobile data. Robolectric's WebView has no engine, so the test plays it: it fetches the page the
 * WebView was given and reports the load (or its failure) to the app's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileInternetSurfingTest {

    private SpeedTestServer server;
    private DiagnosticsFragmentActivity diagnostics;

    @Before
    public void setUp() throws Exception {
        server = new SpeedTestServer(0).start();
        MobileInternetSurfingTestProcedure.sUrl = server.getPageUrl("surfing");
        // Wi-Fi off, mobile data on and connected
        Application app = AppFlow.app();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
    }

    @After
    public void tearDown() {
        server.close();
        MobileInternetSurfingTestProcedure.sUrl = null;
        AppFlow.reset();
    }

    /**
     * Opens the speed-test tile of the diagnostics screen and starts 202 (order -1, which no screen
     * starts) in the screen's hardware test area; the user agrees to load the page.
     */
    private WebView startSurfing() {
        openSurfing();
        assertEquals(diagnostics.getString(R.string.TEST_MOBILE_INTERNET_SURFING_Q), AppFlow.dialogText());
        AppFlow.tapDialogButton(DialogAction.POSITIVE);
        WebView web = diagnostics.findViewById(R.id.webview_help);
        assertEquals(server.getPageUrl("surfing"), shadowOf(web).getLastLoadedUrl());
        return web;
    }

    private void openSurfing() {
        AppFlow.startHome().findViewById(R.id.lin_diag).performClick();
        diagnostics = Robolectric.buildActivity(DiagnosticsFragmentActivity.class, AppFlow.nextStarted()).setup().get();
        AppFlow.idle(0);
        diagnostics.findViewById(R.id.lin_diag_speedtest).performClick();
        AppFlow.idle(0);
        Diagnostics.get().initHardwareTestsGUI(R.id.diaghardwaretestscommongui, R.id.diaghardwaretestscontainer, R.id.content_frame,
                R.id.btn_continue, R.id.test_repeat, R.id.btn_skip, R.id.reltopicon, R.id.txt_test_counter, R.id.reltoptitle, R.id.reltoptitle);
        Diagnostics.get().runTest(202, Diagnostics.CALLER_ID_UI);
        AppFlow.idle(0);
    }

    private static de.melverel.diagnostics.engine.Test surfing() {
        return DiagnosticsModel.get().getTestByName("TestMobileInternetSurfing");
    }

    /** The engine's part: fetches the page and returns its HTML. */
    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void thePageLoadsOverMobileDataAndTheUserGoesOn() throws Exception {
        WebView web = startSurfing();
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, diagnostics.findViewById(R.id.progressbar_webview_loading).getVisibility());
        assertTrue(fetch(url).contains("/page/surfing"));
        client.onPageFinished(web, url);
        assertEquals(View.GONE, diagnostics.findViewById(R.id.progressbar_webview_loading).getVisibility());

        diagnostics.findViewById(R.id.btn_continue_test).performClick();
        AppFlow.idle(0);
        assertEquals(Boolean.TRUE, surfing().getResult().data);
        assertEquals(TestResult.Evaluation.OK, surfing().getResultEvaluation());
        // the page area is closed again
        assertEquals(View.GONE, diagnostics.findViewById(R.id.diaghardwaretestscontainer).getVisibility());
    }

    @Test
    public void wifiTheTestSwitchedOffIsOfferedBackAfterIt() {
        WifiManager wifi = (WifiManager) AppFlow.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        openSurfing();
        // the user switches Wi-Fi off in the Wi-Fi panel the test opens; mobile data is on, so
        // the page is offered
        assertEquals(diagnostics.getString(R.string.MOBILE_DISABLE_WIFI_MESSAGE), AppFlow.dialogText());
        AppFlow.tapDialogButton(DialogAction.POSITIVE);
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(diagnostics).getNextStartedActivityForResult().intent.getAction());
        wifi.setWifiEnabled(false);
        AppFlow.idle(6000);
        assertEquals(diagnostics.getString(R.string.TEST_MOBILE_INTERNET_SURFING_Q), AppFlow.dialogText());
        AppFlow.tapDialogButton(DialogAction.POSITIVE);

        diagnostics.findViewById(R.id.btn_continue_test).performClick();
        AppFlow.idle(0);

        assertEquals(TestResult.Evaluation.OK, surfing().getResultEvaluation());
        assertEquals(diagnostics.getString(R.string.REENABLE_WIFI_Q), AppFlow.dialogText());
    }

    @Test
    public void aPageThatCannotBeReachedIsAProblem() {
        WebView web = startSurfing();
        String url = shadowOf(web).getLastLoadedUrl();
        server.close();
        try {
            fetch(url);
            throw new AssertionError("the server is closed");
        } catch (IOException refused) {
            shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
        }
        AppFlow.idle(0);

        assertEquals(Boolean.FALSE, surfing().getResult().data);
        assertEquals("net::ERR_CONNECTION_REFUSED\n" + url, surfing().getResult().comment);
        assertEquals(TestResult.Evaluation.PROBLEM, surfing().getResultEvaluation());
    }
}
