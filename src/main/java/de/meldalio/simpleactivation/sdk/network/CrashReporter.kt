package de.meldalio.simpleactivation.sdk.network

import android.app.Activity
import timber.log.Timber

/**
 * Writes uncaught exceptions to the log (and so to the FileLogTree file) before the previous
 * handler, usually the platform's, ends the process.
 */
class CrashReporter {

    /** Installs the crash logging once per process; later calls only log the screen. */
    fun register(activity: Activity) {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current !is CrashLogger) {
            Thread.setDefaultUncaughtExceptionHandler(CrashLogger(current))
        }
        Timber.d("[CrashReporter] Registered for ${activity.javaClass.simpleName}")
    }

    private class CrashLogger(
        private val next: Thread.UncaughtExceptionHandler?
    ) : Thread.UncaughtExceptionHandler {

        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            Timber.e(throwable, "[CrashReporter] Uncaught exception in thread ${thread.name}")
            next?.uncaughtException(thread, throwable)
        }
    }
}
