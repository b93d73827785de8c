/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher), which no
 * registry here serves. It has only the members the project calls, with the library's meaning,
 * except that a scheduled job runs at once in this process instead of through Google Play services.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * The driver that the library backs with Google Play services. Here it only holds the context in
 * which the jobs run.
 */
public final class GooglePlayDriver {

    private final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context.getApplicationContext();
    }

    Context getContext() {
        return mContext;
    }
}
