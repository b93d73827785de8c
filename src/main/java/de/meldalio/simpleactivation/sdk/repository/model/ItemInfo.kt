/*
 * Pairs an Item with a size in bytes and parcels them as the item followed by the size as a long.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable

data class ItemInfo(
    val item : Item,
	val sizeBytes : Long = 0
) : Parcelable {

	constructor(parcel: Parcel) : this(
		parcel.readParcelable<Item>(Item::class.java.classLoader)!!,
		parcel.readLong(),
	)

	override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeParcelable(item, 0)
        parcel?.writeLong(sizeBytes)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object {

		@JvmField
		val CREATOR = object : Parcelable.Creator<ItemInfo> {
			override fun createFromParcel(parcel: Parcel): ItemInfo {
				return ItemInfo(parcel)
			}

			override fun newArray(size: Int): Array<ItemInfo?> {
				return arrayOfNulls(size)
			}
		}
	}
}
