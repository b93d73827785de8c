/*
 * Holds one instant-messaging entry: its address, type, label, protocol and custom protocol, with
 * Gson mapping each property to its annotated JSON key. The entry can be passed through an Android
 * Parcel. writeToParcel writes data, type, label, protocol and customProtocol in that order, and
 * the Parcel constructor reads them in the same sequence, so the two must stay in step. CREATOR
 * lets the platform rebuild instances and arrays.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Value class for Im data.
 *
 */
data class Im (
  /** The Im address. */
  @SerializedName("data") var data: String?,
  /** Type of the Im. */
  @SerializedName("type") var type: Int,
  /** Label of the Im. */
  @SerializedName("label") var label: String?,
  /** Protocol of the Im. */
  @SerializedName("protocol") var protocol: String?,
  /** Custom protocol. */
  @SerializedName("customProtocol") var customProtocol: String?
) : Parcelable {

  constructor(source: Parcel) : this(
      source.readString(),
      source.readInt(),
      source.readString(),
      source.readString(),
      source.readString()
  ) {
  }

  /**
   * When the parcel is null, nothing is written.
   */
  override fun writeToParcel(parcel: Parcel?, flags: Int) {
    parcel?.writeString(data)
    parcel?.writeInt(type)
    parcel?.writeString(label)
    parcel?.writeString(protocol)
    parcel?.writeString(customProtocol)
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Im) return false

    // Two entries are equal only when all five fields match. Null strings match only other nulls.
    return data == other.data
        && type == other.type
        && label == other.label
        && protocol == other.protocol
        && customProtocol == other.customProtocol

  }

  override fun hashCode(): Int {
    // Each null string adds 0, and every step multiplies the running result by 31. For example,
    // data null, type 2 and every string after it null give 0, then 2, then 62, 1922 and 59582.
    var result = data?.hashCode() ?: 0
    result = 31 * result + type
    result = 31 * result + (label?.hashCode() ?: 0)
    result = 31 * result + (protocol?.hashCode() ?: 0)
    result = 31 * result + (customProtocol?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String =
      "[Data: $data, type: $type, label: $label, protocol: $protocol, customProtocol: $customProtocol]"

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Im> = object : Parcelable.Creator<Im> {
      override fun createFromParcel(source: Parcel): Im {
        return Im(source)
      }

      override fun newArray(size: Int): Array<Im?> {
        return arrayOfNulls(size)
      }
    }
  }

}
