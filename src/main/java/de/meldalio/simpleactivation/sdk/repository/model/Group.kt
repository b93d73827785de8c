/*
 * Holds one group's title, notes, visibility and sync flag, with Gson mapping each property to the
 * JSON key in its annotation. The group can be passed through an Android Parcel. writeToParcel
 * writes title, notes, visibility and shouldSync in that order, and the Parcel constructor reads
 * them back in the same order, so both must change together. The platform rebuilds instances
 * through CREATOR.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Value class for group data.
 *
 */
data class Group(
  /** The name of the group. */
  @SerializedName("title") var title: String?,
  /** Notes of the group. */
  @SerializedName("notes") var notes: String?,
  /** Defines if the group is visible. */
  @SerializedName("visibility") var visibility: Int,
  /** Defines if the group should be synced. */
  @SerializedName("sync") var shouldSync: Int
) : Parcelable {

  constructor(source: Parcel) : this(
      source.readString(),
      source.readString(),
      source.readInt(),
      source.readInt()
  ) {
  }

  /**
   * When the parcel is null, nothing is written at all.
   */
  override fun writeToParcel(parcel: Parcel?, flags: Int) {
    parcel?.writeString(title)
    parcel?.writeString(notes)
    parcel?.writeInt(visibility)
    parcel?.writeInt(shouldSync)
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Group) return false

    return title == other.title
        && notes == other.notes
        && visibility == other.visibility
        && shouldSync == other.shouldSync
  }

  override fun hashCode(): Int {
    // Null strings count as 0, and each field is folded in by multiplying by 31. For example,
    // title and notes null, visibility 1 and shouldSync 0 give 0, then 0, then 1, then 31.
    var result = title?.hashCode() ?: 0
    result = 31 * result + (notes?.hashCode() ?: 0)
    result = 31 * result + visibility
    result = 31 * result + shouldSync
    return result
  }

  override fun toString(): String =
      "[Name: $title, Notes: $notes, Is visible: $visibility, Should sync: $shouldSync]"

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Group> = object : Parcelable.Creator<Group> {
      override fun createFromParcel(source: Parcel): Group {
        return Group(source)
      }

      // The returned array holds only nulls; the platform fills it with unparceled groups.
      override fun newArray(size: Int): Array<Group?> {
        return arrayOfNulls(size)
      }
    }
  }

}
