/*
 * Wraps an ItemInfo with selection and restore flags and an optional subcategory. It parcels them
 * in the order item info, selected, restored, subcategory, and the reading constructor mirrors
 * that order.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable

data class ItemSelection(
	val itemInfo : ItemInfo,
    var isSelected : Boolean = false,
    var isRestored : Boolean = false,
	val subcategory : CategoryInfo? = null) : Parcelable {

	constructor(itemInfo: ItemInfo, info: CategoryInfo?) : this(
		itemInfo,
		false,
		false,
		info,
	)

	constructor(parcel: Parcel) : this(
		parcel.readParcelable<ItemInfo>(ItemInfo::class.java.classLoader)!!,
		parcel.readInt() == 1,
		parcel.readInt() == 1,
		parcel.readParcelable<CategoryInfo>(CategoryInfo::class.java.classLoader),
	)

	override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(itemInfo, 0)
		parcel.writeInt(if(isSelected) 1 else 0)
		parcel.writeInt(if (isRestored) 1 else 0)
		parcel.writeParcelable(subcategory, 0)
	}

	override fun describeContents(): Int {
		return 0
	}

	fun hasSubcategory() : Boolean {
		// True only when a subcategory exists and its itemsInfoSelection list is non-null with at
		// least one entry. A subcategory with an empty list counts as none.
		return subcategory != null && subcategory.itemsInfoSelection != null && subcategory.itemsInfoSelection.isNotEmpty()
	}

	companion object {
		@JvmField
	    val CREATOR = object : Parcelable.Creator<ItemSelection> {
	        override fun createFromParcel(parcel: Parcel): ItemSelection {
	            return ItemSelection(parcel)
	        }
	        override fun newArray(size: Int): Array<ItemSelection?> {
	            return arrayOfNulls(size)
	        }
	    }
	}
}
