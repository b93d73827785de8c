package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * This is the data class for an email address.
 *
 * @param address The email address
 * @param type    The Id which defines the type of the address.
 * @param label   The label which identifies the type
 */
data class Email(
        @SerializedName("address")
        var address : String?,
        /** The Id which defines the type of this email address. */
        @SerializedName("type")
        var type : Int,
        @SerializedName("label")
        var label : String?
) : Parcelable {

    /**
     * Fields are read in the order writeToParcel writes them: address, type, label. Changing the
     * order on one side only corrupts the rebuilt object.
     */
    constructor(source: Parcel) : this(
            address = source.readString(),
            type = source.readInt(),
            label = source.readString()
    )

    override fun describeContents(): Int = 0


    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is Email) return false

        if (address != other.address) return false
        if (type != other.type) return false
        if (label != other.label) return false

        return true
    }

    override fun hashCode(): Int {
        val result = address?.hashCode() ?: 0
        // This uses the same fields equals compares, with null counting as 0. For example, null
        // address and label with type 2 give 31*(31*0+2)+0 = 62.
        return 31 * (31 * result + type) + (label?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "[Address: $address, type: $type, label: $label]"
    }

    /**
     * A null parcel writes nothing.
     */
    override fun writeToParcel(parcel: Parcel?, i: Int) {
        parcel?.writeString(address)
        parcel?.writeInt(type)
        parcel?.writeString(label)
    }


    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Email> = object : Parcelable.Creator<Email> {
            override fun createFromParcel(source: Parcel): Email {
                return Email(source)
            }

            override fun newArray(size: Int): Array<Email?> {
                return arrayOfNulls(size)
            }
        }
    }
}
