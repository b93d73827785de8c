/*
 * Describes one device setting with an id, text, path, an extra integer and the list of
 * SettingsType codes it belongs to. It is written to and read from JSON by Gson under fixed keys,
 * and it is passed as a Parcelable. As a Storable, it can be handled by the Persister and Restorer
 * contracts. Two derived flags classify the item by comparing its group codes with SettingsType.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class SettingsItem(@field:SerializedName("id")
                   val id: Long,
                   @field:SerializedName("text")
                   val text: String,
                   @field:SerializedName("path")
                   val path: String,
                   @field:SerializedName("additionalInfo")
                   val additionalInfo: Int,
                   @field:SerializedName("groups")
                   val groups: List<Int>) : Parcelable, Storable {

    /**
     * Reads the fields in the order that writeToParcel writes them. The groups list is filled in
     * place, and the cast is needed because readList expects a MutableList<Any?>.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            source.readString(),
            source.readString(),
            source.readInt(),
            ArrayList<Int>().apply { source.readList(this as MutableList<Any?>, Int::class.java.classLoader) }
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * True if any group code is a media code (0 to 3). For example, [4] gives false and [4, 2]
     * gives true.
     */
    val isMediaSetting: Boolean
        get() = !groups.intersect(SettingsType.mediaTypes).isEmpty()

    /**
     * True only when WALLPAPER is the single group, so [0] gives true while [0, 1] gives false.
     */
    val isWallpaperSetting: Boolean
        get() = groups.size == 1 && groups[0] == SettingsType.WALLPAPER.code

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(text)
        dest.writeString(path)
        dest.writeInt(additionalInfo)
        dest.writeList(groups)
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<SettingsItem> = object : Parcelable.Creator<SettingsItem> {
            override fun createFromParcel(source: Parcel): SettingsItem {
                return SettingsItem(source)
            }

            override fun newArray(size: Int): Array<SettingsItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
