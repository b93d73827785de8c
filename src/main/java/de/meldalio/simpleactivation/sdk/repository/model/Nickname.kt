package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Nickname(@SerializedName("name") var name: String?,
                    @SerializedName("type") var type: Int,
                    @SerializedName("label") var label: String?) : Parcelable {

    /**
     * Reads in the order writeToParcel writes: name, type, label.
     */
    constructor(source: Parcel) : this(source.readString(), source.readInt(), source.readString())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(name)
        dest?.writeInt(type)
        dest?.writeString(label)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Nickname> = object : Parcelable.Creator<Nickname> {
            override fun createFromParcel(source: Parcel): Nickname = Nickname(source)
            override fun newArray(size: Int): Array<Nickname?> = arrayOfNulls(size)
        }
    }
}
