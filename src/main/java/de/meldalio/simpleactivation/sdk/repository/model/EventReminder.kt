/*
 * Reminder record that Gson serializes under the annotated names and Parcel stores as two longs
 * followed by two ints. The constructor and writeToParcel must keep the same order and types.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class EventReminder(
        @SerializedName("id") var id: Long,
        @SerializedName("eventId") var eventId: Long,
        @SerializedName("minutes") var minutes: Int,
        @SerializedName("method") var method: Int
) : Parcelable {
    /**
     * Reading an int where a long was written would shift every later field out of place.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            source.readLong(),
            source.readInt(),
            source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeLong(eventId)
        writeInt(minutes)
        writeInt(method)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventReminder> = object : Parcelable.Creator<EventReminder> {
            override fun createFromParcel(source: Parcel): EventReminder = EventReminder(source)
            // Gives an all-null array of the requested size for Parcel to fill.
            override fun newArray(size: Int): Array<EventReminder?> = arrayOfNulls(size)
        }
    }
}
