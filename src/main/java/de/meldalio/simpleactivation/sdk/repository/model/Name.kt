package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The structured name of a contact. The constructor takes the short names of the provider
 * columns; the properties carry the long names the restorer writes back.
 */
class Name(
    display: String?,
    given: String?,
    family: String?,
    prefix: String?,
    middle: String?,
    suffix: String?,
    phoneticGiven: String?,
    phoneticMiddle: String?,
    phoneticFamily: String?
) : Parcelable {

    @SerializedName("displayName") var displayName: String? = display
    @SerializedName("givenName") var givenName: String? = given
    @SerializedName("familyName") var familyName: String? = family
    @SerializedName("prefix") var prefix: String? = prefix
    @SerializedName("middleName") var middleName: String? = middle
    @SerializedName("suffix") var suffix: String? = suffix
    @SerializedName("phoneticGivenName") var phoneticGivenName: String? = phoneticGiven
    @SerializedName("phoneticMiddleName") var phoneticMiddleName: String? = phoneticMiddle
    @SerializedName("phoneticFamilyName") var phoneticFamilyName: String? = phoneticFamily

    /**
     * Reads in the order writeToParcel writes.
     */
    constructor(source: Parcel) : this(
        source.readString(), source.readString(), source.readString(),
        source.readString(), source.readString(), source.readString(),
        source.readString(), source.readString(), source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(displayName)
        dest?.writeString(givenName)
        dest?.writeString(familyName)
        dest?.writeString(prefix)
        dest?.writeString(middleName)
        dest?.writeString(suffix)
        dest?.writeString(phoneticGivenName)
        dest?.writeString(phoneticMiddleName)
        dest?.writeString(phoneticFamilyName)
    }

    override fun toString(): String {
        return "[Display name: $displayName]"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Name> = object : Parcelable.Creator<Name> {
            override fun createFromParcel(source: Parcel): Name = Name(source)
            override fun newArray(size: Int): Array<Name?> = arrayOfNulls(size)
        }
    }
}
