/*
 * Lists images from the external MediaStore images collection as BackupFile items carrying file
 * URI, absolute path, size and bucket display name. queryImages returns a cursor sorted by bucket
 * name and already on its first row. provideBackupItems walks that cursor and skips files that
 * FileUtils.helper.isFileReadable rejects.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

import de.meldalio.simpleactivation.sdk.repository.model.BackupFile
import de.meldalio.simpleactivation.sdk.network.FileUtils

import java.io.File

import timber.log.Timber

class ImageFileProvider(private val context: Context) : ImageBackupProvider {
    private fun queryImages(): Cursor {
        val projection = arrayOf(
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
        )

        // Only the external content URI is queried. Sorting by bucket display name makes images of
        // one bucket adjacent in the returned list, which keeps cursor order.
        val cursor = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        )

        if (cursor?.isBeforeFirst == true) {
            cursor.moveToFirst()
        }

        return cursor!!
    }

    override fun provideBackupItems(): List<BackupFile> {
        val images = arrayListOf<BackupFile>()
        queryImages().use { c ->
            if (c.count > 0) {
                do {
                    val filePath = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA))
                    val file = File(filePath)
                    // Unreadable files are left out of the list and only logged, so the list can
                    // be shorter than the cursor.
                    if (FileUtils.helper.isFileReadable(file)) {
                        val uri = Uri.fromFile(file)
                        val path = file.absolutePath
                        val size = c.getLong(c.getColumnIndex(MediaStore.Images.ImageColumns.SIZE))
                        val bucketName =
                            c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME))

                        images.add(
                            BackupFile(uri, path, size, bucketName)
                        )
                    } else {
                        Timber.d("[ImageProvider] The file: ${file.name} is invalid: [Exists: ${file.exists()} // Is readable: ${file.canRead()}]")
                    }
                } while (c.moveToNext())
            }
        }

        return images
    }
}
