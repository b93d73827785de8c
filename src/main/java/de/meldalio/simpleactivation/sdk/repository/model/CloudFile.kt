package de.meldalio.simpleactivation.sdk.repository.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A file kept in the cloud store, as the backend lists it. uri is set on the device once the file
 * has been downloaded; it is not part of the JSON.
 *
 * Files are ordered by original name, then by id.
 */
class CloudFile(
        @SerializedName("id") val id: String,
        @SerializedName("storageReference") val storageReference: String,
        @SerializedName("originalFileName") val originalFileName: String,
        @SerializedName("originalFullPath") val originalFullPath: String
) : Parcelable, Comparable<CloudFile> {

    @Transient
    var uri: Uri? = null

    /**
     * Reads in the order writeToParcel writes: the four strings, then uri.
     */
    constructor(source: Parcel) : this(
            source.readString() ?: "",
            source.readString() ?: "",
            source.readString() ?: "",
            source.readString() ?: "") {
        uri = source.readParcelable(Uri::class.java.classLoader)
    }

    override fun compareTo(other: CloudFile): Int =
            compareValuesBy(this, other, { it.originalFileName }, { it.id })

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(storageReference)
        dest.writeString(originalFileName)
        dest.writeString(originalFullPath)
        dest.writeParcelable(uri, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CloudFile> = object : Parcelable.Creator<CloudFile> {
            override fun createFromParcel(source: Parcel): CloudFile = CloudFile(source)
            override fun newArray(size: Int): Array<CloudFile?> = arrayOfNulls(size)
        }
    }
}
