/*
 * Calendar record with its events, serialized to JSON by Gson under the annotated names and passed
 * between Android components as a Parcelable. writeToParcel writes the fields in one fixed order
 * and the Parcel constructor reads them back in that same order, with events carried as a typed
 * list rebuilt through CalendarEvent.CREATOR. CREATOR hands the Parcel constructor to the
 * Parcelable machinery.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Calendar(
    @SerializedName("id") var id: Long,
    @SerializedName("accountName") var accountName: String?,
    @SerializedName("accountType") var accountType: String?,
    @SerializedName("name") var name: String?,
    @SerializedName("displayName") var displayName: String?,
    @SerializedName("color") var color: Int,
    @SerializedName("accessLevel") var accessLevel: Int,
    @SerializedName("ownerAccount") var ownerAccount: String?,
    @SerializedName("syncEvents") var syncEvents: Int,
    @SerializedName("timeZone") var timeZone: String?,
    @SerializedName("allowedReminders") var allowedReminders: String?,
    @SerializedName("allowedAvailability") var allowedAvailability: String?,
    @SerializedName("allowedAttendeeTypes") var allowedAttendeeTypes: String?,
    @SerializedName("events") var events: List<CalendarEvent>
) : Parcelable, Storable {

    /**
     * Reads must follow the write order in writeToParcel exactly; reordering either side shifts
     * every later value into the wrong field. Strings may come back null, matching the nullable
     * fields.
     */
    constructor(source: Parcel) : this(
        source.readLong(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readInt(),
        source.readInt(),
        source.readString(),
        source.readInt(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.createTypedArrayList(CalendarEvent.CREATOR)
    )

    /**
     * Zero means no special objects such as file descriptors are flattened.
     */
    override fun describeContents() = 0

    /**
     * Every write is skipped when parcel is null.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id)
        parcel?.writeString(accountName)
        parcel?.writeString(accountType)
        parcel?.writeString(name)
        parcel?.writeString(displayName)
        parcel?.writeInt(color)
        parcel?.writeInt(accessLevel)
        parcel?.writeString(ownerAccount)
        parcel?.writeInt(syncEvents)
        parcel?.writeString(timeZone)
        parcel?.writeString(allowedReminders)
        parcel?.writeString(allowedAvailability)
        parcel?.writeString(allowedAttendeeTypes)
        // Each event is written through its own writeToParcel and read back by
        // createTypedArrayList.
        parcel?.writeTypedList(events)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Calendar> = object : Parcelable.Creator<Calendar> {
            override fun createFromParcel(source: Parcel): Calendar = Calendar(source)
            override fun newArray(size: Int): Array<Calendar?> = arrayOfNulls(size)
        }
    }
}
