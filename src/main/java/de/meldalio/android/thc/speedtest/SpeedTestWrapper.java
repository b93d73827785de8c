/*
 * Runs network measurements (TCP and flash transfer, UDP round trip, ping latency and website
 * load) through one shared ScanManager and turns its listener events into the app's callback
 * objects. Each start method registers a new THCSpeedTest under a random ID in speedTests, builds
 * a per-test model and listener, parses the JSON configuration, then starts the manager. Listener
 * events are posted to the Android main thread and act only while the test's ID is still in
 * speedTests. The entry is removed on completion, on error or on a configuration failure, so later
 * events for that test are dropped. Finished transfer, round-trip and ping tests also produce a
 * SpeedTestRecord for the measurement callback.
 */
package de.meldalio.android.thc.speedtest;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.JsonSyntaxException;

import de.melvono.telekom.speedtest.BandwidthSample;
import de.melvono.telekom.speedtest.PingPacket;
import de.melvono.telekom.speedtest.ScanManager;
import de.melvono.telekom.speedtest.UdpTestResult;
import de.melvono.telekom.speedtest.configuration.PingConfiguration;
import de.melvono.telekom.speedtest.configuration.TcpConfiguration;
import de.melvono.telekom.speedtest.configuration.UdpConfiguration;
import de.melvono.telekom.speedtest.configuration.WebConfiguration;
import de.melvono.telekom.speedtest.configuration.WebSiteMeasurementItem;
import de.melvono.telekom.speedtest.configuration.listener.PingTestListener;
import de.melvono.telekom.speedtest.configuration.listener.TcpTestListener;
import de.melvono.telekom.speedtest.configuration.listener.UdpTestListener;
import de.melvono.telekom.speedtest.webmeasurement.WebListener;
import de.meldalio.android.thc.speedtest.model.PingTestWrapperModel;
import de.meldalio.android.thc.speedtest.model.TcpTestWrapperModel;
import de.meldalio.android.thc.speedtest.model.UdpTestWrapperModel;
import de.meldalio.android.thc.speedtest.model.WrapperModel;
import de.meldalio.android.thc.speedtest.model.backend.SpeedTestRecord;
import de.meldalio.android.thc.speedtest.model.ui.THCTransferProgress;
import de.meldalio.android.thc.usecase.SDKError;
import de.meldalio.android.thc.usecase.SdkController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class SpeedTestWrapper implements SpeedTestInterface {


    /**
     * Log tag; package-private so other classes in this package can log under the same name.
     */
    static final String TAG = "SpeedTestWrapper";
    /**
     * Single manager shared by every test; each start method sets its scan ID right before
     * starting it, so the ID in effect is the one set by the most recent start call.
     */
    private ScanManager manager;
    /**
     * Registry of running tests keyed by their ID; listeners check membership to decide whether an
     * event still belongs to a live test, and each path that ends a test removes its key.
     */
    HashMap<String, THCSpeedTest> speedTests = new HashMap<>();

    /**
     * Reported instead of the parser's own text whenever Gson throws JsonSyntaxException while the
     * configuration is read.
     */
    public static final String ERROR_COULD_NOT_PARSE_CONFIGURATION = "Could not parse Configuration";
    /**
     * Reported when none of the requested website names appears in the web configuration.
     */
    public static final String ERROR_NO_MATCHING_WEBSITES_FOUND = "No matching websites found";

    /**
     * Package-private, so instances are created only from within this package; one ScanManager is
     * created per wrapper.
     */
    SpeedTestWrapper(){
        manager  = new ScanManager();
    }

    @Override
    public THCSpeedTest startTCPTest(String configuration,
                                     THCTransferCallback transferCallback,
                                     THCTransferDirection direction,
                                     SdkController.MeasurementCallback measurementCallback) {
        // Any direction other than download, including null, selects tcpUpload; the same mode
        // later picks the upload record in getSpeedTestRecord.
        THCSpeedTestMode speedTestMode = (direction == THCTransferDirection.download) ? THCSpeedTestMode.tcpDownload : THCSpeedTestMode.tcpUpload;
        // Registers the test in speedTests before anything can fail, which is why each catch block
        // below has to remove it again.
        THCSpeedTest newSpeedTest = getNewSpeedTest(speedTestMode);
        String speedTestID = newSpeedTest.getSpeedTestID();
        manager.setScanId(speedTestID);
        TcpTestWrapperModel model = new TcpTestWrapperModel();
        TcpTestListener tcpTestListener = new TcpTestListener() {
            @Override
            public void onUiProgress(int postProgresValue) {
                // Progress is delivered on the main thread; once the test has been removed,
                // callers still receive an empty progress built from default builder values
                // instead of the model's figures.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (speedTests.containsKey(newSpeedTest.getSpeedTestID())) {
                        transferCallback.onProgress(newSpeedTest, model.getTransferProgress(postProgresValue));
                    } else {
                        transferCallback.onProgress(newSpeedTest, new THCTransferProgress.Builder().build());
                    }
                });
            }

            @Override
            public void onDataUpdate(BandwidthSample b, double lowerCapacity, ScanManager.ScanStoreBandwidthType t, Integer level) {
                // Not posted to the main thread, so the model is updated on whatever thread the
                // manager calls from; samples arriving after removal are discarded.
                if (speedTests.containsKey(newSpeedTest.getSpeedTestID())) {
                    model.updateData(b, lowerCapacity);
                }
            }

            @Override
            public void onComplete(List<BandwidthSample> bandwidthSample, double medianLowerCapacityKey, ScanManager.ScanStoreBandwidthType cbt, Integer threads, ScanManager.StatusCode statusCode) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (speedTests.containsKey(newSpeedTest.getSpeedTestID())) {
                        // The final sample list and median lower capacity are merged into the
                        // model before the result is read, so the result reflects the complete
                        // run.
                        model.updateData(bandwidthSample, medianLowerCapacityKey);
                        // An SDKError carrying the status code's name is passed even for a
                        // FINISHED run, so callers must inspect the status rather than treat a
                        // non-null error as failure.
                        transferCallback.onFinish(newSpeedTest, model.getTransferResult(newSpeedTest.getDuration(System.currentTimeMillis())), new SDKError(statusCode.name()));
                        // Only a FINISHED status yields a backend record; cancelled or otherwise
                        // ended runs still get onFinish but no measurement record.
                        if (statusCode == ScanManager.StatusCode.FINISHED) {
                            measurementCallback.onFinish(getSpeedTestRecord(newSpeedTest, model), model.getConfigName());
                        }
                        // Removal comes last so the membership checks above still pass; any event
                        // posted after this point is ignored.
                        speedTests.remove(speedTestID);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The guard ensures that at most one of onFinish or onError reaches the
                    // caller, because whichever runs first removes the entry.
                    if (speedTests.containsKey(newSpeedTest.getSpeedTestID())) {
                        transferCallback.onError(newSpeedTest, new SDKError(e.getMessage()));
                        speedTests.remove(speedTestID);
                    }
                });
            }
        };


        try {
            // Throws JsonSyntaxException or IllegalStateException on a bad configuration; the
            // listener is handed in here so the resulting configuration carries it to the manager.
            SpeedTestConfigurationProvider configurationProvider = new SpeedTestConfigurationProvider(configuration, newSpeedTest.getSpeedTestMode(), tcpTestListener);
            // The cast relies on the provider returning a TcpConfiguration for tcpDownload and
            // tcpUpload modes.
            TcpConfiguration tcpConfiguration = (TcpConfiguration) configurationProvider.getConfiguration();
            // The config name is stored on the model because it is sent with the measurement
            // record when the test completes.
            model.setConfigName(configurationProvider.getSpeedTestConfigName());

            if (direction == THCTransferDirection.download){
                manager.startDownload(null, tcpConfiguration);
            } else {
                manager.startUpload(null, tcpConfiguration);
            }

            return newSpeedTest;
        } catch (JsonSyntaxException|IllegalStateException e) {
            // The test never started, so its entry is dropped, and onError receives null as the
            // test since no handle is returned to the caller.
            speedTests.remove(speedTestID);
            transferCallback.onError(null, new SDKError((e instanceof JsonSyntaxException) ? ERROR_COULD_NOT_PARSE_CONFIGURATION :e.getMessage()));
        }
        // Reached only after a configuration failure; callers get null here and the error through
        // the callback.
        return null;
    }

    @Override
    public THCSpeedTest startTCPFlashTest(String configuration,
                                          THCTransferCallback transferCallback,
                                          THCTransferDirection direction,
                                          SdkController.MeasurementCallback measurementCallback) {
        // Same direction mapping as the TCP test, but to the flash modes, which getSpeedTestRecord
        // has no case for, so their records hold only start time and duration.
        THCSpeedTestMode speedTestMode = (direction == THCTransferDirection.download) ? THCSpeedTestMode.flashDownload : THCSpeedTestMode.flashUpload;
        THCSpeedTest thcSpeedTest = getNewSpeedTest(speedTestMode);
        String speedTestID = thcSpeedTest.getSpeedTestID();
        manager.setScanId(speedTestID);
        TcpTestWrapperModel model = new TcpTestWrapperModel();
        TcpTestListener tcpTestListener = new TcpTestListener() {
            @Override
            public void onUiProgress(int postProgresValue) {
                // Logs every raw progress value at verbose level before it is forwarded.
                Log.v(TAG, Integer.toString(postProgresValue));
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (speedTests.containsKey(thcSpeedTest.getSpeedTestID())) {
                        transferCallback.onProgress(thcSpeedTest, model.getTransferProgress(postProgresValue));
                    } else {
                        transferCallback.onProgress(thcSpeedTest, new THCTransferProgress.Builder().build());
                    }
                });
            }

            @Override
            public void onDataUpdate(BandwidthSample b, double lowerCapacity, ScanManager.ScanStoreBandwidthType t, Integer level) {
                if (speedTests.containsKey(thcSpeedTest.getSpeedTestID())) {
                    model.updateData(b, lowerCapacity);
                }
            }

            @Override
            public void onComplete(List<BandwidthSample> bandwidthSample, double lowerThroughputKey, ScanManager.ScanStoreBandwidthType cbt, Integer integer, ScanManager.StatusCode statusCode) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (speedTests.containsKey(thcSpeedTest.getSpeedTestID())) {
                        model.updateData(bandwidthSample, lowerThroughputKey);
                        transferCallback.onFinish(thcSpeedTest, model.getTransferResult(thcSpeedTest.getDuration(System.currentTimeMillis())), new SDKError(statusCode.name()));
                        if (statusCode == ScanManager.StatusCode.FINISHED) {
                            measurementCallback.onFinish(getSpeedTestRecord(thcSpeedTest, model), model.getConfigName());
                        }
                        speedTests.remove(speedTestID);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (speedTests.containsKey(thcSpeedTest.getSpeedTestID())) {
                        transferCallback.onError(thcSpeedTest, new SDKError(e.getMessage()));
                        speedTests.remove(speedTestID);
                    }
                });
            }
        };


        try {
            SpeedTestConfigurationProvider configurationProvider = new SpeedTestConfigurationProvider(configuration, thcSpeedTest.getSpeedTestMode(), tcpTestListener);
            TcpConfiguration tcpConfiguration = (TcpConfiguration) configurationProvider.getConfiguration();
            model.setConfigName(configurationProvider.getSpeedTestConfigName());

            if (direction == THCTransferDirection.download){
                // Flash variants of the manager's start calls; everything else matches
                // startTCPTest.
                manager.startFlashDownload(null, tcpConfiguration);
            } else {
                manager.startFlashUpload(null, tcpConfiguration);
            }

            return thcSpeedTest;
        } catch (JsonSyntaxException|IllegalStateException e) {
            speedTests.remove(speedTestID);
            transferCallback.onError(null, new SDKError((e instanceof JsonSyntaxException) ? ERROR_COULD_NOT_PARSE_CONFIGURATION :e.getMessage()));
        }
        return null;
    }

    @Override
    public THCSpeedTest startUdpRoundTripTest(String configuration,
                                              THCRoundTripCallback roundTripCallback,
                                              SdkController.MeasurementCallback measurementCallback) {
        // Runs in roundTrip mode; getSpeedTestRecord stores its result as the UDP download record.
        THCSpeedTest newSpeedTest = getNewSpeedTest(THCSpeedTestMode.roundTrip);
        String speedTestID = newSpeedTest.getSpeedTestID();
        manager.setScanId(speedTestID);
        UdpTestWrapperModel model = new UdpTestWrapperModel();


        UdpTestListener udpListener = new UdpTestListener() {

            // Progress from the round-trip run is ignored, so the callback gets no progress
            // updates, only the final result or an error.
            @Override
            public void onUiProgress(int postProgressValue) {

            }

            @Override
            public void onComplete(UdpTestResult udp, ScanManager.StatusCode statusCode) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (speedTests.containsKey(newSpeedTest.getSpeedTestID())) {
                        model.updateData(udp);
                        // Unlike the TCP tests there is no status check: onFinish always gets a
                        // null error and a measurement record is always produced.
                        roundTripCallback.onFinish(newSpeedTest, model.getRoundTripResult(), null);
                        measurementCallback.onFinish(getSpeedTestRecord(newSpeedTest, model), model.getConfigName());
                        speedTests.remove(speedTestID);
                    }
                });

            }

            @Override
            public void onError(Throwable e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (speedTests.containsKey(newSpeedTest.getSpeedTestID())) {
                        roundTripCallback.onError(newSpeedTest, new SDKError(e.getMessage()));
                        speedTests.remove(speedTestID);
                    }
                });

            }
        };

        try {
            SpeedTestConfigurationProvider configurationProvider = new SpeedTestConfigurationProvider(configuration, newSpeedTest.getSpeedTestMode(), udpListener);
            // The cast relies on the provider returning a UdpConfiguration for roundTrip mode.
            UdpConfiguration udpConfiguration = (UdpConfiguration) configurationProvider.getConfiguration();
            model.setConfigName(configurationProvider.getSpeedTestConfigName());

            manager.startUdpRoundTrip(null, udpConfiguration);
            return newSpeedTest;
        } catch (JsonSyntaxException|IllegalStateException e) {
            speedTests.remove(speedTestID);
            roundTripCallback.onError(null, new SDKError((e instanceof JsonSyntaxException) ? ERROR_COULD_NOT_PARSE_CONFIGURATION :e.getMessage()));
        }
        return null;
    }

    @Override
    public THCSpeedTest startPingTest(String configuration,
                                      THCPingTestCallback pingTestCallback,
                                      SdkController.MeasurementCallback measurementCallback) {
        THCSpeedTest newSpeedTest = getNewSpeedTest(THCSpeedTestMode.latency);
        // The ID is read directly from the test here rather than kept in a local, as it is in the
        // other start methods.
        manager.setScanId(newSpeedTest.getSpeedTestID());
        PingTestWrapperModel model = new PingTestWrapperModel();
        PingTestListener listener = new PingTestListener() {

            @Override
            public void onComplete(List<PingPacket> pingData, int progress, ScanManager.StatusCode statusCode) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (speedTests.containsKey(newSpeedTest.getSpeedTestID())) {
                        // Both the packet list and the final progress value are stored before the
                        // result and record are built from the model.
                        model.updateData(pingData, progress);
                        // The duration is measured at the moment the posted task runs, not when
                        // the manager reported completion.
                        pingTestCallback.onFinish(newSpeedTest, model.getPingTestResult(newSpeedTest.getDuration(System.currentTimeMillis())), null);
                        measurementCallback.onFinish(getSpeedTestRecord(newSpeedTest, model), model.getConfigName());
                        speedTests.remove(newSpeedTest.getSpeedTestID());
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (speedTests.containsKey(newSpeedTest.getSpeedTestID())) {
                        pingTestCallback.onError(newSpeedTest, new SDKError(e.getMessage()));
                        speedTests.remove(newSpeedTest.getSpeedTestID());
                    }
                });
            }

            @Override
            public void onProgress(PingPacket pingDataPacket, int currentProgress) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (speedTests.containsKey(newSpeedTest.getSpeedTestID())) {
                        // Each packet's ping value is added together with the current progress,
                        // and the callback receives the model's running progress snapshot.
                        model.updateProgressData(currentProgress, pingDataPacket.getPing());
                        pingTestCallback.onProgress(newSpeedTest, model.getPingProgress());
                    }
                });
            }

        };

        try {
            SpeedTestConfigurationProvider configurationProvider = new SpeedTestConfigurationProvider(configuration, newSpeedTest.getSpeedTestMode(), listener);
            // Here the config name is read before the configuration object, the reverse of the
            // other start methods; both calls sit inside the same try.
            model.setConfigName(configurationProvider.getSpeedTestConfigName());
            PingConfiguration pingConfiguration = (PingConfiguration) configurationProvider.getConfiguration();

            manager.startPing(pingConfiguration);
            return newSpeedTest;
        } catch (JsonSyntaxException|IllegalStateException e) {
            speedTests.remove(newSpeedTest.getSpeedTestID());
            pingTestCallback.onError(null, new SDKError((e instanceof JsonSyntaxException) ? ERROR_COULD_NOT_PARSE_CONFIGURATION :e.getMessage()));
        }
        return null;
    }

    @Override
    public THCWebloadTest startWebMeasurement(String configuration,
                                              String[] urls,
                                              THCWebloadCallback thcWebloadCallback,
                                              WebView webView) {
        WebConfiguration webConfiguration;

        try{
            // Parsed with a null listener, since website events go through the WebListener passed
            // to the manager instead; no THCSpeedTest is registered for web tests, so speedTests
            // is not used.
            SpeedTestConfigurationProvider spp = new SpeedTestConfigurationProvider(configuration, THCSpeedTestMode.websiteTest, null);
            webConfiguration = (WebConfiguration) spp.getConfiguration();
        } catch (JsonSyntaxException|IllegalStateException e ){
            thcWebloadCallback.onError(new SDKError((e instanceof JsonSyntaxException) ? ERROR_COULD_NOT_PARSE_CONFIGURATION :e.getMessage()));
            return null;
        }

        //remove duplicated pages
        String[] filteredUrls = filterDuplicatedWebsites(urls);
        // Input strings are matched against configured website names, not URLs; each match becomes
        // an item holding the configured URL. Example: inputs a, b, a, x become a, b, x, and if
        // the config names only a and b, two items result, in input order.
        ArrayList<THCWebloadItem> thcWebloadItems=getWebloadItemsWhichAreAlsoDefinedInConfig(filteredUrls, webConfiguration);

        // An empty input array or one with no configured names ends here with an error and a null
        // return, before the manager is started.
        if (thcWebloadItems.size() == 0) {
            thcWebloadCallback.onError(new SDKError(ERROR_NO_MATCHING_WEBSITES_FOUND));
            return null;
        }

        // The test records its start time now and keeps the items in the order produced above,
        // which getPositionOfUrlInArray indexes into.
        THCWebloadTest thcWebloadTest = new THCWebloadTest(manager, thcWebloadItems.toArray(new THCWebloadItem[thcWebloadItems.size()]), System.currentTimeMillis());


        WebListener webListener = new WebListener() {

            @Override
            public void onError(String message) {
                // Called directly rather than posted, so it reaches the callback on the manager's
                // calling thread.
                thcWebloadCallback.onError(new SDKError(message));
            }

            @Override
            public void onPageError(String url, String message) {
                int index = thcWebloadTest.getPositionOfUrlInArray(url);
                // A URL that is not part of this test gives -1 and the event is ignored.
                if (index != -1) {
                    THCWebloadItem thcWebloadItem = thcWebloadTest.getThcWebloadItems()[index];
                    // Page errors are reported as a finished item carrying the error, not through
                    // onError.
                    new Handler(Looper.getMainLooper()).post(() -> thcWebloadCallback.onItemFinished(thcWebloadTest, thcWebloadItem, new SDKError(message)));
                }
            }

            @Override
            public void onComplete(long timeStarted) {
                // Completion of the whole run is only logged; callers learn of progress solely
                // through the per-item callbacks.
                new Handler(Looper.getMainLooper()).post(() -> Log.d(TAG, "onComplete"));

            }

            @Override
            public void onStart(final String url, long timeStarted) {
                int index = thcWebloadTest.getPositionOfUrlInArray(url);
                if (index != -1) {
                    // The start time is written on the item before posting, so the main-thread
                    // callback sees it already set.
                    thcWebloadTest.getThcWebloadItems()[index].setStartTime(timeStarted);
                    THCWebloadItem thcWebloadItem = thcWebloadTest.getThcWebloadItems()[index];
                    new Handler(Looper.getMainLooper()).post(() -> thcWebloadCallback.onItemStart(thcWebloadTest, thcWebloadItem));
                }
            }

            @Override
            public void onProgress(final String url, int totalLoading) {
                int index = thcWebloadTest.getPositionOfUrlInArray(url);
                if (index != -1) {
                    THCWebloadItem thcWebloadItem = thcWebloadTest.getThcWebloadItems()[index];
                    new Handler(Looper.getMainLooper()).post(() -> thcWebloadCallback.onItemProgress(thcWebloadTest, thcWebloadItem, totalLoading));
                }
            }

            @Override
            public void onPageFinished(final String url, long time) {
                int index = thcWebloadTest.getPositionOfUrlInArray(url);
                if (index != -1) {
                    // The end time is stored before the item is handed to onItemFinished with a
                    // null error marking success.
                    thcWebloadTest.getThcWebloadItems()[index].setEndTime(time);
                    THCWebloadItem thcWebloadItem = thcWebloadTest.getThcWebloadItems()[index];
                    new Handler(Looper.getMainLooper()).post(() -> thcWebloadCallback.onItemFinished(thcWebloadTest, thcWebloadItem, null));
                }

            }
        };

        // The manager loads the test's URLs in the supplied WebView using the timeout from the web
        // configuration.
        manager.startWebMeasurement(webView, thcWebloadTest.getUrls(), webConfiguration.getTimeout(), webListener);

        return thcWebloadTest;
    }

    /**
     * For every input string the configured items are scanned in order and the first one whose
     * name equals it is taken; inputs with no matching name are dropped.
     */
    private ArrayList<THCWebloadItem> getWebloadItemsWhichAreAlsoDefinedInConfig(String[] uniqueUrls, WebConfiguration webConfiguration) {
        ArrayList<THCWebloadItem> list = new ArrayList<>();

        for (String url : uniqueUrls) {
            for (WebSiteMeasurementItem webSiteMeasurementItem: webConfiguration.getWebSiteMeasurementItems()){

                if (webSiteMeasurementItem.getName().equals(url)){
                    THCWebsite website = new THCWebsite(webSiteMeasurementItem.getUrl(), webSiteMeasurementItem.getName());
                    list.add(new THCWebloadItem.Builder(website).build());
                    // Stops at the first match, so duplicate names in the configuration yield only
                    // one item per input.
                    break;
                }
            }
        }
        return list;
    }

    /**
     * A LinkedHashSet drops repeats while keeping each string's first position, e.g. x, y, x, z
     * becomes x, y, z.
     */
    private String[] filterDuplicatedWebsites(String[] urls) {
        Set<String> inputSet = new LinkedHashSet<>();
        inputSet.addAll(Arrays.asList(urls));
        String[] uniqueUrls = inputSet.toArray(new String[0]);
        return uniqueUrls;
    }

    @Override
    public void cancelAllTests() {
        // Delegates to the manager only; speedTests is not changed here, so entries go away only
        // through the listeners' completion or error paths.
        manager.cancelAllMeasurements();
    }

    private THCSpeedTest getNewSpeedTest(THCSpeedTestMode mode) {
        // IDs are the decimal text of a random number from 0 to 999, drawn again until they differ
        // from every registered test.
        String newId = generateNewId();
        while (speedTests.containsKey(newId)) {
            newId = generateNewId();
        }
        THCSpeedTest newSpeedTest = new THCSpeedTest.Builder()
                .setId(newId)
                .setScanManager(manager)
                .setSpeedTestMode(mode)
                .setStartTime(System.currentTimeMillis())
                .build();
        // Registering before returning lets listeners created afterwards find the test by its ID.
        speedTests.put(newId, newSpeedTest);
        return newSpeedTest;
    }

    private String generateNewId() {
        // A new Random is created on every call.
        return Integer.toString(new Random().nextInt(1000));
    }

    /**
     * Builds the backend record from the test's start time and elapsed duration plus one
     * mode-specific record; the model must be of the type matching the mode, or the cast throws
     * ClassCastException.
     */
    final SpeedTestRecord getSpeedTestRecord(THCSpeedTest thcSpeedTest, WrapperModel model){
        SpeedTestRecord.Builder builder = new SpeedTestRecord.Builder()
                .setTimeStarted(thcSpeedTest.getTimeStarted())
                .setDuration(thcSpeedTest.getDuration(System.currentTimeMillis()));
        // Modes without a case, such as the flash modes, leave the record with only its start time
        // and duration.
        switch (thcSpeedTest.getSpeedTestMode()){
            case tcpUpload:
                TcpTestWrapperModel tcpModel = (TcpTestWrapperModel) model;
                builder.setTcpUploadRecord(tcpModel.getTcpRecord(thcSpeedTest.getDuration(System.currentTimeMillis())));
                break;
            case tcpDownload:
                TcpTestWrapperModel tcpModelDl = (TcpTestWrapperModel) model;
                builder.setTcpDownloadRecord(tcpModelDl.getTcpRecord(thcSpeedTest.getDuration(System.currentTimeMillis())));
                break;
            case roundTrip:
                UdpTestWrapperModel udpModel = (UdpTestWrapperModel) model;
                builder.setUdpDownloadRecord(udpModel.getUdpRecord(thcSpeedTest.getDuration(System.currentTimeMillis())));
                break;
            case latency:
                PingTestWrapperModel pingModel = (PingTestWrapperModel) model;
                builder.setLatencyRecord(pingModel.getLatencyRecord(thcSpeedTest.getDuration(System.currentTimeMillis())));
                break;
        }
        return builder.build();
    }
}
