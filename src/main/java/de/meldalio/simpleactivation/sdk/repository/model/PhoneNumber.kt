/*
 * Phone number record that can be passed between Android components as a Parcelable and read or
 * written by Gson under fixed JSON keys, so renaming a property does not change the stored key.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Phone number together with its type and label, as saved to and restored from a backup.
 */
data class PhoneNumber(@field:SerializedName("number")
        var number: String?, @field:SerializedName("type")
        var type: Int, @field:SerializedName("label")
        var label: String?) : Parcelable {

    /**
     * Reads the fields in the same order that writeToParcel writes them: string, int, string.
     * Changing one order without the other shifts every later field.
     */
    constructor(source: Parcel) : this(source.readString(), source.readInt(), source.readString())

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "[Number: $number, type: $type, label: $label" + "]"
    }

    /**
     * The safe calls mean a null parcel writes nothing and raises no error.
     */
    override fun writeToParcel(parcel: Parcel?, i: Int) {
        parcel?.writeString(number)
        parcel?.writeInt(type)
        parcel?.writeString(label)
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<PhoneNumber> = object : Parcelable.Creator<PhoneNumber> {
            override fun createFromParcel(source: Parcel): PhoneNumber {
                return PhoneNumber(source)
            }

            override fun newArray(i: Int): Array<PhoneNumber?> {
                return arrayOfNulls(i)
            }
        }
    }
}
