/*
 * Holds one listed entry with its label, icon resource, locations and group, and lets Android pass
 * it between components through a Parcel. The three convenience constructors fill any unset
 * strings with empty text and set groupType to -1. The Parcel constructor and writeToParcel must
 * keep the same field order.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable

open class Item : Parcelable {
	val id: Int
	val text: String
	val iconRes: Int
	var path: String
	var uri: String
	val additionalInfo: String
	val groupType: Int

	var additionalUri: String

	constructor(id: Int, text: String, iconRes: Int) {
		this.id = id
		this.text = text
		this.iconRes = iconRes
		this.path = ""
		this.uri = ""
		this.additionalInfo = ""
		// -1 marks an item that belongs to no group, and the full constructor uses the same
		// default.
		this.groupType = -1
		this.additionalUri = ""
	}

	constructor(id: Int, text: String, iconRes: Int, uri: String) {
		this.id = id
		this.text = text
		this.iconRes = iconRes
		this.path = ""
		this.uri = uri
		this.additionalInfo = ""
		this.groupType = -1
		this.additionalUri = ""
	}

	constructor(
		id: Int,
		text: String,
		iconRes: Int,
		path: String,
		uri: String,
		additionalInfo: String,
		groupType: Int = -1,
		additionalUri: String = ""
	) {
		this.id = id
		this.text = text
		this.iconRes = iconRes
		this.path = path
		this.uri = uri
		this.additionalInfo = additionalInfo
		this.groupType = groupType
		this.additionalUri = additionalUri
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. additionalUri is not part
	 * of the parcel, so after a round trip it is always empty.
	 */
	constructor(`in`: Parcel) {
		this.id = `in`.readInt()
		this.text = `in`.readString()
		this.iconRes = `in`.readInt()
		this.path = `in`.readString()
		this.uri = `in`.readString()
		this.additionalInfo = `in`.readString()
		this.groupType = `in`.readInt()
		this.additionalUri = ""
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeInt(this.id)
		dest.writeString(this.text)
		dest.writeInt(this.iconRes)
		dest.writeString(this.path)
		dest.writeString(this.uri)
		dest.writeString(this.additionalInfo)
		dest.writeInt(this.groupType)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object {

		@JvmField
		val CREATOR: Parcelable.Creator<Item> = object : Parcelable.Creator<Item> {
			override fun createFromParcel(source: Parcel): Item {
				return Item(source)
			}

			override fun newArray(size: Int): Array<Item?> {
				return arrayOfNulls(size)
			}
		}
	}
}
