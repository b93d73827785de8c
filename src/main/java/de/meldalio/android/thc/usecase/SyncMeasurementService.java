/*
 * Background job that uploads stored measurements to the backend and deletes those the backend
 * accepted or rejected with code 400. The static startUploadJob schedules it with the job
 * dispatcher. onStartJob then streams the stored entries, sends them one at a time with up to two
 * network retries, and reports the end with jobFinished. The steps of the stream share the list of
 * sent entries and the network failure flag, and onStopJob disposes the stream held in
 * mSyncDisposable.
 */
package de.meldalio.android.thc.usecase;

import android.content.Context;
import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import de.meldalio.android.thc.backendclient.BackendClientFactory;
import de.meldalio.android.thc.backendclient.BackendClientInterface;
import de.meldalio.android.thc.backendclient.core.model.UploadError;
import de.meldalio.android.thc.storage.repository.MeasurementEntry;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This Service is started and managed by Firebase Job Dispatcher.
 * It will send unsent measurements that are available in the database to the one backend.
 */
public class SyncMeasurementService extends JobService {

    public static final String DEBUG_BUNDLE_KEY = "debug_bundle_key";
    public static final String JOB_TAG_SYNC_SERVICE = "JOB_TAG_SYNC_SERVICE";
    private static final long RETRY_DELAY_SECONDS = 5;
    private static final int MAX_RETRIES = 2;

    private DatabaseController mDatabaseController;
    private BackendClientInterface mBackendClientInterface;
    private Disposable mSyncDisposable;

    @Override
    public boolean onStartJob(JobParameters job) {

        Bundle jobParams = job.getExtras();
        // Only jobs that carry extras and the sync tag are handled; returning false for any other
        // job tells the dispatcher there is no work left.
        if (jobParams != null && job.getTag().equals(JOB_TAG_SYNC_SERVICE)) {
            mDatabaseController = new DatabaseController(this);

            boolean debugMode = jobParams.getBoolean(DEBUG_BUNDLE_KEY, false);
            mBackendClientInterface = new BackendClientFactory().getOneBackendClient(this, debugMode);

            final List<MeasurementEntry> successList = new ArrayList<>();
            // An array, so the lambdas below can set it; true means a network error ended the run
            // and the job asks to be rescheduled.
            final boolean[] networkFailed = {false};
            mSyncDisposable = mDatabaseController
                    .findMeasurements()
                    .toObservable()
                    .flatMapIterable(result -> result)
                    .concatMap(entry -> sendMeasurementWithRetry(entry.getResultData())
                        .onErrorResumeNext(error -> {
                            // Same rule as the controller's upload: network errors stop the run,
                            // other errors skip the entry, and code 400 marks the entry for
                            // deletion.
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
                        // Swallowing the error completes the stream, so doOnComplete still deletes
                        // what was sent and finishes the job.
                        networkFailed[0] = true;
                        return Observable.empty();
                    })
                    .doOnComplete(() -> {
                        mDatabaseController.deleteMeasurementEntries(successList);
                        // The job is rescheduled only when a network error ended the run early.
                        jobFinished(job, networkFailed[0]);
                    })
                    // A stopped job deletes what was already sent, so the rescheduled run does not send it again.
                    .doOnDispose(() -> mDatabaseController.deleteMeasurementEntries(new ArrayList<>(successList)))
                    .subscribe();
            // True keeps the job running until jobFinished is called from doOnComplete.
            return true;
        }

        return false;
    }

    /**
     * Up to two retries, five seconds apart, and only for network errors; the third network
     * failure is rethrown, and any other error fails at once.
     */
    private Observable<Boolean> sendMeasurementWithRetry(String s) {
        return mBackendClientInterface.sendMeasurementData(s)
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

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (mSyncDisposable != null) {
            mSyncDisposable.dispose();
        }
        // A job stopped by the system is rescheduled so the remaining uploads run later.
        return true;
    }


    /**
     * Schedules one run of this service with the debug flag in its extras; onStartJob checks the
     * tag set here.
     */
    public static void startUploadJob(final Context context, final boolean debugMode){
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Bundle bundle = new Bundle();
        bundle.putBoolean(DEBUG_BUNDLE_KEY, debugMode);

        Job myJob = dispatcher.newJobBuilder()
                .setService(SyncMeasurementService.class)
                .setTag(JOB_TAG_SYNC_SERVICE)
                .setExtras(bundle)
                .build();

        // mustSchedule throws instead of returning a failure code when scheduling fails.
        dispatcher.mustSchedule(myJob);
    }
}
