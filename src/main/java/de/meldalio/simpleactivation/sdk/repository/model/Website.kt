/*
 * Parcelable web address entry with a URL, a numeric type and a label, whose fields Gson maps
 * through their SerializedName keys. The Parcel constructor and writeToParcel must keep the same
 * field order, or values land in the wrong fields.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Website(@SerializedName("url") var url: String?,
                   @SerializedName("type") var type: Int,
                   @SerializedName("label") var label: String?) : Parcelable {

    /**
     * Reads url, type and label in the order writeToParcel writes them.
     */
    constructor(source: Parcel) : this(source.readString(), source.readInt(), source.readString())

    override fun describeContents() = 0

    override fun toString(): String {
        return "[Url: $url, type: $type, label: $label]"
    }

    /**
     * When dest is null, nothing is written.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(url)
        dest?.writeInt(type)
        dest?.writeString(label)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Website> = object : Parcelable.Creator<Website> {
            override fun createFromParcel(source: Parcel): Website = Website(source)
            override fun newArray(size: Int): Array<Website?> = arrayOfNulls(size)
        }
    }
}
