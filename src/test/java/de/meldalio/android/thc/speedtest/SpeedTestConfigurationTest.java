package de.meldalio.android.thc.speedtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.gson.Gson;

import de.meldalio.android.thc.backendclient.core.model.SpeedTestConfiguration;
import de.meldalio.android.thc.speedtest.model.ui.THCPingProgress;
import de.meldalio.android.thc.speedtest.model.ui.THCPingTestTHCResult;
import de.meldalio.android.thc.usecase.SDKError;
import de.melvono.telekom.speedtest.configuration.PingConfiguration;
import de.melvono.telekom.speedtest.configuration.TcpConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A configuration built with THCTestConfigurationBuilder, merged with the default one as
 * SdkController does, reaches the library's configurations with the values that were set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeedTestConfigurationTest {

    private static final String DEFAULT = new Gson().toJson(new SpeedTestConfiguration().getDefaultConfig());

    private static Object configuration(String userConfig, THCSpeedTestMode mode) {
        String merged = THCTestConfigurationBuilder.mergeConfigurations(userConfig, DEFAULT);
        return new SpeedTestConfigurationProvider(merged, mode, null).getConfiguration();
    }

    @Test
    public void setValuesReachTheLibraryAndUnsetOnesComeFromTheDefault() {
        String userConfig = new THCTestConfigurationBuilder()
                .setPingHost("127.0.0.1")
                .setDownloadMeasurementTimes(new Integer[]{250, 500})
                .setUploadMeasurementTimes(new Integer[]{100, 200, 300})
                .setDownloadMinimumThreadCount(1).setDownloadMaximumThreadCount(1)
                .setUploadMinimumThreadCount(3).setUploadMaximumThreadCount(5)
                .build();

        TcpConfiguration download = (TcpConfiguration) configuration(userConfig, THCSpeedTestMode.tcpDownload);
        TcpConfiguration upload = (TcpConfiguration) configuration(userConfig, THCSpeedTestMode.tcpUpload);
        PingConfiguration ping = (PingConfiguration) configuration(userConfig, THCSpeedTestMode.latency);

        assertArrayEquals(new int[]{250, 500}, download.getMeasurementTimes());
        assertArrayEquals(new int[]{100, 200, 300}, upload.getMeasurementTimes());
        assertEquals(1, download.getMaxThreads());
        assertEquals(3, upload.getMinThreads());
        assertEquals(5, upload.getMaxThreads());
        assertEquals("127.0.0.1", ping.getUrl());
        // not set: the defaults
        assertEquals("http://speedtest.example/download/1GB.bin", download.getUrl());
        assertEquals(10, ping.getNumberOfPings());
    }

    @Test
    public void aConfigurationThatIsNoJsonEndsInAnError() {
        List<SDKError> errors = new ArrayList<>();
        THCSpeedTest test = new SpeedTestFactory().getSpeedTestController().startPingTest("{\"val\":", new THCPingTestCallback() {
            @Override
            public void onFinish(THCSpeedTest speedTest, THCPingTestTHCResult result, SDKError error) {
            }

            @Override
            public void onProgress(THCSpeedTest speedTest, THCPingProgress progress) {
            }

            @Override
            public void onError(THCSpeedTest speedTest, SDKError error) {
                errors.add(error);
            }
        }, null);

        assertNull(test);
        assertEquals(SpeedTestWrapper.ERROR_COULD_NOT_PARSE_CONFIGURATION, errors.get(0).getErrorMessage());
    }
}
