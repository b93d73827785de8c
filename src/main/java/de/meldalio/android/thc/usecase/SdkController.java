/*
 * Front end of the SDK: it starts single speed tests, web load tests and chained combined tests
 * through the speed test controller, and stores each finished record as a measurement in the local
 * database. Every test reads the stored configuration when it starts and, when a caller supplies
 * its own, merges the two. Before a finished record is written, the data collection component adds
 * device data to it. startUploadJob later uploads the stored measurements one by one and deletes
 * the ones the backend took. A combined run keeps its record builder, counter callback and stop
 * flag in fields, so a second startCombinedTest call resets the state of the first.
 */
package de.meldalio.android.thc.usecase;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import de.meldalio.android.thc.backendclient.BackendClientFactory;
import de.meldalio.android.thc.backendclient.BackendClientInterface;
import de.meldalio.android.thc.backendclient.core.model.UploadError;
import de.meldalio.android.thc.backendclient.core.storage.CoreDataRepository;
import de.meldalio.android.thc.datacollection.DataCollectionCallback;
import de.meldalio.android.thc.datacollection.DataCollectionFactory;
import de.meldalio.android.thc.datacollection.DataCollectionInterface;
import de.meldalio.android.thc.datacollection.MissingPermissionError;
import de.meldalio.android.thc.speedtest.SpeedTestFactory;
import de.meldalio.android.thc.speedtest.SpeedTestInterface;
import de.meldalio.android.thc.speedtest.THCCombinedTest;
import de.meldalio.android.thc.speedtest.THCCombinedTestCallback;
import de.meldalio.android.thc.speedtest.THCConfigCallback;
import de.meldalio.android.thc.speedtest.THCPingTestCallback;
import de.meldalio.android.thc.speedtest.THCRoundTripCallback;
import de.meldalio.android.thc.speedtest.THCSpeedTest;
import de.meldalio.android.thc.speedtest.THCTestConfigurationBuilder;
import de.meldalio.android.thc.speedtest.THCTestErrorCallback;
import de.meldalio.android.thc.speedtest.THCTransferCallback;
import de.meldalio.android.thc.speedtest.THCTransferDirection;
import de.meldalio.android.thc.speedtest.THCWebloadCallback;
import de.meldalio.android.thc.speedtest.THCWebloadTest;
import de.meldalio.android.thc.speedtest.model.backend.KeyValueRecord;
import de.meldalio.android.thc.speedtest.model.backend.Measurement;
import de.meldalio.android.thc.speedtest.model.backend.SpeedTestRecord;
import de.meldalio.android.thc.storage.repository.MeasurementEntry;
import de.meldalio.android.thc.util.UUIDHandler;

import io.reactivex.Observable;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class SdkController {
    private static final String TAG = SdkController.class.getSimpleName();


    /**
     * Collects one sub-record from each finished test of a combined run; it is replaced at each
     * startCombinedTest and built once the last test reports.
     */
    private SpeedTestRecord.Builder speedTestRecordBuilder = new SpeedTestRecord.Builder();

    /**
     * Internal completion hook handed to the speed test controller; it receives the finished
     * record and the final config JSON the test ran with.
     */
    public interface MeasurementCallback {
        void onFinish(SpeedTestRecord speedTestRecord, String configuration);
    }

    /**
     * Counter-driven callback of the current combined run; it passes itself to each next test, so
     * every step reads it again.
     */
    private MeasurementCallback measurementCallback;
    private THCCombinedTestCallback mMultiTestTestCallback; // callback to propagate speed test results from multi test to client of SDK
    private BackendClientInterface oneBackendClientInterface;
    private DataCollectionInterface dataCollectionInterface;
    private SpeedTestInterface speedTestInterface;
    private DatabaseController databaseController;
    private Context mContext;
    /**
     * Static, so the installation id is shared by all instances and overwritten by each
     * constructor; it goes into every stored measurement.
     */
    private static String uniqueID;
    private boolean mDebugMode;
    /**
     * Uploads that fail with a network error are retried at most MAX_RETRIES times,
     * RETRY_DELAY_SECONDS apart, so an entry gets up to three attempts.
     */
    private static final long RETRY_DELAY_SECONDS = 5;
    private static final int MAX_RETRIES = 2;

    /**
     * Cleared by stopCombinedTest and set again by startCombinedTest; while it is false, the
     * remaining entries of a combined run are skipped instead of started.
     */
    private boolean shouldStartNextTest = true;

    /**
     * Constructor
     *
     * @param context application context
     * @param debugMode debug mode is off if false. Used for developer features.
     * @param errorHandler callback that returns an error for the calling client
     */
    public SdkController(Context context, boolean debugMode, THCErrorHandler errorHandler) {
        mContext = context;
        mDebugMode = debugMode;
        dataCollectionInterface= new DataCollectionFactory().getDataCollection();

        // get UUID of device and save it internally
        uniqueID = new UUIDHandler().getUUID(context);

        // The lambda is the backend client's error hook: each error goes to the caller wrapped in
        // an SDKError, and for the Play Services and TLS setup errors listed, the database
        // controller is swapped for a stub.
        oneBackendClientInterface = new BackendClientFactory().getOneBackendClient(context, uniqueID, debugMode, exception -> {
            errorHandler.handleError(new SDKError(exception.getMessage()));
            if (exception instanceof GooglePlayServicesRepairableException
                    || exception instanceof GooglePlayServicesNotAvailableException
                    || exception instanceof KeyManagementException
                    || exception instanceof NoSuchAlgorithmException) {
                // backend unreachable, fall back to a stub database controller
                Log.d(TAG, "No connection to Backend possible");
                databaseController = new DatabaseControllerStub(context);
            }
        });
        speedTestInterface = new SpeedTestFactory().getSpeedTestController();
        databaseController = new DatabaseController(context);
    }

    /**
     * The config last downloaded from the backend, or the default one, as JSON. Every test uses
     * it, either on its own or as the base that a caller config is merged into. It is read when a
     * test starts, as the backend may answer after this controller was built.
     */
    private String configuration() {
        return new CoreDataRepository(mContext).getSpeedTestConfig();
    }

    /**
     * init runs first because startUploadJob sends the stored measurements through this backend
     * client.
     */
    public void initBackendClient(String authToken, String authType) {
        oneBackendClientInterface.init(authToken, authType);
        startUploadJob();
    }

    public void initBackendClient(String authToken) {
        oneBackendClientInterface.init(authToken);
        startUploadJob();
    }

    /**
     * Web load tests take only the stored configuration and pass no completion hook here, so this
     * controller writes nothing to the database for them.
     */
    public THCWebloadTest startWebMeasurement(final String[] testObjects, final THCWebloadCallback callback, final WebView webView) {
        return speedTestInterface.startWebMeasurement(configuration(), testObjects, callback, webView);
    }

    /**
     * A null configuration runs the stored one as it is; otherwise the caller's JSON is merged
     * with the stored one. On completion the record and the config actually used are stored, and a
     * missing permission is reported to the given callback.
     */
    public THCSpeedTest startTransferSpeedTest(final String configuration, final THCTransferCallback callback, final THCTransferDirection direction) {
        return speedTestInterface.startTCPTest(
                configuration == null ? configuration() : THCTestConfigurationBuilder.mergeConfigurations(configuration, configuration()),
                callback,
                direction,
                (speedTestRecord, finalConfig) -> insertSpeedTestRecordIntoDB(speedTestRecord, finalConfig, callback)
        );
    }

    /**
     * Same flow as startTransferSpeedTest, but through the flash variant of the TCP test.
     */
    public THCSpeedTest startFlashTest(final String configuration, final THCTransferCallback callback, final THCTransferDirection direction) {
        return speedTestInterface.startTCPFlashTest(
                configuration == null ? configuration(): THCTestConfigurationBuilder.mergeConfigurations(configuration, configuration()),
                callback,
                direction,
                (speedTestRecord, finalConfig) -> insertSpeedTestRecordIntoDB(speedTestRecord, finalConfig, callback)
        );
    }

    /**
     * UDP round trip test; configuration and storage work as in startTransferSpeedTest.
     */
    public THCSpeedTest startUpdRoundTripSpeedTest(final String configuration, final THCRoundTripCallback callback) {
        return speedTestInterface.startUdpRoundTripTest(
                configuration == null ? configuration() : THCTestConfigurationBuilder.mergeConfigurations(configuration, configuration()),
                callback,
                (speedTestRecord, finalConfig) -> insertSpeedTestRecordIntoDB(speedTestRecord, finalConfig, callback)
        );
    }

    /**
     * Ping test; configuration and storage work as in startTransferSpeedTest.
     */
    public THCSpeedTest startPingTest(final String configuration, final THCPingTestCallback callback) {
        return speedTestInterface.startPingTest(
                configuration == null ? configuration() : THCTestConfigurationBuilder.mergeConfigurations(configuration, configuration()),
                callback,
                (speedTestRecord, finalConfig) -> insertSpeedTestRecordIntoDB(speedTestRecord, finalConfig, callback)
        );
    }

    /**
     * Executes tests one by one. Executes the next test when the current test is done.
     * @param thcCombinedTest Test list, can be filled with various test types and test configurations
     * @param callback achive the result of the speed test chain
     */
    public void startCombinedTest(THCCombinedTest thcCombinedTest, THCCombinedTestCallback callback) {

        // Resetting both fields keeps a stop or the partial records of an earlier run from
        // carrying into this one.
        shouldStartNextTest = true;
        speedTestRecordBuilder = new SpeedTestRecord.Builder();

        mMultiTestTestCallback = callback;
        // Counts finished entries; its value is also the list index of the next test to start.
        AtomicInteger atomicInteger = new AtomicInteger();
        int entriesInList = thcCombinedTest.getSpeedTestDefinitionList().size();

        // Without this check the first start would call get(0) on an empty list and throw.
        if(entriesInList == 0){
            callback.onError(null, new SDKError("No SpeedTests added to THCCombinedTest"));
            return;
        }

        // Runs after each test. It merges the record and advances the counter, then either starts
        // the next entry or, after the last one, stores the merged record with the last test's
        // final config and tells the client the run is over. Example with three entries: the first
        // two finishes raise the counter to 1 and 2 and start entries 1 and 2; the third makes it
        // 3, equal to the size, so the merged record is stored.
        measurementCallback = (speedTestRecord, finalConfig) -> {
            getSingleRecordFromSpeedTestRecord(speedTestRecord); // add single tests to summaryRecord
            atomicInteger.incrementAndGet();
            if(atomicInteger.get() < entriesInList ){
                startSingleSpeedTestForElementOfList(thcCombinedTest,measurementCallback, atomicInteger.get());
            } else if(atomicInteger.get() == entriesInList){
                // store in DB
                SpeedTestRecord mergedSpeedTestRecord = speedTestRecordBuilder.build();
                insertSpeedTestRecordIntoDB(mergedSpeedTestRecord, finalConfig, callback);
                mMultiTestTestCallback.onFinish();
            }
        };
        // Starts entry 0; every later entry is started from inside measurementCallback.
        startSingleSpeedTestForElementOfList(thcCombinedTest,measurementCallback, atomicInteger.get());
    }

    /**
     * Builds a measurement from the record, the config JSON under the key config and the
     * installation id, then lets the data collection component add device data. Only the success
     * path writes to the database; a missing permission goes to the callback and nothing is
     * stored.
     */
    private void insertSpeedTestRecordIntoDB(SpeedTestRecord speedTestRecord, String finalConfig, THCTestErrorCallback callback) {

        Measurement.Builder measurement = new Measurement.Builder();

        KeyValueRecord keyValueRecord = new KeyValueRecord.Builder()
                .setName("config")
                .setValue(finalConfig)
                .build();

        measurement.setSpeedTestRecord(speedTestRecord)
               .addKeyValueRecord(keyValueRecord)
               .setAppInstallationId(uniqueID);


        DataCollectionCallback dataCollectionCallBack = new DataCollectionCallback() {
            @Override
            public void onSuccess(Measurement.Builder measurement) {
                databaseController.insertMeasurement(measurement.build());
            }
            @Override
            public void onError(MissingPermissionError missingPermissionError) {
                callback.onError(null, missingPermissionError);
            }
        };

        dataCollectionInterface.getAdditionalData(mContext, measurement, dataCollectionCallBack);
    }

    /**
     * Will stop current running test in the test list.
     */
    public void stopCombinedTest(){
        // Clearing the flag before cancelling makes each later step of the chain skip its test
        // instead of starting it; skipped entries still advance the counter, so the merged record
        // is stored with the tests that finished.
        shouldStartNextTest = false;
        speedTestInterface.cancelAllTests();
    }

    /**
     * Copies exactly one sub-record into the shared builder. A duration of -1 counts as not
     * filled, and the checks run in the order latency, TCP download, TCP upload, UDP download, UDP
     * upload, so only the first filled one is kept. A null record from a skipped test adds
     * nothing, and a later test of the same kind overwrites the earlier one in the builder.
     */
    private void getSingleRecordFromSpeedTestRecord(SpeedTestRecord speedTestRecord) {
        if(speedTestRecord != null){
            if(speedTestRecord.getLatencyRecord().getDuration() != -1){
                    speedTestRecordBuilder.setLatencyRecord(speedTestRecord.getLatencyRecord());
            } else if (speedTestRecord.getTcpDownloadRecord().getDuration() != -1){
                    speedTestRecordBuilder.setTcpDownloadRecord(speedTestRecord.getTcpDownloadRecord());
            } else if (speedTestRecord.getTcpUploadRecord().getDuration() != -1){
                    speedTestRecordBuilder.setTcpUploadRecord(speedTestRecord.getTcpUploadRecord());
            } else if (speedTestRecord.getUdpDownloadRecord().getDuration() != -1){
                    speedTestRecordBuilder.setUdpDownloadRecord(speedTestRecord.getUdpDownloadRecord());
            } else if (speedTestRecord.getUdpUploadRecord().getDuration() != -1){
                    speedTestRecordBuilder.setUdpUploadRecord(speedTestRecord.getUdpUploadRecord());
            }
        }
    }

    private void startSingleSpeedTestForElementOfList(THCCombinedTest thcCombinedTest, MeasurementCallback measurementCallback, int atomicCounter) {

        // atomicCounter must be below the list size; measurementCallback calls this only while the
        // counter is smaller.
        THCCombinedTest.TestDescriptor testDescriptor = thcCombinedTest.getSpeedTestDefinitionList().get(atomicCounter);

        THCSpeedTest singleSpeedTest = null;

        if(shouldStartNextTest){
            singleSpeedTest = startSingleSpeedTest(thcCombinedTest, measurementCallback, testDescriptor);
            // Called even when the descriptor matched no known type, in which case it receives
            // null.
            mMultiTestTestCallback.onTestStarted(singleSpeedTest);
        }

        // A stopped run or an unknown descriptor type leaves no running test, so finishing with a
        // null record here keeps the chain moving. Example after a stop with three entries and one
        // done: entry 1 reports null (counter 2), entry 2 reports null (counter 3), and the run
        // ends with config "".
        if (singleSpeedTest == null) {
            measurementCallback.onFinish(null, "");
        }

    }

    private THCSpeedTest startSingleSpeedTest(THCCombinedTest thcCombinedTest, MeasurementCallback measurementCallback, THCCombinedTest.TestDescriptor testDescriptor) {
        // The combined test's own config applies to every entry and is merged with the stored one
        // again for each test.
        String config = (thcCombinedTest.getTestConfiguration() == null)
                ? configuration()
                : THCTestConfigurationBuilder.mergeConfigurations(thcCombinedTest.getTestConfiguration(), configuration());
        THCSpeedTest singleSpeedTest = null;
        // Descriptors of any other type start nothing, and the method returns null.
        if (testDescriptor instanceof THCCombinedTest.TestPingDescriptor) {
            THCCombinedTest.TestPingDescriptor testDescriptor1 = (THCCombinedTest.TestPingDescriptor) testDescriptor;
            singleSpeedTest = speedTestInterface.startPingTest(
                    config,
                    testDescriptor1.getPingTestCallback(),
                    measurementCallback
            );
        } else if (testDescriptor instanceof THCCombinedTest.TestTcpDescriptor) {
            THCCombinedTest.TestTcpDescriptor testDescriptor1 = (THCCombinedTest.TestTcpDescriptor) testDescriptor;
            singleSpeedTest = speedTestInterface.startTCPTest(
                    config,
                    testDescriptor1.getTransferCallback(),
                    testDescriptor1.getDirection(),
                    measurementCallback
            );
        } else if (testDescriptor instanceof THCCombinedTest.TestFlashDescriptor) {
            THCCombinedTest.TestFlashDescriptor testDescriptor1 = (THCCombinedTest.TestFlashDescriptor) testDescriptor;
            singleSpeedTest = speedTestInterface.startTCPFlashTest(
                    config,
                    testDescriptor1.getTransferCallback(),
                    testDescriptor1.getDirection(),
                    measurementCallback
            );
        }
        return singleSpeedTest;
    }

    public void getConfigurationFromServer(String token, THCConfigCallback thcConfigCallback) {
        oneBackendClientInterface.getConfigurationFromServer(token, thcConfigCallback);
    }

    /**
     * Streams all stored measurements and uploads them strictly one after another through
     * concatMap. Entries the backend accepts, and those rejected with code 400, are collected for
     * deletion; other upload errors skip the entry and keep it stored. A network error that
     * outlasts the retries ends the whole run, but the outer handler turns it into completion, so
     * the entries sent up to then are still deleted.
     */
    public void startUploadJob() {
        final List<MeasurementEntry> successList = new ArrayList<>();
        databaseController
                .findMeasurements()
                .toObservable()
                .flatMapIterable(result -> result)
                .concatMap(entry -> sendMeasurementWithRetry(oneBackendClientInterface, entry.getResultData())
                        .onErrorResumeNext(error -> {
                            // Network errors pass through to stop the chain; any other error is
                            // swallowed here so the next entry is still tried.
                            if (error instanceof IOException || error instanceof TimeoutException) {
                                return Observable.error(error);
                            }
                            if (error instanceof UploadError && ((UploadError) error).getErrorCode() == 400) {
                                successList.add(entry);
                            }
                            return Observable.empty();
                        })
                        .doOnNext(success -> {
                            if (success) { // record was successfully sent to backend
                                successList.add(entry); // remember entry for deletion later
                            }
                        })
                )
                .onErrorResumeNext(error -> {
                    return Observable.empty();
                })
                .doOnComplete(() -> {
                    // Runs once, after the last entry or after a network error, and deletes all
                    // collected entries in one call.
                    databaseController.deleteMeasurementEntries(successList);
                })
                .subscribe();
    }

    /**
     * retryWhen resubscribes each time the returned stream emits. Non-network errors fail at once;
     * network errors are paired with 1, 2 and 3 from the range. Pairs 1 and 2 wait
     * RETRY_DELAY_SECONDS and retry, and 3 exceeds MAX_RETRIES and rethrows, so there are three
     * attempts in all with about ten seconds of waiting.
     */
    private Observable<Boolean> sendMeasurementWithRetry(BackendClientInterface backendClientInterface, String s) {
        return backendClientInterface.sendMeasurementData(s)
                .retryWhen(errors -> {
                    return errors.flatMap(error -> {
                        if (error instanceof IOException || error instanceof TimeoutException) {
                            return Observable.just(error);
                        }
                        return Observable.error(error);
                    })
                    .zipWith(Observable.range(1, MAX_RETRIES + 1), AbstractMap.SimpleEntry::new)
                    .flatMap(retry -> {
                        Throwable error = retry.getKey();
                        if (retry.getValue() > MAX_RETRIES) {
                            return Observable.error(error);
                        }
                        return Observable.timer(RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
                    });
                });
    }
}
