package de.meldalio.simpleactivation.sdk.network

import android.util.Log
import timber.log.Timber
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Timber tree that appends every log line, with time, level and tag, to logFile.
 */
class FileLogTree(private val logFile: File) : Timber.DebugTree() {

    companion object {
        /** Name of the log file in the app's external files directory. */
        const val logFileName = "simple_activation_log.txt"

        private val levels = mapOf(
            Log.VERBOSE to "V", Log.DEBUG to "D", Log.INFO to "I",
            Log.WARN to "W", Log.ERROR to "E", Log.ASSERT to "A"
        )
    }

    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Synchronized
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        try {
            PrintWriter(FileWriter(logFile, true)).use { writer ->
                // The message already holds the stack trace when a throwable was logged.
                writer.println("${timeFormat.format(Date())} ${levels[priority] ?: priority}/${tag ?: "-"}: $message")
            }
        } catch (e: Exception) {
            Log.w("FileLogTree", "Cannot write to ${logFile.path}", e)
        }
    }
}
