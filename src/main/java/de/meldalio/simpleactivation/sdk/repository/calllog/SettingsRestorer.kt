/*
 * Restores backed-up settings items onto the device: wallpaper, system sounds and stream volumes.
 * restoreAll walks each item's group codes, hands each code to the matching private routine, and
 * reports phase progress through the BackupListener. Sound files are resolved from storage,
 * announced to the UriCallback and inserted into MediaStore. The first successful insert of each
 * sound type becomes the device default. The three done flags are the state shared across items
 * within one restoreAll call and are cleared at its start. Failures in sound insertion and
 * wallpaper setting are logged and swallowed rather than propagated.
 */
package de.meldalio.simpleactivation.sdk.repository.calllog

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.account.BitmapStore
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.SettingsItem
import de.meldalio.simpleactivation.sdk.repository.model.SettingsType
import de.meldalio.simpleactivation.sdk.repository.model.SystemSoundData
import de.meldalio.simpleactivation.sdk.repository.model.SystemSoundData.SystemSoundType.ALARM
import de.meldalio.simpleactivation.sdk.repository.model.SystemSoundData.SystemSoundType.DEFAULT_ALARM
import de.meldalio.simpleactivation.sdk.repository.model.SystemSoundData.SystemSoundType.DEFAULT_NOTIFICATION
import de.meldalio.simpleactivation.sdk.repository.model.SystemSoundData.SystemSoundType.DEFAULT_RINGTONE
import de.meldalio.simpleactivation.sdk.repository.model.SystemSoundData.SystemSoundType.NOTIFICATION
import de.meldalio.simpleactivation.sdk.repository.model.SystemSoundData.SystemSoundType.RINGTONE
import de.meldalio.simpleactivation.sdk.repository.model.VolumesData.VolumeType

import java.io.File

import timber.log.Timber

class SettingsRestorer(
    private val context: Context,
    private val storageManager: FileRepository,
    private val progressNotifier: BackupListener,
    private val mediaScanner: UriCallback,
    private val audioManager: AudioManager,
    private val displayManager: BitmapStore,
) : SettingsBatchRestorer {

    /**
     * Each flag turns true once a sound of that type has become the device default in the current
     * run, so later files of that type are still inserted but don't replace the default.
     */
    private var ringtoneDone = false
    private var notificationDone = false
    private var alarmDone = false


    override val persistenceFile: File get() {
        return storageManager.getCategoryDirectory(Category.SETTINGS)
    }


    override fun restore(item: SettingsItem) {
        TODO("not implemented")
    }

    @Throws(InterruptedException::class)
    override fun restoreAll(settingsList: List<SettingsItem>, total: Int, progressBase: Int) {
        // Without clearing the flags, a second call on the same instance could never change the
        // defaults again.
        resetSoundFlags()

        if (settingsList.isNotEmpty()) {
            var counter = 0
            // The label lets a sound group end work on the whole item from inside the inner loop.
            // Codes run in list order, so a wallpaper or volume code listed before a sound code
            // still takes effect.
            items@ for (item in settingsList) {
                for (i in item.groups) {
                    when (SettingsType.fromCode(i)) {
                        SettingsType.WALLPAPER -> setWallpaperIfSupported()
                        SettingsType.RING_SOUNDS,
                        SettingsType.ALARM_SOUNDS,
                        SettingsType.NOTIFICATION_SOUNDS -> {
                            // All of the item's group codes are passed, not just the current one,
                            // so the file is flagged for every sound type the item lists in one
                            // pass.
                            restoreSoundFile(item, item.groups)
                            // Sound items move on to the next item without a progress update
                            continue@items
                        }

                        SettingsType.VOLUMES -> restoreVolume(item)


                        else -> continue
                    }
                }
                counter++
                val masterPercent = computeProgress(progressBase, counter, settingsList.size, total)
                progressNotifier.onPhaseProgress(counter, settingsList.size, masterPercent)
                // The only call here that can throw the declared InterruptedException, giving an
                // interrupted restore a point to stop between items.
                Thread.sleep(0)
            }
        } else {
            Timber.d("[SettingsRestorer] No settings items to be restored")
        }
    }

    private fun resetSoundFlags() {
        alarmDone = false
        ringtoneDone = alarmDone
        notificationDone = ringtoneDone
    }

    /**
     * Resolves item.path relative to the repository root into a file, announces its URI to the
     * UriCallback, then registers it as a system sound for each code in list.
     */
    private fun restoreSoundFile(item: SettingsItem, list: List<Int>) {
        val fileName = FileUtils.helper.getFileNameFromPath(item.path)
        val externalPath = FileUtils.helper.getRelativePath(item.path, storageManager.getRootDirectory(), true)
        val file = storageManager.getFileInDirectory(fileName, externalPath)

        mediaScanner.onUri(Uri.fromFile(file))

        insertSystemSounds(file, list)
    }

    private fun insertSystemSounds(file: File, list: List<Int>) {
        try {
            val baseUri = MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)

            for (label in list) {
                val defaultType = label.toInt()
                val defaultSound = SystemSoundData.SystemSoundType.fromCode(defaultType)

                // Fresh values per label, with all type flags zeroed, so each inserted row carries
                // only the one flag put below.
                val soundValues = fillMediaValues(ContentValues(), file)

                when (defaultSound) {
                    RINGTONE, DEFAULT_RINGTONE -> {
                        soundValues.put(MediaStore.Audio.Media.IS_RINGTONE, 1)
                        ringtoneDone = insertAndSetDefault(baseUri, soundValues, ringtoneDone, RingtoneManager.TYPE_RINGTONE)
                    }

                    NOTIFICATION, DEFAULT_NOTIFICATION -> {
                        soundValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, 1)
                        notificationDone = insertAndSetDefault(baseUri, soundValues, notificationDone, RingtoneManager.TYPE_NOTIFICATION)
                    }

                    ALARM, DEFAULT_ALARM -> {
                        soundValues.put(MediaStore.Audio.Media.IS_ALARM, 1)
                        alarmDone = insertAndSetDefault(baseUri, soundValues, alarmDone, RingtoneManager.TYPE_ALARM)
                    }

                    else -> {
                        Timber.d("[SettingsRestorer] No system sound state available. Skip insertion...")
                    }
                }
            }
        } catch (ex: Exception) {
            // An exception ends the whole label loop, so later labels are not inserted, and
            // restoreAll carries on.
            ex.printStackTrace()
            Timber.e("[SettingsRestorer] Exception inserting default system sound: ${ex}")
            ex.printStackTrace()
        }
    }

    private fun fillMediaValues(soundValues: ContentValues, file: File): ContentValues {
        soundValues.put(MediaStore.Audio.Media.DATA, file.absolutePath)
        soundValues.put(MediaStore.Audio.Media.TITLE, file.nameWithoutExtension)
        soundValues.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3")
        soundValues.put(MediaStore.Audio.Media.SIZE, file.length())
        soundValues.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name))
        soundValues.put(MediaStore.Audio.Media.IS_RINGTONE, 0)
        soundValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0)
        soundValues.put(MediaStore.Audio.Media.IS_ALARM, 0)
        soundValues.put(MediaStore.Audio.Media.IS_MUSIC, 0)
        return soundValues
    }

    /**
     * Deletes any MediaStore row with the same DATA path, inserts the new one and returns the
     * updated done flag. Example: the first ringtone inserts with isDone false, becomes the
     * default and true is returned; a second ringtone is inserted but the default stays.
     */
    private fun insertAndSetDefault(uri: Uri, values: ContentValues, isDone: Boolean, defaultType: Int): Boolean {
        var ret = isDone
        val contentResolver = context.contentResolver

        contentResolver.delete(
            uri,
            MediaStore.MediaColumns.DATA + "=?",
            arrayOf(values.getAsString(MediaStore.MediaColumns.DATA)),
        )

        val newUri = contentResolver.insert(uri, values)

        // A null newUri means the insert failed; the flag is returned unchanged so a later file of
        // this type can still become the default.
        if (newUri != null && !ret) {
            RingtoneManager.setActualDefaultRingtoneUri(context, defaultType, newUri)
            ret = true
        }
        return ret
    }

    /**
     * Below API 23 the wallpaper is always set; on API 23 displayManager only has to be loaded,
     * and from API 24 it must also report isValid. Example: API 26, loaded but not valid, does
     * nothing.
     */
    private fun setWallpaperIfSupported() {
        when {
            Build.VERSION.SDK_INT < 23 -> setWallpaper()
            displayManager.isLoaded
                    && (Build.VERSION.SDK_INT < 24
                    || displayManager.isValid) -> setWallpaper()
        }
    }

    /**
     * item.text carries the volume type code and additionalInfo the level; non-numeric text throws
     * NumberFormatException, which leaves restoreAll.
     */
    private fun restoreVolume(item: SettingsItem) {
        val volumeItem = VolumeType.fromCode(item.text.toInt())

        val next = item.additionalInfo
        val streamType = volumeItem.streamType
        val max = audioManager.getStreamMaxVolume(streamType)

        // Levels at or above the stream maximum are clamped: with max 15, a stored 20 becomes 15,
        // while 7 stays 7.
        if (next >= max) {
            Timber.d("[SettingsRestorer] Value bigger/equal than stream maximum value. Set stream volume to max. [Value: $next, stream max. volume: $max]")
            audioManager.setStreamVolume(streamType, max, 0)
        } else {
            audioManager.setStreamVolume(streamType, next, 0)
            Timber.d("[SettingsRestorer] Value lower than stream maximum value. Set stream volume to value[Value: $next, stream max. volume: $max]")
        }
    }

    /**
     * Adds the phase's start percentage to this phase's share. Example: phaseStart 2, total 4,
     * processed 5 of 5 gives 50 plus 500/(4*5)=25 by integer division, so 75; a zero total or
     * itemCount throws ArithmeticException.
     */
    private fun computeProgress(phaseStart: Int, processed: Int, itemCount: Int, total: Int) =
        Math.round(phaseStart * 100f / total) + Math.round(processed * 100f) / (total * itemCount)

    /**
     * Hands the decoded bitmap to displayManager only if the file exists. Exceptions are printed
     * and swallowed so a wallpaper failure doesn't stop the remaining settings.
     */
    private fun setWallpaper() {
        try {
            val file = storageManager.getExternalDirectory()

            mediaScanner.onUri(Uri.fromFile(file))

            if (file.exists()) {
                displayManager.setBitmap(BitmapFactory.decodeFile(file.path))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
