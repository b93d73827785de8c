/*
 * Writes backup items to the other side of a connection. The interface extends Connection and
 * HeartBeat, so the same object that opens the link also sends each item: files per category,
 * calls, settings, SMS, calendars, events and contacts with an optional photo. It also sends raw
 * transfer info per category, marks the transfer done and tracks cancellation.
 */
package de.meldalio.simpleactivation.sdk.business.transfer

import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.Call
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.SettingsItem
import de.meldalio.simpleactivation.sdk.repository.model.Sms
import java.io.File
import java.io.IOException

interface TransferWriter: Connection, HeartBeat {

    fun resetProtocol()

    @Throws(IOException::class, InterruptedException::class)
    fun writeFile(category: Category, file: File)

    @Throws(IOException::class, InterruptedException::class)
    fun writeCall(call: Call)

    @Throws(IOException::class, InterruptedException::class)
    fun writeSettingsItem(settingsItem: SettingsItem, file: File?)

    @Throws(IOException::class, InterruptedException::class)
    fun writeSms(message: Sms)

    @Throws(IOException::class, InterruptedException::class)
    fun writeCalendar(calendar: Calendar)

    @Throws(IOException::class, InterruptedException::class)
    fun writeCalendarEvent(calendarEvent: CalendarEvent)

    /**
     * The photo may be null, so a contact can be written without one.
     */
    fun writeContact(id: Long, contact: Contact, photo: File?)

    @Throws(IOException::class)
    fun markDone()

    @Throws(IOException::class, InterruptedException::class)
    fun writeTransferInfo(category: Category, data: ByteArray)

    /**
     * This reports the state that markCancelled sets, so callers can check it between writes.
     */
    fun isCancelled(): Boolean

    fun markCancelled()

    fun interrupt()

}
