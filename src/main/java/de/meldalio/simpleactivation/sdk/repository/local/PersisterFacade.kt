package de.meldalio.simpleactivation.sdk.repository.local

import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent
import de.meldalio.simpleactivation.sdk.repository.model.Call
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.SettingsItem
import de.meldalio.simpleactivation.sdk.repository.model.Sms
import java.io.IOException

/**
 * Only the get, persist and restore methods and addInfoData declare IOException. The other add
 * methods and all clear methods do not, so Java callers need no handler for them.
 */
interface PersisterFacade {

    @Throws(IOException::class)
    fun getSettingsItems(): List<SettingsItem>

    @Throws(IOException::class)
    fun getContacts(): List<Contact>

    @Throws(IOException::class)
    fun getCalendars(): List<Calendar>

    /**
     * Takes a calendarId because events are read per calendar, not as one list.
     */
    @Throws(IOException::class)
    fun getCalendarEvents(calendarId: Long): List<CalendarEvent>

    @Throws(IOException::class)
    fun getCallLog(): List<Call>

    @Throws(IOException::class)
    fun getSms(): List<Sms>

    fun addCalendar(calendar: Calendar?)

    fun addCalendarEvent(calendarEvent: CalendarEvent?)

    fun addCall(call: Call?)

    fun addContact(contact: Contact?)

    /**
     * Unlike the other add methods, this one declares IOException.
     */
    @Throws(IOException::class)
    fun addInfoData(infoData: InfoData)

    fun addSettingsItem(settingsItem: SettingsItem?)

    fun addSms(sms: Sms?)

    @Throws(IOException::class)
    fun persistAll()

    @Throws(IOException::class)
    fun persistCalendars()

    @Throws(IOException::class)
    fun persistCallLog()

    @Throws(IOException::class)
    fun persistContacts()

    @Throws(IOException::class)
    fun persistSettings()

    @Throws(IOException::class)
    fun restoreAll()

    fun clearCalendars()

    fun clearCalendarEvents()

    fun clearCallLog()

    fun clearContacts()

    fun clearSettings()

    fun clearSms()

}
