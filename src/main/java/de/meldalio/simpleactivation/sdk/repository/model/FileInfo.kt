/*
 * Holds a file name and path that Android can pass in a Parcel: writeToParcel writes name then
 * path, and CREATOR rebuilds the object by reading them back in that same order.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable

data class FileInfo(var name : String = String(), var path : String = String()) : Parcelable {

    /**
     * Reads the fields in the order they were written, and a null string makes the !! throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(name)
        parcel?.writeString(path)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FileInfo> = object : Parcelable.Creator<FileInfo> {
            override fun createFromParcel(parcel: Parcel): FileInfo {
                return FileInfo(parcel)
            }

            override fun newArray(size: Int): Array<FileInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
