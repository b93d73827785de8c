/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher), which no
 * registry here serves. It has only the members the project calls, with the library's meaning,
 * except that a scheduled job runs at once in this process instead of through Google Play services.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * What a JobService is told about the job it runs.
 */
public interface JobParameters {

    String getTag();

    Bundle getExtras();
}
