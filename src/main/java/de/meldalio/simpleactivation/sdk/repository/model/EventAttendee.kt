package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class EventAttendee(
        @SerializedName("id") var id: Long,
        @SerializedName("eventId") var eventId: Long,
        @SerializedName("name") var name: String?,
        @SerializedName("email") var email: String?,
        @SerializedName("relationship") var relationship: Int,
        @SerializedName("type") var type: Int,
        @SerializedName("status") var status: Int
) : Parcelable {
    /**
     * Read order must mirror writeToParcel: two longs, two strings, then three ints.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            source.readLong(),
            source.readString(),
            source.readString(),
            source.readInt(),
            source.readInt(),
            source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeLong(eventId)
        writeString(name)
        writeString(email)
        writeInt(relationship)
        writeInt(type)
        writeInt(status)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventAttendee> = object : Parcelable.Creator<EventAttendee> {
            override fun createFromParcel(source: Parcel): EventAttendee = EventAttendee(source)
            override fun newArray(size: Int): Array<EventAttendee?> = arrayOfNulls(size)
        }
    }
}
