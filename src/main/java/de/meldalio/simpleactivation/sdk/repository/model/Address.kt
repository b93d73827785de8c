/*
 * Carries one postal address: a formatted form, an integer type, a label and its separate parts.
 * Gson fills it through the serialized names, and it is passed between Android components as a
 * Parcelable. writeToParcel writes the ten fields in declaration order, and the Parcel constructor
 * reads them back in that same order, so the single int must sit second on both sides. CREATOR
 * hands unparceling to that constructor.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmField

data class Address(
	@SerializedName("formattedAddress") var formattedAddress: String?,
	@SerializedName("type") var type: Int,
	@SerializedName("label") var label: String?,
	@SerializedName("street") var street: String?,
	@SerializedName("pobox") var pobox: String?,
	@SerializedName("neighborhood") var neighborhood: String?,
	@SerializedName("city") var city: String?,
	@SerializedName("region") var region: String?,
	@SerializedName("postcode") var postcode: String?,
	@SerializedName("country") var country: String?) : Parcelable {

	/**
	 * Every field except type is read as a nullable string; a new field must go in at the same
	 * position here and in writeToParcel, or later fields shift.
	 */
	constructor(source: Parcel) : this(
		source.readString(),
		source.readInt(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString(),
		source.readString()
	)

	override fun describeContents(): Int {
		return 0
	}

	override fun toString(): String {
		return "[Formatted address: $formattedAddress, type: $type, label: $label, street: $street, pobox: $pobox," +
						" neighborhood: $neighborhood, city: $city, region: $region, postcode: $postcode," +
						" country: $country]"
	}


	/**
	 * With a null parcel each safe call is skipped, so nothing is written.
	 */
	override fun writeToParcel(parcel: Parcel?, flags: Int) {
		parcel?.writeString(formattedAddress)
		parcel?.writeInt(type)
		parcel?.writeString(label)
		parcel?.writeString(street)
		parcel?.writeString(pobox)
		parcel?.writeString(neighborhood)
		parcel?.writeString(city)
		parcel?.writeString(region)
		parcel?.writeString(postcode)
		parcel?.writeString(country)
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<Address> = object : Parcelable.Creator<Address> {
			override fun createFromParcel(source: Parcel): Address {
				return Address(source)
			}

			override fun newArray(size: Int): Array<Address?> {
				return arrayOfNulls(size)
			}
		}
	}
}
