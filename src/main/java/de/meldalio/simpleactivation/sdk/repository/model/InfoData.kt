/*
 * Wraps a list of CategoryInfo and derives processed bytes, selected size and total size by
 * summing over the categories on every read. It turns those sums into progress percentages capped
 * at 100. Parceling stores only the category list, and equality and hashing depend only on that
 * list.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable

data class InfoData(val categoriesInfo: List<CategoryInfo>) : Parcelable {

  /**
   * readList fills the new ArrayList using CategoryInfo's class loader. The cast is needed because
   * readList takes an untyped list.
   */
  constructor(source: Parcel) : this(ArrayList<CategoryInfo>().apply {
    source.readList(this as MutableList<Any?>, CategoryInfo::class.java.classLoader)
  })

  /**
   * Returns the first category whose category field equals the argument, or null if none does.
   */
  fun getCategory(category: Category): CategoryInfo? {
    return categoriesInfo.firstOrNull { it.category == category }
  }

  /**
   * For example, processed 50 and size 200 give 0.25 * 100 = 25. If processed exceeds the size the
   * value is clamped to 100, and with a size of 0 the float division gives Infinity, which toInt
   * turns into Int.MAX_VALUE and the clamp turns into 100.
   */
  private fun computeProgress(totalSize: Long) =
      ((processed.toFloat() / totalSize) * 100).toInt().let {
        if (it < 100) it else 100
      }

  /**
   * With nothing processed the result is 0 without dividing.
   */
  fun totalProgressPercent() = if (processed == 0L) 0 else computeProgress(totalSize)

  fun selectedProgressPercent() = if (processed == 0L) 0 else computeProgress(selectedItemSize)

  // The sizes are always computed from the categories; assigned values are never read.
  var processed: Long = 0L
    get() {
      // The fold starts at 0, so an empty category list yields 0.
      return categoriesInfo.fold(0L, { sum, element ->
        sum + element.totalProcessedBytes
      })
    }

  var selectedItemSize: Long = 0L
    get() = categoriesInfo.fold(0L, { sum, element ->
      sum + element.selectedItemsSize()
    })

  var totalSize: Long = 0L
    get() = categoriesInfo.fold(0L, { sum, element ->
      sum + element.totalSize()
    })

  fun pretty() = "Process info data [Categories: $categoriesInfo}]"

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel?, flags: Int) {
    // The list is written untyped and read back by the Parcel constructor with readList.
    parcel?.writeList(categoriesInfo)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<InfoData> = object : Parcelable.Creator<InfoData> {
      override fun createFromParcel(source: Parcel): InfoData {
        return InfoData(source)
      }

      override fun newArray(size: Int): Array<InfoData?> {
        return arrayOfNulls(size)
      }
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is InfoData) return false

    // Only the category list is compared; the derived sizes follow from it.
    if (categoriesInfo != other.categoriesInfo) return false

    return true
  }

  override fun hashCode(): Int {
    return categoriesInfo.hashCode()
  }

}
