/*
 * Holds one calendar event, with its attendee and reminder lists, so it can be read from or
 * written to JSON through Gson and passed between Android components as a Parcel. writeToParcel
 * writes every field in declaration order. The Parcel constructor, reached through CREATOR, reads
 * the fields back in that same order, so the two sequences must always change together. The
 * attendee and reminder lists are mutable, and the add methods grow them in place.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName repeats its property name, so the JSON keys stay fixed even if a property is
 * later renamed.
 */
data class CalendarEvent(
    @SerializedName("id") var id: Long,
    @SerializedName("calendarId") var calendarId: Long,
    @SerializedName("organizer") var organizer: String?,
    @SerializedName("title") var title: String?,
    @SerializedName("location") var location: String?,
    @SerializedName("description") var description: String?,
    @SerializedName("color") var color: Int,
    @SerializedName("dtStart") var dtStart: Long,
    @SerializedName("dtEnd") var dtEnd: Long,
    @SerializedName("timezone") var timezone: String?,
    @SerializedName("endTimezone") var endTimezone: String?,
    @SerializedName("duration") var duration: String?,
    @SerializedName("allDay") var allDay: Int,
    @SerializedName("rRule") var rRule: String?,
    @SerializedName("rDate") var rDate: String?,
    @SerializedName("exRule") var exRule: String?,
    @SerializedName("exDate") var exDate: String?,
    @SerializedName("originalId") var originalId: String?,
    @SerializedName("originalSyncId") var originalSyncId: String?,
    @SerializedName("originalInstanceTime") var originalInstanceTime: Long,
    @SerializedName("originalAllDay") var originalAllDay: Int,
    @SerializedName("accessLevel") var accessLevel: Int,
    @SerializedName("availability") var availability: Int,
    @SerializedName("guestsCanModify") var guestsCanModify: Int,
    @SerializedName("guestsCanInviteOthers") var guestsCanInviteOthers: Int,
    @SerializedName("guestsCanSeeGuests") var guestsCanSeeGuests: Int,
    @SerializedName("customAppPackage") var customAppPackage: String?,
    @SerializedName("customAppUri") var customAppUri: String?,
    @SerializedName("uid2445") var uid2445: String?,
    @SerializedName("attendees") var attendees: MutableList<EventAttendee>,
    @SerializedName("reminders") var reminders: MutableList<EventReminder>,
) : Parcelable, Storable {
    // Appends to the list this event holds, so anyone sharing that list sees the new entry;
    // duplicates are not checked.
    fun addAttendee(attendee: EventAttendee) {
        attendees.add(attendee)
    }

    fun addReminder(reminder: EventReminder) {
        reminders.add(reminder)
    }

    // Returns true once at least one attendee has been added or deserialized.
    fun hasAttendees(): Boolean {
        return attendees.isNotEmpty()
    }

    fun hasReminders(): Boolean {
        return reminders.isNotEmpty()
    }

    // Values are read purely by position: the longs, strings and ints must come in exactly the
    // order writeToParcel writes them. One missing or swapped read shifts every later field. For
    // example, reading an int where a long was written misreads everything that follows. The two
    // lists come last and are rebuilt through the element types' CREATORs.
    constructor(source: Parcel) : this(
        source.readLong(),
        source.readLong(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readInt(),
        source.readLong(),
        source.readLong(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readInt(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readLong(),
        source.readInt(),
        source.readInt(),
        source.readInt(),
        source.readInt(),
        source.readInt(),
        source.readInt(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.createTypedArrayList(EventAttendee.CREATOR),
        source.createTypedArrayList(EventReminder.CREATOR)
    )

    // Zero flags that the parcel contents hold no special objects such as file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Every write goes through ?., so a null parcel receives nothing. The order here is the
    // contract the Parcel constructor reads against.
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id)
        parcel?.writeLong(calendarId)
        parcel?.writeString(organizer)
        parcel?.writeString(title)
        parcel?.writeString(location)
        parcel?.writeString(description)
        parcel?.writeInt(color)
        parcel?.writeLong(dtStart)
        parcel?.writeLong(dtEnd)
        parcel?.writeString(timezone)
        parcel?.writeString(endTimezone)
        parcel?.writeString(duration)
        parcel?.writeInt(allDay)
        parcel?.writeString(rRule)
        parcel?.writeString(rDate)
        parcel?.writeString(exRule)
        parcel?.writeString(exDate)
        parcel?.writeString(originalId)
        parcel?.writeString(originalSyncId)
        parcel?.writeLong(originalInstanceTime)
        parcel?.writeInt(originalAllDay)
        parcel?.writeInt(accessLevel)
        parcel?.writeInt(availability)
        parcel?.writeInt(guestsCanModify)
        parcel?.writeInt(guestsCanInviteOthers)
        parcel?.writeInt(guestsCanSeeGuests)
        parcel?.writeString(customAppPackage)
        parcel?.writeString(customAppUri)
        parcel?.writeString(uid2445)
        // writeTypedList pairs with the createTypedArrayList calls in the Parcel constructor,
        // attendees first, then reminders.
        parcel?.writeTypedList(attendees)
        parcel?.writeTypedList(reminders)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where the Parcelable framework
         * looks for it by name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<CalendarEvent> = object : Parcelable.Creator<CalendarEvent> {
            override fun createFromParcel(source: Parcel): CalendarEvent {
                return CalendarEvent(source)
            }

            // Returns an array of the requested size filled with nulls, for the framework to
            // populate.
            override fun newArray(size: Int): Array<CalendarEvent?> {
                return arrayOfNulls(size)
            }
        }
    }
}
