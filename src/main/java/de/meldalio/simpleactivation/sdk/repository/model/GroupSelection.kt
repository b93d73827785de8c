/*
 * Pairs a group id, label, icon resource and type with a mutable list of ItemSelection entries. It
 * reports whether every item is selected and counts the items. It also parcels itself, with the
 * list stored through ItemSelection.CREATOR.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable

data class GroupSelection(
  var groupId: Long,
  var text: String,
  var iconRes: Int,
  var groupType: Int = -1,
  var items: MutableList<ItemSelection>
) : Parcelable {
  /**
   * An empty group counts as not selected, because all() on an empty list would return true.
   */
  fun isGroupSelected(): Boolean = when {
    items.isEmpty() -> false
    else -> items.all { it.isSelected }
  }

  fun totalItemsCount() = items.size
  fun selectedItemsCount() = items.count { it.isSelected }

  /** Creates a selection without an icon. */
  constructor(groupId: Long, text: String, groupType: Int, items: MutableList<ItemSelection>) :
      this(groupId, text, 0, groupType, items)

  /**
   * A null string becomes "" and a null list becomes an empty mutable list, which keeps the
   * properties non-null. The read order must match writeToParcel.
   */
  constructor(source: Parcel) : this(
      source.readLong(),
      source.readString() ?: "",
      source.readInt(),
      source.readInt(),
      source.createTypedArrayList(ItemSelection.CREATOR) ?: mutableListOf())

  override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    writeLong(groupId)
    writeString(text)
    writeInt(iconRes)
    writeInt(groupType)
    writeTypedList(items)
  }

  override fun describeContents() = 0

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<GroupSelection> = object : Parcelable.Creator<GroupSelection> {
      override fun createFromParcel(source: Parcel) = GroupSelection(source)
      override fun newArray(size: Int) = arrayOfNulls<GroupSelection>(size)
    }
  }
}
