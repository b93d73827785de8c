/*
 * Carries a backup item's URI, name, path and size between Android components by implementing
 * Parcelable by hand.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class BackupInfo(
    var uri: Uri,
    var name: String = "",
    var path: String = "",
    val size: Long,
) : Parcelable {

    /**
     * Reads the fields in the same order writeToParcel writes them; a null URI or string throws
     * through the !! checks.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Uri::class.java.classLoader)!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order must match the Parcel constructor; a null parcel writes nothing.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeParcelable(uri, flags)
        parcel?.writeString(name)
        parcel?.writeString(path)
        parcel?.writeLong(size)
    }

    /**
     * Named CREATOR so that Android's Parcelable lookup can find it.
     */
    companion object CREATOR : Parcelable.Creator<BackupInfo> {
        override fun createFromParcel(parcel: Parcel): BackupInfo {
            return BackupInfo(parcel)
        }

        override fun newArray(size: Int): Array<BackupInfo?> {
            return arrayOfNulls(size)
        }
    }
}
