/*
 * Collects readable videos from the external MediaStore as BackupFile entries, in the same pattern
 * as the audio scanner. queryVideoCursor returns a non-null cursor, moved to its first row, sorted
 * by TITLE. provideBackupItems walks each row and builds the content URI from the row id. It keeps
 * only files readable at their DATA path and records their path, size, bucket name and URI.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.model.BackupFile
import java.io.File
import timber.log.Timber

class VideoBackupScanner(private val context: Context) : VideoBackupProvider {

    private fun queryVideoCursor(): Cursor {
        val videoProjection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME
        )
        val videoCursor =
            context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoProjection,
                null,
                null,
                MediaStore.Video.Media.TITLE
            )

        // Moving to the first row here is required because the loop reads a row before its first
        // moveToNext.
        videoCursor?.takeIf { it.isBeforeFirst }?.moveToFirst()
        // A null result from the resolver becomes an empty cursor with the projection's columns.
        return videoCursor ?: MatrixCursor(videoProjection)
    }

    override fun provideBackupItems(): List<BackupFile> {
        return queryVideoCursor().use { cursor ->
            val fileList = mutableListOf<BackupFile>()
            // Returning inside use still closes the cursor, and an empty cursor must not enter the
            // do-while.
            if (cursor.count <= 0) {
                return fileList
            }
            do {
                val idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID)
                val videoId = cursor.getLong(idColumn)
                // The content URI is built before the readability check, so it is computed even
                // for rows that are later skipped.
                val uri =
                    ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        videoId
                    )
                val mediaPathName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                val videoFile = File(mediaPathName)
                if (FileUtils.helper.isFileReadable(videoFile)) {
                    val size =
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))
                    val bucketName =
                        cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME))
                    fileList += BackupFile(
                        Uri.fromFile(videoFile),
                        videoFile.absolutePath,
                        size,
                        bucketName,
                        uri
                    )
                } else {
                    Timber.d("[VideoProvider] File: ${videoFile.name} is invalid [Exists: ${videoFile.exists()}, readable: ${videoFile.canRead()}]")
                }
            } while (cursor.moveToNext())

            fileList
        }
    }
}
