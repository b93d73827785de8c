package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Organization(
    @SerializedName("company") var company: String?,
    @SerializedName("type") var type: Int,
    @SerializedName("label") var label: String?,
    @SerializedName("title") var title: String?,
    @SerializedName("department") var department: String?,
    @SerializedName("jobDescription") var jobDescription: String?,
    @SerializedName("symbol") var symbol: String?,
    @SerializedName("phoneticName") var phoneticName: String?,
    @SerializedName("officeLocation") var officeLocation: String?,
    @SerializedName("phoneticNameStyle") var phoneticNameStyle: String?
) : Parcelable {

    /**
     * Reads in the order writeToParcel writes; type is the only int.
     */
    constructor(source: Parcel) : this(
        source.readString(), source.readInt(), source.readString(), source.readString(),
        source.readString(), source.readString(), source.readString(), source.readString(),
        source.readString(), source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(company)
        dest?.writeInt(type)
        dest?.writeString(label)
        dest?.writeString(title)
        dest?.writeString(department)
        dest?.writeString(jobDescription)
        dest?.writeString(symbol)
        dest?.writeString(phoneticName)
        dest?.writeString(officeLocation)
        dest?.writeString(phoneticNameStyle)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Organization> = object : Parcelable.Creator<Organization> {
            override fun createFromParcel(source: Parcel): Organization = Organization(source)
            override fun newArray(size: Int): Array<Organization?> = arrayOfNulls(size)
        }
    }
}
