/*
 * Appends timestamped, tag-labelled lines to a text file at the root of external storage. Most
 * methods write only when writeEnabled is true and their tag is listed in ACTIVE_TAGS, so callers
 * set both public statics before logging. The file name holds the day of the month and is fixed at
 * the first write. Every line opens the file in append mode and closes it again.
 */
package de.melverel.diagnostics.utils.io;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class FileLogger {

    private static final String TAG = " Debugger ";
    private static final String ERROR = " ERROR ";

    public static final String T_PING = "Ping";
    public static final String T_CPU = "CPU load";
    public static final String T_NET_CONS = "Net consumption";
    public static final String T_WIFI_SCAN = "Wifi scan";

    /**
     * Master switch; it is false by default, so nothing is written until a caller sets it.
     */
    public static boolean writeEnabled = false;

    /**
     * Holds only the day of the month, so day 5 of one month appends to the same file as day 5 of
     * another.
     */
    private static String sFileName = "Log_unified_" + Calendar.getInstance().get(Calendar.DATE) + ".txt";
    private static boolean bFirstLine = true;
    private static File logFile;

    /**
     * Tags are compared with equals, so matching is exact and case-sensitive. An empty list blocks
     * every tag-filtered method.
     */
    public static ArrayList<String> ACTIVE_TAGS = new ArrayList<>();

    private static String getCurrentTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS",
                java.util.Locale.US);
        return dateFormat.format(new Date(System.currentTimeMillis()));
    }

    public static String getLogFilePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + sFileName;
    }

    private static boolean canLogToSDCard(String tag) {
        return writeEnabled && isTagActive(tag);
    }

    private static boolean isTagActive(String tag) {
        for (String t : ACTIVE_TAGS)
            if (t.equals(tag)) return true;
        return false;
    }

    public static void dbg(String tag, String a0) {
        if(! canLogToSDCard(tag)) return;
        FileLogger.writeToFile(" " + tag, a0);
    }

    /**
     * The format string also serves as the tag, so it must itself be in ACTIVE_TAGS. Lines written
     * this way are labelled " Diag ".
     */
    public static void dbg(String a0, Number... args) {
        if(! canLogToSDCard(a0)) return;
        FileLogger.writeToFile(" Diag ", String.format(a0, args));
    }


    /**
     * Delegates with an empty tag, so the line is written only when "" is also in ACTIVE_TAGS.
     */
    public static void dbg(String a0) {
        if (writeEnabled) {
            FileLogger.dbg("", a0);
        }
    }

    public static void error(String tag, String a0) {
        if(! canLogToSDCard(tag)) return;
        FileLogger.writeToFile(" " + tag, ERROR + a0);
    }

    /**
     * Checks writeEnabled only, not ACTIVE_TAGS. The tag is the simple class name of aObject, so
     * aObject must not be null.
     */
    public static void error(Object aObject, String a0) {
        if (writeEnabled) {
            FileLogger.writeToFile(aObject.getClass().getSimpleName(), ERROR + a0);
        }
    }

    /**
     * With a non-null throwable, three lines are written: the error line, the message with
     * e.getMessage() appended, and e.getLocalizedMessage().
     */
    public static void error(String tag, String a0, Throwable e) {
        if(! canLogToSDCard(tag)) return;
        FileLogger.writeToFile(tag, ERROR + a0);

        // Write message and existing Throwable Exception Information
        if (e != null) {
            FileLogger.writeToFile(tag, a0 + " ErrorMessage: " + e.getMessage());
            FileLogger.writeToFile(tag, e.getLocalizedMessage());
        }
    }

    public static void warn(String tag, String a0) {
        if(! canLogToSDCard(tag)) return;
        FileLogger.writeToFile(" " + tag, " WARN " + a0);
    }

    public static void info(String tag, String a0) {
        if(! canLogToSDCard(tag)) return;
        FileLogger.writeToFile(" " + tag, " INFO " + a0);
    }

    private static void makeFileName() {
        sFileName = "Log_unified_" + Calendar.getInstance().get(Calendar.DATE) + ".txt";
    }

    private static void writeToFile(String tag, String a0) {
        try {
            // The name is recomputed only before the first write, so later writes keep the same
            // file even after the day changes.
            if (bFirstLine) {
                makeFileName();
                Log.d(TAG, "makeFileName");
            }
            try {
                // The File object is built on the first write, or whenever it is still null.
                // Clearing bFirstLine makes this happen once.
                if (bFirstLine || logFile == null) {
                    // Find the root of the external storage.
                    String path = getLogFilePath();
                    logFile = new File(path);
                    bFirstLine = false;
                    Log.w(TAG, "make file");
                }
                // A new writer for each line keeps nothing open between calls, and append mode
                // keeps earlier lines.
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                try {
                    buf.append(getCurrentTime()).append("\t").append(tag).append(": \t\t").append(a0);
                    buf.newLine();
                } finally {
                    buf.close();
                }
            } catch (Exception e) {
                // Write failures go back through error with TAG. They are written only if TAG is
                // in ACTIVE_TAGS.
                FileLogger.error(TAG, "can't write line to logfile", e);
            }
        } catch (Exception e) {
            FileLogger.error(TAG, "Some error in Logging occured");
        }
    }
}
