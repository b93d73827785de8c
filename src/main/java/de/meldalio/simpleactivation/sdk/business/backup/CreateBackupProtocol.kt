package de.meldalio.simpleactivation.sdk.business.backup

import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.Call
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.SettingsItem
import de.meldalio.simpleactivation.sdk.repository.model.Sms
import java.io.File

/**
 * Writes one backup archive. The expected order is start, open, the backup calls, confirmBackup,
 * then close; BackupWriter describes the details.
 */
interface CreateBackupProtocol {
    fun start()

    fun backupCalendar(calendar: Calendar)

    fun backupCalendarEvent(calendarEvent: CalendarEvent)

    fun backupCall(call: Call)

    /** path is the folder of the file relative to the storage root, placed below the category folder. */
    fun backupFileEntry(category: Category, file: File, path: String)

    fun backupContact(contact: Contact, file: File?)

    fun backupSettingsItem(settingsItem: SettingsItem, file: File?, path: String)

    fun backupSms(sms: Sms)

    fun backupInfoFile(file: File)

    /** Opens a new archive that confirmBackup later names fileName. */
    fun open(fileName: String)

    fun hasPartFiles(): Boolean

    fun getBackupSize(): Long

    fun interrupt()

    fun finish()

    fun notifyMediaScanner()

    fun notifyDone()

    fun onUsbDisconnected()

    fun signalNoUsbConnection3()

    fun isUsbDisconnected(): Boolean

    fun isCancelled(): Boolean

    fun confirmBackup()

    fun reset()

    fun close()

    fun shutdown3()
}
