/*
 * Collects readable audio files from the external MediaStore as BackupAudioFile entries.
 * queryAudioCursor runs the query and returns a non-null cursor, moved to its first row when it
 * starts before it. provideBackupItems walks every row and skips files that cannot be read at
 * their DATA path. For each kept file it records the path, size, album, content URI and the four
 * audio-kind flags.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.model.BackupAudioFile
import java.io.File
import timber.log.Timber

class AudioBackupScanner(private val context: Context) : AudioBackupProvider {

    private fun queryAudioCursor(): Cursor {
        val audioProjection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_ALARM
        )

        val audioCursor =
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                audioProjection,
                null,
                null,
                MediaStore.Audio.Media.TITLE_KEY
            )

        // Positions the cursor on its first row because the do-while loop below reads a row before
        // it first advances; on an empty cursor moveToFirst just returns false.
        audioCursor?.takeIf { it.isBeforeFirst }?.moveToFirst()
        // A null query result becomes an empty cursor with the same columns, so callers never
        // handle null.
        return audioCursor ?: MatrixCursor(audioProjection)
    }

    override fun provideBackupItems(): List<BackupAudioFile> {
        return queryAudioCursor().use { cursor ->
            val fileList = mutableListOf<BackupAudioFile>()
            // Returning here still leaves the use block and closes the cursor; without this check
            // the do-while would read a row that does not exist.
            if (cursor.count <= 0) {
                return fileList
            }
            do {
                val idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
                val audioId = cursor.getLong(idColumn)
                val mediaPathName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
                val audioFile = File(mediaPathName)
                // Rows whose DATA path is not readable are logged and dropped, so the list can be
                // shorter than the cursor count.
                if (FileUtils.helper.isFileReadable(audioFile)) {
                    val size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE))
                    val albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))
                    val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId)
                    // The four flags are passed on as the raw column ints, without conversion to
                    // Boolean.
                    val isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC))
                    val isRingtone = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE))
                    val isNotification =
                        cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION))
                    val isAlarm = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM))
                    fileList += BackupAudioFile(
                        Uri.fromFile(audioFile),
                        audioFile.absolutePath,
                        size,
                        albumName,
                        uri,
                        isMusic,
                        isRingtone,
                        isNotification,
                        isAlarm
                    )
                } else {
                    Timber.d("[AudioProvider] File: ${audioFile.name} is invalid [Exists: ${audioFile.exists()}, readable: ${audioFile.canRead()}]")
                }
            } while (cursor.moveToNext())

            fileList
        }
    }
}
