/*
 * Holds the download state of each cloud file in a map sorted by CloudFile's natural order, and
 * carries it through a Parcel. The list adapter reads its entries by index, so that order fixes
 * the row positions.
 */
package de.meldalio.simpleactivation.sdk.ui.cloud

import android.os.Parcel
import android.os.Parcelable
import de.meldalio.simpleactivation.sdk.repository.model.CloudFile
import java.util.SortedMap

class DownloadData(val map: SortedMap<CloudFile, DownloadState>) : Parcelable {

    fun putStatus(cloudFile: CloudFile, status: DownloadState) {
        map[cloudFile] = status
    }

    /**
     * putAll overwrites the state for keys also present here and keeps keys that only this map
     * has.
     */
    fun mergeFrom(downloadData: DownloadData) {
        map.putAll(downloadData.map)
    }

    fun isEmpty(): Boolean {
        return map.isEmpty()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the count, then each key and value in turn, so two entries give 2, file1, state1,
     * file2, state2. The Parcel constructor reads in the same order, so both must change together.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        val count = map.size

        dest?.writeInt(count)

        if (count > 0) {
            for (entry in map.entries) {
                dest?.writeParcelable(entry.key, 0)
                dest?.writeParcelable(entry.value, 0)
            }
        }
    }

    /**
     * Starts from an empty sorted map, so the entries it reads are sorted again by key.
     */
    constructor(source: Parcel) : this (sortedMapOf<CloudFile, DownloadState>()) {
        val count = source.readInt()

        if (count > 0) {
            for (i in 1..count) {
                val file = source.readParcelable<CloudFile>(CloudFile::class.java.classLoader)
                val status = source.readParcelable<DownloadState>(DownloadState::class.java.classLoader)

                map[file] = status
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DownloadData> = object : Parcelable.Creator<DownloadData> {
            override fun createFromParcel(source: Parcel): DownloadData {
                return DownloadData(source)
            }

            override fun newArray(size: Int): Array<DownloadData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
