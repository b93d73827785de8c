/*
 * Models one SMS message as a data class that Gson can map by the SerializedName keys and that
 * Android can pass between components as a Parcelable. writeToParcel writes the fields in a fixed
 * order, and the Parcel constructor reads them back in that same order; CREATOR calls that
 * constructor when the system rebuilds an Sms. Nullable Int and Long fields are written as -1 when
 * null, so after a round trip they hold -1 rather than null, while nullable Strings keep their
 * null.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Sms(   @SerializedName("id")
                  var id: Long,
                  @SerializedName("address")
                  var address: String?,
                  @SerializedName("body")
                  var body: String?,
                  @SerializedName("date")
                  var date: Long,
                  @SerializedName("dateSent")
                  var dateSent: Long,
                  @SerializedName("errorCode")
                  var errorCode: Int?,
                  @SerializedName("locked")
                  var locked: Int,
                  @SerializedName("person")
                  var person: Int?,
                  @SerializedName("read")
                  var read: Int,
                  @SerializedName("seen")
                  var seen: Int,
                  @SerializedName("subject")
                  var subject: String?,
                  @SerializedName("type")
                  var type: Int,
                  @SerializedName("protocol")
                  var protocol: Int?,
                  @SerializedName("reply_path_present")
                  var replyPathPresent: Int?,
                  @SerializedName("service_center")
                  var serviceCenter: String?,
                  @SerializedName("status")
                  var status: Int?,
                  @SerializedName("sub_id")
                  var subscriptionId: Long?,
                  @SerializedName("thread_id")
                  var threadId: Int?
) : Parcelable, Storable {
    // Reads must follow writeToParcel's order and types exactly, because swapping two reads shifts
    // every later field. Each Int? and Long? slot is filled from a plain readInt or readLong, so
    // none of them is null here.
    constructor(source: Parcel) : this(
            source.readLong(),
            source.readString(),
            source.readString(),
            source.readLong(),
            source.readLong(),
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readString(),
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readString(),
            source.readInt(),
            source.readLong(),
            source.readInt()
    )

    // Zero means the parcel carries no file descriptors.
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(address)
        writeString(body)
        writeLong(date)
        writeLong(dateSent)
        // Null becomes -1 because writeInt takes no null, and the same sentinel is used for every
        // nullable number below.
        writeInt(errorCode ?: -1)
        writeInt(locked)
        writeInt(person ?: -1)
        writeInt(read)
        writeInt(seen)
        writeString(subject)
        writeInt(type)
        writeInt(protocol ?: -1)
        writeInt(replyPathPresent ?: -1)
        writeString(serviceCenter)
        writeInt(status ?: -1)
        writeLong(subscriptionId ?: -1L)
        writeInt(threadId ?: -1)
        // Makes the with block, and so the expression body, yield Unit to match the override.
        Unit
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Sms> = object : Parcelable.Creator<Sms> {
            override fun createFromParcel(source: Parcel): Sms = Sms(source)
            override fun newArray(size: Int): Array<Sms?> = arrayOfNulls(size)
        }
    }
}
