package de.meldalio.simpleactivation.sdk.business.backup

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class BackupFileNames {
    companion object {
        /* Returns the ZIP backup file name. */
        fun zipFileName(): String {
            return String.format("SA_Backup_%s.zip", timestamp())
        }

        /* Returns the timestamp in format yyyyMMdd_HHmmss */
        fun timestamp(): String {
            // The timestamp runs from year to second, so names sort by time, e.g.
            // SA_Backup_<yyyyMMdd_HHmmss>.zip.
            val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            return dateFormat.format(Date())
        }
    }
}
