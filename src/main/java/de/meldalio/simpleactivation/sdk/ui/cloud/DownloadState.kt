/*
 * Defines the per-file download states and how each one is written to and read from a Parcel.
 */
package de.meldalio.simpleactivation.sdk.ui.cloud

import android.os.Parcel
import android.os.Parcelable

enum class DownloadState: Parcelable {
    UNKNOWN,
    INITIALIZED,
    STARTED,
    FAILED,
    COMPLETED,
    WRITTEN_ON_DISK;

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeInt(this.ordinal)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<DownloadState> = object : Parcelable.Creator<DownloadState> {
            // A state is stored as its ordinal, so reordering or inserting constants changes which
            // state a saved number restores to.
            override fun createFromParcel(source: Parcel): DownloadState = DownloadState.values()[source.readInt()]
            override fun newArray(size: Int): Array<DownloadState?> = arrayOfNulls(size)
        }
    }
}
