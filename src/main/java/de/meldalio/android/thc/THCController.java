package de.meldalio.android.thc;

import android.content.Context;
import android.webkit.WebView;

import de.meldalio.android.thc.speedtest.THCCombinedTest;
import de.meldalio.android.thc.speedtest.THCCombinedTestCallback;
import de.meldalio.android.thc.speedtest.THCConfigCallback;
import de.meldalio.android.thc.speedtest.THCPingTestCallback;
import de.meldalio.android.thc.speedtest.THCRoundTripCallback;
import de.meldalio.android.thc.speedtest.THCSpeedTest;
import de.meldalio.android.thc.speedtest.THCTestConfigurationBuilder;
import de.meldalio.android.thc.speedtest.THCTransferCallback;
import de.meldalio.android.thc.speedtest.THCTransferDirection;
import de.meldalio.android.thc.speedtest.THCWebloadCallback;
import de.meldalio.android.thc.speedtest.THCWebloadTest;
import de.meldalio.android.thc.usecase.SdkController;
import de.meldalio.android.thc.usecase.THCErrorHandler;

/**
 * The THCController to start using the sdk.
 */
public class THCController {

    /**
     * Every public call is delegated to this controller, and both public constructors create it
     * before doing anything else.
     */
    private SdkController mSdkController;

    /**
     * Construct a THCController that will contact the THC backend to authenticate by client data (clientId and clientSecret).
     *
     * @param context The context of the application.
     * @param clientId The clientId.
     * @param clientSecret The clientSecret.
     */
    public THCController(Context context, String clientId, String clientSecret, THCErrorHandler errorHandler, boolean isDebugMode) {
        // Chains to the private constructor first so that mSdkController exists before the backend
        // client is initialised with client data.
        this(context, isDebugMode, errorHandler);
        mSdkController.initBackendClient(clientId, clientSecret);
    }

    /**
     * Construct a THCController that will contact the THC backend to authenticate by security token.
     *
     * @param context The context of the application.
     * @param token Security token for authentication.
     */
    public THCController(Context context, String token, THCErrorHandler errorHandler, boolean isDebugMode) {
        // Same order as the client-data constructor: create the controller, then initialise the
        // backend client with the token.
        this(context, isDebugMode, errorHandler);
        mSdkController.initBackendClient(token);
    }

    /**
     * Shared by both public constructors. It never initialises the backend client itself, so an
     * instance is only reachable with one of the two credential types set.
     */
    private THCController(Context context, boolean isDebug, THCErrorHandler errorHandler) {
        mSdkController = new SdkController(context, isDebug, errorHandler);
    }

    /**
     * Measuring  the web browsing experience.
     *
     * @param testUrls The test urls.
     * @param callback Callback that will be called during the measurement and at the end.
     * @param context The context of the application.
     * @return THCWebloadTest The THCWebloadTest.
     */
    public THCWebloadTest startWebloadTest(String[] testUrls, THCWebloadCallback callback, Context context) {
        // A new WebView is built from the given context on every call. Android WebViews are
        // created on the main thread, so call this overload there.
        return startWebloadTest(testUrls, callback, new WebView(context));
    }

    /**
     * Measuring  the web browsing experience.
     *
     * @param testUrls The test urls.
     * @param callback Callback that will be called during the measurement and at the end.
     * @param webView WebView that is used for the web page loading.
     * @return THCWebloadTest The THCWebloadTest.
     */
    public THCWebloadTest startWebloadTest(String[] testUrls, THCWebloadCallback callback, WebView webView) {
        // No check is made here on testUrls or webView, so null or empty input reaches the SDK
        // controller unchanged.
        return mSdkController.startWebMeasurement(testUrls, callback, webView);
    }

    /**
     * Measuring TCP download or upload speed.
     *
     * @param connectionConfig The configuration for the speed test. Use the THCTestConfigurationBuilder to build one.
     * @param callback Callback that will be called during the measurement and at the end.
     * @param direction The direction of the speed test (download or upload).
     * @return THCSpeedTest The THCSpeedTest.
     */
    public THCSpeedTest startTCPTest(String connectionConfig, THCTransferCallback callback, THCTransferDirection direction) {
        // connectionConfig is a string as produced by THCTestConfigurationBuilder.build(), and it
        // is passed through unchanged.
        return mSdkController.startTransferSpeedTest(connectionConfig, callback, direction);
    }

    /**
     * Measuring TCP download or upload speed.
     * @param flashTestConfiguration The configuration for the speed test. Use the THCTestConfigurationBuilder to configure it.
     * @param callback Callback that will be called during the measurement and at the end.
     * @param direction The direction of the speed test (download or upload).
     * @return THCSpeedTest The THCSpeedTest.
     */
    public THCSpeedTest startFlashTest(String flashTestConfiguration, THCTransferCallback callback, THCTransferDirection direction) {
        // Same delegate as the overload below, but this one expects a configuration string that is
        // already built.
        return mSdkController.startFlashTest(flashTestConfiguration, callback, direction);
    }

    /**
     * Measuring TCP download or upload speed.
     * @param seconds  the flash test duration limit.
     * @param kiloBytes the flash test data limit.
     * @param callback Callback that will be called during the measurement and at the end.
     * @param direction The direction of the speed test (download or upload).
     * @return THCSpeedTest The THCSpeedTest.
     */
    public THCSpeedTest startFlashTest(int seconds, long kiloBytes, THCTransferCallback callback, THCTransferDirection direction) {
        // kiloBytes is handed unchanged to setFlashTestByteLimit and seconds to
        // setFlashTestDurationLimit, so any unit handling is the builder's.
        String configuration = new THCTestConfigurationBuilder()
                .setFlashTestDurationLimit(seconds)
                .setFlashTestByteLimit(kiloBytes)
                .build();

        return mSdkController.startFlashTest(configuration, callback, direction);
    }

    /**
     * Measuring UDP roundtrip speed.
     *
     * @param connectionConfig The configuration for the speed test. Use the THCTestConfigurationBuilder to build one.
     * @param callback Callback that will be called when the measurement is finished.
     * @return THCSpeedTest The THCSpeedTest.
     */
    public THCSpeedTest startRoundTripTest(String connectionConfig, THCRoundTripCallback callback) {
        // Delegates to the SDK controller's round-trip method, whose name is spelled
        // startUpdRoundTripSpeedTest.
        return mSdkController.startUpdRoundTripSpeedTest(connectionConfig, callback);
    }

    /**
     * Measuring the latency with ping.
     *
     * @param connectionConfig The configuration for the test. Use the THCTestConfigurationBuilder to build one.
     * @param callback Callback that will be called when the measurement is finished.
     * @return THCSpeedTest The THCSpeedTest.
     */
    public THCSpeedTest startPingTest(String connectionConfig, THCPingTestCallback callback) {
        return mSdkController.startPingTest(connectionConfig, callback);
    }

    /**
     * Starts a test that can combine Ping-, Roundtrip-, and TCP/HTTP based tests with the help of Webstart or TestExecutionTimePoints.
     *
     * @param test The THCCombinedTest.
     * @param combinedTestCallback THCCombinedTestCallback that will be called during the measurement and at the end.
     */
    public void startCombinedTest(THCCombinedTest test, THCCombinedTestCallback combinedTestCallback) {
        // Nothing is returned, so a running combined test can only be stopped through
        // stopCombinedTest or cancelTests.
        mSdkController.startCombinedTest(test, combinedTestCallback);
    }

    /**
     * Gets a remote config of the measurement configuration from your server.
     *
     * @param configUrl The URL to the configuration.
     * @param configCallback THCConfigCallback that will be given the config as JSON string parameter.
     */
    public void getConfigurationFromServer(String configUrl, THCConfigCallback configCallback) {
        // The result is delivered only through configCallback, never as a return value.
        mSdkController.getConfigurationFromServer(configUrl, configCallback);
    }

    /**
     * Can be called to stop and interrupt a running test after a startCombinedTest measurement.
     */
    public void stopCombinedTest() {
        mSdkController.stopCombinedTest();
    }

    /**
     * Stops and interrupts a running test.
     */
    public void cancelTests() {
        // Calls the same stop method as stopCombinedTest, so both stop exactly what that method
        // stops.
        mSdkController.stopCombinedTest();
    }

    /**
     * Schedule a job to send cached data to the THC backend.
     */
    public void sendCachedData() {
        // Only schedules the upload job, so the data is sent later rather than during this call.
        mSdkController.startUploadJob();
    }
}
