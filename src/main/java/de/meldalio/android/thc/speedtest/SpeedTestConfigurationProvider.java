/*
 * Turns a JSON speed test configuration into the speed test library's configuration object for one
 * test mode. The constructor parses the JSON with Gson into SpeedTestConfiguration and stores the
 * mode and listener. getConfiguration later reads the parsed values, picks a builder by mode and
 * casts the listener to the interface that builder expects. The mode and listener are fixed per
 * instance, so each mode needs its own provider.
 */
package de.meldalio.android.thc.speedtest;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.melvono.telekom.speedtest.configuration.AbstractConfiguration;
import de.melvono.telekom.speedtest.configuration.PingConfiguration;
import de.melvono.telekom.speedtest.configuration.TcpConfiguration;
import de.melvono.telekom.speedtest.configuration.UdpConfiguration;
import de.melvono.telekom.speedtest.configuration.WebConfiguration;
import de.melvono.telekom.speedtest.configuration.listener.Listener;
import de.melvono.telekom.speedtest.configuration.listener.PingTestListener;
import de.melvono.telekom.speedtest.configuration.listener.TcpTestListener;
import de.melvono.telekom.speedtest.configuration.listener.UdpTestListener;
import de.meldalio.android.thc.backendclient.core.model.SpeedTestConfiguration;

public class SpeedTestConfigurationProvider
{
	private SpeedTestConfiguration mSpeedTestConfiguration;
	private THCSpeedTestMode			 mSpeedTestMode;
	/**
	 * Stored as the general Listener type and cast per mode later. It must implement
	 * PingTestListener, UdpTestListener or TcpTestListener to match the mode, or getConfiguration
	 * throws ClassCastException.
	 */
	private Listener							 mListener;

	/**
	 * Malformed JSON throws JsonSyntaxException out of this constructor, so no provider is created
	 * for a bad string.
	 */
	public SpeedTestConfigurationProvider(final String	json,
	                                      final THCSpeedTestMode speedTestMode,
	                                      final Listener listener)
	throws JsonSyntaxException
	{
		final Gson gson = new Gson();
		mSpeedTestConfiguration = gson.fromJson(json, SpeedTestConfiguration.class);
		mSpeedTestMode = speedTestMode;
		mListener = listener;
	}

	public AbstractConfiguration getConfiguration()
			{
				// Stays null for udpUpload and udpDownload, which have no builder here, so callers
				// get null for those modes.
				AbstractConfiguration configuration = null;

				// The mode must be non-null, since switching on a null enum throws
				// NullPointerException.
				switch (mSpeedTestMode)
				{
					case latency:
						// Besides the server values, the ping test ignores a fixed 3 pings; the
						// required success count comes from the configuration.
						configuration = new PingConfiguration.Builder(mSpeedTestConfiguration.getValues().getPingHost()
						).numberOfPings(mSpeedTestConfiguration.getValues().getPingCount()
						).numberOfPingsToIgnore(3
						).numberOfPingsRequired(mSpeedTestConfiguration.getValues().getPingMinimalSuccessCount()
						).timeout(mSpeedTestConfiguration.getValues().getPingTimeOut()
						).listener((PingTestListener) mListener
						).build();
						break;

					case roundTrip:
						configuration = new UdpConfiguration.Builder(mSpeedTestConfiguration.getValues().getUdpHost()
						).packetSize(mSpeedTestConfiguration.getValues().getUdpPacketSize()
						).numberOfPackets(mSpeedTestConfiguration.getValues().getUdpPacketCount()
						).port(mSpeedTestConfiguration.getValues().getUdpPort()
						).connectionTimeout(mSpeedTestConfiguration.getValues().getUdpTimeOut()
						).listener((UdpTestListener) mListener
						).build();
						break;

					case tcpUpload:
					case flashUpload:
						// The plain and flash upload modes get the same configuration here, flash
						// limits included. Both use a fixed pre-test timeout of 2000 and an upload
						// buffer size of 64 * 1024 = 65536.
						configuration = new TcpConfiguration.Builder(mSpeedTestConfiguration.getValues().getUploadHost()
						).minThreads(mSpeedTestConfiguration.getValues().getUploadMinimumThreadCount()
						).maxThreads(mSpeedTestConfiguration.getValues().getUploadMaximumThreadCount()
						).preTestTimeout(2000L
						).connectionTimeout(mSpeedTestConfiguration.getValues().getUploadConnectionTimeout()
						).measurementTimes(mSpeedTestConfiguration.getValues().getUploadMeasurementTimes()
						).uiUpdateInterval(mSpeedTestConfiguration.getValues().getUploadUiUpdateInterval()
						).uploadBufferSize(64 * 1024
						).flashTestDurationLimit(mSpeedTestConfiguration.getValues().getFlashTestDurationLimit()
						).flashTestByteLimit(mSpeedTestConfiguration.getValues().getFlashTestByteLimit()
						).listener((TcpTestListener) mListener
						).build();
						break;

					case tcpDownload:
					case flashDownload:
						// Download mirrors the upload branch with the download values, but sets a
						// download buffer size of 4096 instead.
						configuration = new TcpConfiguration.Builder(mSpeedTestConfiguration.getValues().getDownloadHost()
						).minThreads(mSpeedTestConfiguration.getValues().getDownloadMinimumThreadCount()
						).maxThreads(mSpeedTestConfiguration.getValues().getDownloadMaximumThreadCount()
						).preTestTimeout(2000L
						).connectionTimeout(mSpeedTestConfiguration.getValues().getDownloadConnectionTimeout()
						).measurementTimes(mSpeedTestConfiguration.getValues().getDownloadMeasurementTimes()
						).uiUpdateInterval(mSpeedTestConfiguration.getValues().getDownloadUiUpdateInterval()
						).downloadBufferSize(4096
						).flashTestDurationLimit(mSpeedTestConfiguration.getValues().getFlashTestDurationLimit()
						).flashTestByteLimit(mSpeedTestConfiguration.getValues().getFlashTestByteLimit()
						).listener((TcpTestListener) mListener
						).build();
						break;
					case udpUpload:
						break;

					case udpDownload:
						break;

					case websiteTest:
						// The website test takes only the site list from the configuration and
						// uses a fixed timeout of 20000 and UI interval of 200. The stored
						// listener is not passed to this builder.
						configuration = new WebConfiguration.Builder()
								.setTimeout(20000)
								.setUiUpdateInterval(200)
								.setWebSites(mSpeedTestConfiguration.getValues().webSiteMeasurementItem())
								.build();
						break;
					}
				return configuration;
			}

	public String getSpeedTestConfigName() {
		return mSpeedTestConfiguration.getName();
	}
}
