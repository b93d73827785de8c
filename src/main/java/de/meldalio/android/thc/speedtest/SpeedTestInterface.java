/*
 * Contract for starting each kind of network measurement and cancelling them all. Each start
 * method takes the target host or server and a result callback typed for that test. All but the
 * web measurement also take an SdkController.MeasurementCallback, and the TCP and flash variants
 * take a transfer direction.
 */
package de.meldalio.android.thc.speedtest;

import android.webkit.WebView;

import de.meldalio.android.thc.usecase.SdkController;

public interface SpeedTestInterface
{

	THCSpeedTest startPingTest(String host, THCPingTestCallback pingTestCallback, SdkController.MeasurementCallback measurementCallback);

	THCSpeedTest startTCPTest(String testServer, THCTransferCallback speedTestCallback, THCTransferDirection direction, SdkController.MeasurementCallback measurementCallback);

	THCSpeedTest startUdpRoundTripTest(String testServer, THCRoundTripCallback speedTestCallback, SdkController.MeasurementCallback measurementCallback);

	THCSpeedTest startTCPFlashTest(String testServer, THCTransferCallback callback, THCTransferDirection direction, SdkController.MeasurementCallback measurementCallback);

	THCWebloadTest startWebMeasurement(String mTestServerBaseURL, String[] mDeviceSpecificParamsArray, THCWebloadCallback mCallback, WebView mWebView);

	void cancelAllTests();
}
