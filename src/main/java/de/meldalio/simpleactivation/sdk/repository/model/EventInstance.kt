/*
 * Holds one instance's timing fields and moves them between Gson JSON, using the serialized names,
 * and Android Parcels. The Parcel constructor reads eight longs in exactly the order writeToParcel
 * writes them, so the two must always change together.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class EventInstance(
        @SerializedName("id") var id: Long,
        @SerializedName("eventId") var eventId: Long,
        @SerializedName("begin") var begin: Long,
        @SerializedName("end") var end: Long,
        @SerializedName("endDay") var endDay: Long,
        @SerializedName("endMinute") var endMinute: Long,
        @SerializedName("startDay") var startDay: Long,
        @SerializedName("startMinute") var startMinute: Long
) : Parcelable {
    /**
     * Fields are read by position, so reordering this list without matching writeToParcel would
     * silently swap values such as begin and end.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            source.readLong(),
            source.readLong(),
            source.readLong(),
            source.readLong(),
            source.readLong(),
            source.readLong(),
            source.readLong()
    )

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeLong(eventId)
        writeLong(begin)
        writeLong(end)
        writeLong(endDay)
        writeLong(endMinute)
        writeLong(startDay)
        writeLong(startMinute)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventInstance> = object : Parcelable.Creator<EventInstance> {
            override fun createFromParcel(source: Parcel): EventInstance = EventInstance(source)
            override fun newArray(size: Int): Array<EventInstance?> = arrayOfNulls(size)
        }
    }
}
