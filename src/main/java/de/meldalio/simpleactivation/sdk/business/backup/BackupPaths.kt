package de.meldalio.simpleactivation.sdk.business.backup

import de.meldalio.simpleactivation.sdk.repository.model.Category
import java.io.File
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.FileHeader

interface BackupPaths {
    companion object {
        private const val appsFolder = "Apps"
        private const val contactsFolder = "Contacts"
        private const val imagesFolder = "Images"
        private const val videosFolder = "Videos"
        private const val musicFolder = "Music"
        private const val documentsFolder = "Documents"
        private const val calendarFolder = "Calendar"
        private const val callLogFolder = "CallLog"
        private const val smsFolder = "Sms"
        private const val settingsFolder = "Settings"
        private const val defaultFolder = "Default"

        /* Returns the folder name for the given category */
        fun categoryPrefix(category: Category): String {
            // Categories without their own folder, such as INFO_DATA, all map to "Default", so
            // their files share one folder in the archive.
            return when (category) {
                Category.APPS -> appsFolder
                Category.CONTACTS -> contactsFolder
                Category.IMAGES -> imagesFolder
                Category.VIDEOS -> videosFolder
                Category.MUSIC -> musicFolder
                Category.DOCUMENTS -> documentsFolder
                Category.CALENDAR -> calendarFolder
                Category.CALL_LOG -> callLogFolder
                Category.SMS -> smsFolder
                Category.SETTINGS -> settingsFolder
                else -> defaultFolder
            }
        }

        /* Returns the file headers for all files in the given zip file belonging to the given category. */
        @Throws(ZipException::class)
        fun fileHeaders(zipFile: ZipFile, category: Category): List<Any?> {
            // Matches by name prefix, so for IMAGES an entry like "Images/a.jpg" is included.
            // Every header is cast to FileHeader, and any other type throws ClassCastException.
            return zipFile.fileHeaders.filter { header ->
                (header as FileHeader).fileName.startsWith(categoryPrefix(category))
            }
        }

        /* Return true if the the given file is the saved meta details file for the given category. */
        fun isCategoryFile(file: File, category: Category): Boolean {
            // Compares only the bare file name, exactly and case-sensitively, so the parent
            // directory does not matter.
            return categoryDetailsName(category) == file.name
        }

        /* Returns the name for the saved meta details file for the given category. */
        fun categoryDetailsName(category: Category): String {
            // Every category not listed gets "default", so those categories cannot be told apart
            // by their details file.
            return when (category) {
                Category.INFO_DATA -> "infoData"
                Category.CONTACTS -> "contactDetails"
                Category.CALENDAR -> "calendarDetails"
                Category.CALL_LOG -> "callLogDetails"
                Category.SMS -> "smsHistoryDetails"
                Category.SETTINGS -> "settingsDetails"
                else -> "default"
            }
        }
    }
}
