/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher), which no
 * registry here serves. It has only the members the project calls, with the library's meaning,
 * except that a scheduled job runs at once in this process instead of through Google Play services.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of a job's service. onStartJob returns true while work goes on in the background, which then
 * ends with jobFinished.
 */
public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /**
     * Ends a job that onStartJob left running. The library would run a job that asks for it again
     * later; this stand-in does not reschedule.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    final void attachContext(Context context) {
        attachBaseContext(context);
    }
}
