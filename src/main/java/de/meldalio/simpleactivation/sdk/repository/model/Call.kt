/*
 * Call is a data class for one call record that Gson can map to and from JSON through the
 * SerializedName keys and that Android can pass inside a Parcel. writeToParcel writes the ten
 * fields in declaration order, and the Parcel constructor reads them back in exactly that order
 * with matching types. Adding, removing or reordering a field therefore means changing both
 * together. CREATOR is exposed as a static field through JvmField, because the Parcelable
 * mechanism looks it up by that name.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Call(
        @SerializedName(value = "id")
        var id: Long,
        @SerializedName(value = "cachedName")
        var cachedName: String?,
        @SerializedName(value = "cachedNumberLabel")
        var cachedNumberLabel: String?,
        @SerializedName(value = "cachedNumberType")
        var cachedNumberType: Int,
        @SerializedName(value = "date")
        var date: Long,
        @SerializedName(value = "duration")
        var duration: Long,
        @SerializedName(value = "isRead")
        var isRead: Int,
        @SerializedName(value = "new")
        var new: Int,
        @SerializedName(value = "number")
        var number: String?,
        @SerializedName(value = "type")
        var type: Int

) : Parcelable, Storable {
    /**
     * Reads values by position only, so one mismatch in order or type against writeToParcel shifts
     * every value read after it.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            source.readString(),
            source.readString(),
            source.readInt(),
            source.readLong(),
            source.readLong(),
            source.readInt(),
            source.readInt(),
            source.readString(),
            source.readInt()
    )

    /**
     * Returns 0 because the parcel carries no file descriptors or other special objects.
     */
    override fun describeContents() = 0

    /**
     * If parcel is null, each safe call skips its write, so nothing is written and no error is
     * raised.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id)
        parcel?.writeString(cachedName)
        parcel?.writeString(cachedNumberLabel)
        parcel?.writeInt(cachedNumberType)
        parcel?.writeLong(date)
        parcel?.writeLong(duration)
        parcel?.writeInt(isRead)
        parcel?.writeInt(new)
        parcel?.writeString(number)
        parcel?.writeInt(type)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Call> = object : Parcelable.Creator<Call> {
            override fun createFromParcel(source: Parcel): Call = Call(source)
            // Returns an array of the requested size filled with nulls, which the Parcel code uses
            // when it reads arrays of Call.
            override fun newArray(size: Int): Array<Call?> = arrayOfNulls(size)
        }
    }
}
