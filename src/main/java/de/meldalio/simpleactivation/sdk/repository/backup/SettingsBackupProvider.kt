/*
 * Builds the settings part of a backup. provideBackupItems gathers one wallpaper entry, then one
 * entry for each audio file flagged as a ringtone, notification or alarm sound, then one entry for
 * each VolumeType stream. A captured wallpaper and each sound entry add the default item size to
 * their real file size, while volume entries use the default size alone. Capturing the wallpaper
 * writes the current bitmap into the storage manager's external directory. toSettingsItem works in
 * the other direction: it turns a stored Item back into a SettingsItem and adds a default code to
 * each sound group whose URI matches the device's current default.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.content.Context
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import de.meldalio.simpleactivation.sdk.business.account.BitmapStore
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.model.BackupAudioFile
import de.meldalio.simpleactivation.sdk.repository.model.BackupSetting
import de.meldalio.simpleactivation.sdk.repository.model.Item
import de.meldalio.simpleactivation.sdk.repository.model.SettingsItem
import de.meldalio.simpleactivation.sdk.repository.model.SettingsType.ALARM_SOUNDS
import de.meldalio.simpleactivation.sdk.repository.model.SettingsType.NOTIFICATION_SOUNDS
import de.meldalio.simpleactivation.sdk.repository.model.SettingsType.RING_SOUNDS
import de.meldalio.simpleactivation.sdk.repository.model.SettingsType.VOLUMES
import de.meldalio.simpleactivation.sdk.repository.model.SettingsType.WALLPAPER
import de.meldalio.simpleactivation.sdk.repository.model.Size
import de.meldalio.simpleactivation.sdk.repository.model.SystemSoundData.SystemSoundType
import de.meldalio.simpleactivation.sdk.repository.model.SystemSoundData.SystemSoundType.DEFAULT_NOTIFICATION
import de.meldalio.simpleactivation.sdk.repository.model.SystemSoundData.SystemSoundType.DEFAULT_RINGTONE
import de.meldalio.simpleactivation.sdk.repository.model.SystemSoundData.SystemSoundUtils
import de.meldalio.simpleactivation.sdk.repository.model.VolumesData
import de.meldalio.simpleactivation.sdk.repository.model.VolumesData.VolumeType
import de.meldalio.simpleactivation.sdk.repository.model.VolumesData.VolumeUtils
import timber.log.Timber

class SettingsBackupProvider(private val context: Context,
                             private val storageManager: FileRepository,
                             private val sizeProvider: SizeProvider,
                             private val audioProvider: AudioBackupProvider,
                             private val audioManager: AudioManager,
                             private val displayManager: BitmapStore): SettingsItemProvider {

    /**
     * Maps the file's ringtone, notification and alarm flags to settings-type codes. A file
     * flagged as both ringtone and alarm yields {RING_SOUNDS, ALARM_SOUNDS}, and a file with no
     * flag yields an empty set.
     */
    private fun collectSoundTypes(narrowedFile: BackupAudioFile): Set<Int> {
        val finalGroups = mutableSetOf<Int>()

        if (narrowedFile.isRingtoneFile())
            finalGroups.add(RING_SOUNDS.code)
        if (narrowedFile.isNotificationFile())
            finalGroups.add(NOTIFICATION_SOUNDS.code)
        if (narrowedFile.isAlarmFile())
            finalGroups.add(ALARM_SOUNDS.code)

        return finalGroups
    }

    /**
     * The placeholder still fills the first slot of provideBackupItems, so the list always starts
     * with exactly one wallpaper entry even when the bitmap is not read.
     */
    fun getWallpaperBackup(): BackupSetting {
        //We read the wallpaper only before Marshmallow (API level 23)
        //or when the display manager reports it as loaded
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || displayManager.isLoaded)
            createWallpaperSetting()
        else
            //We include a settings item with just a placeholder type and no bitmap
            BackupSetting(Uri.EMPTY, "", 0, setOf(-1))
    }

    /**
     * Copies the incoming groups, then compares the item's additionalUri with the device's current
     * default for each sound group. On a match it appends the default code, so [RING_SOUNDS] for
     * the current ringtone becomes [RING_SOUNDS, DEFAULT_RINGTONE].
     */
    override fun toSettingsItem(item: Item, groups: List<Int>): SettingsItem {
        val uri = Uri.parse(item.additionalUri)
        val finalGroups = mutableListOf<Int>()
        finalGroups.addAll(groups)
        // Looping over groups rather than finalGroups avoids changing the list while it is being
        // iterated.
        groups.forEach {
            // Codes other than the three sound groups, such as VOLUMES or WALLPAPER, match no
            // branch and add nothing.
            when (it) {
                RING_SOUNDS.code -> {
                    if (RingtoneManager.getActualDefaultRingtoneUri(context,
                                    RingtoneManager.TYPE_RINGTONE) == uri)
                        finalGroups.add(DEFAULT_RINGTONE.code)
                }
                NOTIFICATION_SOUNDS.code -> {
                    if (RingtoneManager.getActualDefaultRingtoneUri(context,
                                    RingtoneManager.TYPE_NOTIFICATION) == uri)
                        finalGroups.add(DEFAULT_NOTIFICATION.code)
                }
                ALARM_SOUNDS.code -> {
                    if (RingtoneManager.getActualDefaultRingtoneUri(context,
                                    RingtoneManager.TYPE_ALARM) == uri)
                        finalGroups.add(SystemSoundType.DEFAULT_ALARM.code)
                }
            }
        }

        Timber.d("[Settings provider] Default sound: ${item.text} - final groups: " +
                SystemSoundUtils.typesToMsgs(finalGroups.toSet()) + " ")

        // item.id and additionalInfo are converted to the Long and Int that SettingsItem takes.
        return SettingsItem(item.id.toLong(),
                item.text,
                item.path,
                item.additionalInfo.toInt(),
                finalGroups)
    }

    /**
     * Creates the wallpaper setting by saving the current wallpaper bitmap to a file.
     */
    fun createWallpaperSetting() : BackupSetting {
        //We read the wallpaper and create a bitmap
        val bitmap = displayManager.getBitmap()

        //We store the bitmap in the file provided by the storage manager.
        val externalTempDirectory = storageManager.externalDirectory
        // The save result is used only in the log below; the returned setting is built the same
        // way whether or not the save succeeded.
        val saved = FileUtils.helper.saveBitmap(externalTempDirectory, bitmap)

        val imagePath = externalTempDirectory.absolutePath
        val imageUri = Uri.fromFile(externalTempDirectory)
        // With DefaultSizeProvider, a 200 KB wallpaper file gives 200 KB + 50 KB = 250 KB.
        // File.length() returns 0 when the file does not exist, which leaves only the 50 KB.
        val imageSize = externalTempDirectory.length() + sizeProvider.getDefaultItemSize()
        val groups = setOf(WALLPAPER.code)

        Timber.d ("[Settings provider] Received wallpaper [Saved locally: " + saved + ", name: "+
                             FileUtils.helper.getFileNameFromPath(imagePath) + ", size: " +
                             Size.print(imageSize) + "]")
        return BackupSetting(imageUri, imagePath, imageSize, groups)
    }

    fun getDefaultSoundSettings() : List<BackupSetting> {
        val defaultSounds = audioProvider.provideBackupItems()

        val settings = mutableListOf<BackupSetting>()
        // Filtering ensures that each resulting setting has at least one sound group from
        // collectSoundTypes.
        defaultSounds.filter {
            it.isRingtoneFile() || it.isNotificationFile() || it.isAlarmFile()
        }.forEach {
            val fileUri = it.fileUri
            val filePath = it.filePath
            // With DefaultSizeProvider, a 1 MB ringtone is counted as 1 MB + 50 KB.
            val fileSize = it.size + sizeProvider.getDefaultItemSize()
            val soundGroups = collectSoundTypes(it)
            val backupUri = it.additionalUri

            Timber.d ("[Settings provider] Received default sound [Name: " +
                                 FileUtils.helper.getFileNameFromPath(filePath) + ", types: " +
                                 SystemSoundUtils.typesToMsgs(soundGroups) + ", size: " +
                                 Size.print(fileSize) + "]")

            // Unlike the wallpaper entry, sound entries pass the additionalUri string alongside
            // the file Uri and path.
            settings += BackupSetting(fileUri, backupUri.toString(), filePath, fileSize, soundGroups)
        }
        return settings
    }

    fun getVolumeSettings() : List<BackupSetting> {
        val volumes = mutableListOf<BackupSetting>()
        // We take the system volume types and codes, read their values and create
        // a setting item with their information
        VolumeType.values().forEach {
            // The Uri is VOLUMES_URI, then "/", then the stream type, so each stream gets its own
            // Uri.
            val volumeUri = VolumesData.VOLUMES_URI + "/" + it.streamType
            val volumeCode = it.code
            val volumeValue = audioManager.getStreamVolume(it.streamType)
            val volumeGroups = setOf(VOLUMES.code)

            Timber.d ("[Settings provider] Received volume [Type: " +
                                 VolumeUtils.typeToMsg(volumeCode) + ", value: " + volumeValue + "]")
            // The volume code is passed as both string arguments, the level read from
            // getStreamVolume is stored in its own argument, and the size is only the default item
            // size.
            volumes += BackupSetting(Uri.parse(volumeUri), volumeCode.toString(),
                    volumeCode.toString(), sizeProvider.getDefaultItemSize(), volumeValue, volumeGroups)
        }
        return volumes
    }

    /**
     * Nothing is cached, so every call re-reads the audio list and volumes, and it rewrites the
     * wallpaper file whenever capture is allowed.
     */
    override fun provideBackupItems(): List<BackupSetting> {
        val settingsItems = mutableListOf<BackupSetting>()

        // We add the wallpaper item
        settingsItems += getWallpaperBackup()

        // We take the default ringtone, notification and alarm sounds and create
        // a setting item for each of them
        settingsItems += getDefaultSoundSettings()

        // We take the volumes and create a setting item for them
        settingsItems += getVolumeSettings()

        return settingsItems
    }
}
