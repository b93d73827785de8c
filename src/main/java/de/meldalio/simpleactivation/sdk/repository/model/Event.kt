package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A dated event of a contact, e.g. a birthday. The date is kept as the text the provider stores;
 * the constructor takes it as formattedDate, the restorer reads it as startDate.
 */
class Event(formattedDate: String?,
            @SerializedName("type") var type: Int,
            @SerializedName("label") var label: String?) : Parcelable {

    @SerializedName("startDate") var startDate: String? = formattedDate

    /**
     * Reads in the order writeToParcel writes: date, type, label.
     */
    constructor(source: Parcel) : this(source.readString(), source.readInt(), source.readString())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(startDate)
        dest?.writeInt(type)
        dest?.writeString(label)
    }

    override fun toString(): String {
        return "[Date: $startDate, type: $type, label: $label]"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Event> = object : Parcelable.Creator<Event> {
            override fun createFromParcel(source: Parcel): Event = Event(source)
            override fun newArray(size: Int): Array<Event?> = arrayOfNulls(size)
        }
    }
}
