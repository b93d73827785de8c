/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher), which no
 * registry here serves. It has only the members the project calls, with the library's meaning,
 * except that a scheduled job runs at once in this process instead of through Google Play services.
 */
package com.firebase.jobdispatcher;

import android.os.Handler;
import android.os.Looper;

/**
 * Schedules jobs through a driver. Here a scheduled job's JobService is created in this process,
 * given the driver's context and started on the main thread, where the library starts it too.
 */
public final class FirebaseJobDispatcher {

    private final GooglePlayDriver mDriver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        mDriver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * @throws ScheduleFailedException when the job's service cannot be created
     */
    public void mustSchedule(Job job) {
        final JobService service;
        try {
            service = job.getService().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ScheduleFailedException("Could not create " + job.getService().getName(), e);
        }
        service.attachContext(mDriver.getContext());
        new Handler(Looper.getMainLooper()).post(() -> service.onStartJob(job));
    }

    public static final class ScheduleFailedException extends RuntimeException {
        ScheduleFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
