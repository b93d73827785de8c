/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher), which no
 * registry here serves. It has only the members the project calls, with the library's meaning,
 * except that a scheduled job runs at once in this process instead of through Google Play services.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * A job built with FirebaseJobDispatcher.newJobBuilder().
 */
public final class Job implements JobParameters {

    private final Class<? extends JobService> mService;
    private final String mTag;
    private final Bundle mExtras;

    private Job(Builder builder) {
        mService = builder.mService;
        mTag = builder.mTag;
        mExtras = builder.mExtras;
    }

    Class<? extends JobService> getService() {
        return mService;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }

    public static final class Builder {

        private Class<? extends JobService> mService;
        private String mTag;
        private Bundle mExtras;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
