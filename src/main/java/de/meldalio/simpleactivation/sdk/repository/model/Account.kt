/*
 * Holds an account's type and name, filled by Gson through the serialized names and passed between
 * Android components as a Parcelable. The Parcel constructor reads the two strings back in the
 * order writeToParcel writes them, and CREATOR routes unparceling to that constructor.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmField

data class Account(
	@SerializedName("accountType") var accountType: String?,
	@SerializedName("accountName") var accountName: String?) : Parcelable {

	constructor(source: Parcel) : this(
		source.readString(),
		source.readString())

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		// Same order as read by the Parcel constructor
		dest.writeString(accountType)
		dest.writeString(accountName)
	}

	override fun toString(): String {
		return "Name: $accountName, type: $accountType"
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<Account> = object : Parcelable.Creator<Account> {
			// Delegates to the Parcel constructor, so type is read first and name second.
			override fun createFromParcel(source: Parcel): Account {
				return Account(source)
			}

			override fun newArray(size: Int): Array<Account?> {
				return arrayOfNulls(size)
			}
		}
	}
}
