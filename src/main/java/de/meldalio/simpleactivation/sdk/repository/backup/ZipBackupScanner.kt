/*
 * Finds backup archives on external storage and lists them as BackupInfo entries, newest first.
 * queryZipCursor asks the MediaStore Files table for non-media rows whose path ends in .zip,
 * sorted by modification date in descending order. listBackupInfos keeps only readable files whose
 * name starts with SA_Backup_. For each one it records the URI, name, absolute path and size.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.model.BackupInfo
import java.io.File
import timber.log.Timber

class ZipBackupScanner(private val context: Context) : BackupInfoProvider {

    private fun queryZipCursor(context: Context): Cursor {
        val fileProjection = arrayOf(
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE
        )
        val siteMediaUri = MediaStore.Files.getContentUri("external")
        // MEDIA_TYPE 0 selects rows not classified as image, audio, video or playlist, and the
        // LIKE pattern is bound through selectionArgs, so "%.zip" matches a path such as
        // /x/SA_Backup_1.zip.
        val mediaSelection =  "${MediaStore.Files.FileColumns.MEDIA_TYPE}=0 AND ${MediaStore.Files.FileColumns.DATA} LIKE ?"
        val selectionArgs = arrayOf("%.zip")
        // DATE_MODIFIED DESC makes the most recently modified archive the first list entry.
        val sortOrder = "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC "

        val backupCursor = context.contentResolver.query(
            siteMediaUri,
            fileProjection,
            mediaSelection,
            selectionArgs,
            sortOrder
        )
        backupCursor?.takeIf { it.isBeforeFirst }?.moveToFirst()
        return backupCursor ?: MatrixCursor(fileProjection)
    }

    override fun listBackupInfos(): List<BackupInfo> {
        return queryZipCursor(context).use { cursor ->
            val fileList = mutableListOf<BackupInfo>()
            // An empty cursor returns the empty list before the do-while reads a row, and use
            // still closes the cursor.
            if (cursor.count <= 0) {
                return fileList
            }
            do {
                val pathColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                val fullFilePath = cursor.getString(pathColumn)
                val backupFile = File(fullFilePath)
                if (FileUtils.helper.isFileReadable(backupFile)) {
                    val backupFileName = backupFile.absolutePath
                    val name = FileUtils.helper.getFileNameFromPath(backupFileName)
                    // A readable .zip without this prefix is dropped silently, whereas unreadable
                    // files are logged.
                    if (name.startsWith("SA_Backup_")) {
                        val sizeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
                        val backupFileSize = cursor.getLong(sizeColumn)
                        fileList += BackupInfo(Uri.fromFile(backupFile), name, backupFileName, backupFileSize)
                    }
                } else {
                    Timber.d("[BackupProvider] Backup file: ${backupFile.name} is invalid [Exists: ${backupFile.exists()}, readable: ${backupFile.canRead()}]")
                }
            } while (cursor.moveToNext())
            fileList
        }
    }

}
