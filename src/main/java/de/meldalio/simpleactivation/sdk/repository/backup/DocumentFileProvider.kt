/*
 * Finds document files listed in MediaStore on the internal and external volumes and turns each
 * readable one into a BackupFile with its file URI, absolute path and size. queryMediaStore runs
 * the same projection and extension filter against one volume. parseFiles consumes and closes that
 * cursor, and provideBackupItems merges both volumes' results into one set before returning a
 * list.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.Files
import android.provider.MediaStore.Files.FileColumns

import de.meldalio.simpleactivation.sdk.repository.model.BackupFile
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils

import java.io.File

import timber.log.Timber

class DocumentFileProvider(val context: Context) : DocumentBackupProvider {
    private val projection = arrayOf(
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.SIZE
    )

    // Non-media files whose path matches one of the document extension patterns
    private val selection =
        "${FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_NONE} AND (" +
                FileColumns.DATA + " LIKE ? OR " +
                FileColumns.DATA + " LIKE ?" +
                " OR " + FileColumns.DATA + " LIKE ?" +
                " OR " + FileColumns.DATA + " LIKE ?" +
                " OR " + FileColumns.DATA + " LIKE ?" +
                " OR " + FileColumns.DATA + " LIKE ?" +
                " OR " + FileColumns.DATA + " LIKE ?" +
                " OR " + FileColumns.DATA + " LIKE ?" +
                " OR " + FileColumns.DATA + " LIKE ?" +
                ")"

    /**
     * The nine LIKE placeholders in selection are bound in order to the nine patterns of
     * DocumentTypes.extensions, so both must keep the same count when an extension is added.
     */
    private fun queryMediaStore(context: Context, volumeName: String): Cursor {
        val uri: Uri = Files.getContentUri(volumeName)
        val cursor = context.contentResolver.query(
            uri, projection, selection, DocumentBackupProvider.DocumentTypes.extensions, null
        )

        // Leaves the cursor on its first row, which the do-while in parseFiles reads before its
        // first moveToNext.
        if (cursor?.isBeforeFirst == true) {
            cursor.moveToFirst()
        }

        return cursor!!
    }

    private fun parseFiles(cursor: Cursor): Set<BackupFile> {
        val documents = mutableSetOf<BackupFile>()
        cursor.use { c ->
            if (c.count > 0) {
                do {
                    val filePath = c.getString(c.getColumnIndex(FileColumns.DATA))
                    val file = File(filePath)
                    // Rows whose file fails FileUtils.helper.isFileReadable are not added and only
                    // get a debug log with their exists and canRead flags.
                    if (FileUtils.helper.isFileReadable(file)) {
                        val uri = Uri.fromFile(file)
                        val path = file.absolutePath
                        val size = c.getLong(c.getColumnIndex(FileColumns.SIZE))

                        documents.add(BackupFile(uri, path, size))
                    } else {
                        Timber.d("[DocumentProvider] File: ${file.name} is invalid [Exists: ${file.exists()}, readable: ${file.canRead()}]")
                    }
                } while (c.moveToNext())
            }
        }
        return documents
    }

    override fun provideBackupItems(): List<BackupFile> {
        val documents = mutableSetOf<BackupFile>()

        // Both lambdas add into the same documents set through BackupUtils.runAllOnMainThread.
        // Because it is a set, a file reported with equal values by both volumes is kept once.
        BackupUtils.runAllOnMainThread(
            { documents.addAll(parseFiles(queryMediaStore(context, MediaStore.VOLUME_INTERNAL))) },
            { documents.addAll(parseFiles(queryMediaStore(context, MediaStore.VOLUME_EXTERNAL))) }
        )

        return documents.toList()
    }
}
