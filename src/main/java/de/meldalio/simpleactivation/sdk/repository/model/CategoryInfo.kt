/*
 * Tracks the selectable items of one category and the progress of processing them. Selection state
 * lives on each ItemSelection, and the queries filter it on demand. Several entries can share one
 * item id; for CALL_LOG and SMS these are told apart by groupType against HistoryPeriod. Counts
 * and sizes therefore dedupe by id and keep the first entry. processedItems and processedBytes are
 * not written to a Parcel, so a parcelled copy restarts at zero.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable

import de.meldalio.simpleactivation.sdk.repository.HistoryPeriod

data class CategoryInfo(
		val category: Category,
		var itemsInfoSelection: List<ItemSelection>,
		var processedItems: Int = 0,
		var processedBytes: Long = 0)
	: Parcelable {

	/**
	 * Only the category and the list are read, in the order writeToParcel writes them; the
	 * processed counters default to 0.
	 */
	constructor(source: Parcel) : this(
			source.readParcelable<Category>(Category::class.java.classLoader),
			ArrayList<ItemSelection>().apply { source.readList(this as MutableList<Any?>, ItemSelection::class.java.classLoader) })

	constructor(category: Category, items: List<ItemSelection>) : this(category, items, 0, 0L)

	fun addProcessedBytes(bytes: Long) {
		processedBytes += bytes
	}

	fun allItemsCount(): Int = itemsInfoSelection.distinctBy { it.itemInfo.item.id }.size

	/**
	 * For CALL_LOG and SMS, each item id needs only one selected entry. For example, ids 1,1,2
	 * with flags true,false,true give true. An empty list gives false.
	 */
	fun allItemsSelected(): Boolean {
		if (itemsInfoSelection.isNotEmpty()) {
			return when (category) {
				Category.CALL_LOG, Category.SMS -> {
					itemsInfoSelection.groupBy { it.itemInfo.item.id }.all { it.value.any { item -> item.isSelected } }
				}
				else -> {
					itemsInfoSelection.all { it.isSelected }
				}
			}
		}
		return false
	}

	fun allSelectedItems(): List<ItemSelection> = itemsInfoSelection.filter { it.isSelected }

	fun clearProcessedData() {
		processedItems = 0
		processedBytes = 0
		itemsInfoSelection = emptyList()
	}

	/**
	 * With an empty list, all returns true.
	 */
	fun isCategoryRestored(): Boolean = itemsInfoSelection.all { it.isRestored }

	fun isCategorySelected(): Boolean = itemsInfoSelection.any { it.isSelected }

	/**
	 * totalSize is 0 for an empty list, so it counts as completed even with nothing processed.
	 */
	fun isCompleted(): Boolean = processedBytes >= totalSize()

	/**
	 * Zero processed bytes returns 0 without dividing. For example, 512 of 2048 bytes gives 25.
	 */
	fun progressPercent(): Int =
		when (processedBytes) {
			0L -> 0
			else -> ((processedBytes.toFloat() / totalSize().toFloat()) * 100).toInt()
		}

	/**
	 * Selecting CALL_LOG or SMS turns on only the HistoryPeriod.ALL entries and turns off the
	 * other periods. Deselecting clears every entry.
	 */
	fun selectCategory(selected: Boolean) {
		if (category == Category.CALL_LOG || category == Category.SMS) {
			if (selected) {
				itemsInfoSelection.filter { it.itemInfo.item.groupType == HistoryPeriod.ALL.ordinal }
						.forEach { it.isSelected = selected }

				itemsInfoSelection.filter { it.itemInfo.item.groupType != HistoryPeriod.ALL.ordinal }
						.forEach { it.isSelected = !selected }
			} else {
				itemsInfoSelection.forEach { it.isSelected = selected }
			}
		} else {
			itemsInfoSelection.forEach { it.isSelected = selected }
		}
	}

	fun selectedItems(): List<ItemSelection> = itemsInfoSelection.filter { it.isSelected }.distinctBy { it.itemInfo.item.id }

	fun selectedItemsCount(): Int = selectedItems().size

	/**
	 * Sums the sizes of distinct selected items, keeping the first selected entry per id.
	 */
	fun selectedItemsSize(): Long = selectedItems().fold(0L) { sum, item -> sum + item.itemInfo.sizeBytes }

	override fun describeContents(): Int = 0

	override fun toString(): String {
		return "Id: ${category.id}, items: ${itemsInfoSelection.size}, selected: ${allSelectedItems().size}"
	}

	/**
	 * When ids repeat, only the size of the first entry for each id is counted.
	 */
	fun totalSize() = itemsInfoSelection.distinctBy { it.itemInfo.item.id }.fold(0L) { sum, item -> sum + item.itemInfo.sizeBytes }

	val itemsCount: Int
		get() = itemsInfoSelection.distinctBy { it.itemInfo.item.id }.size

	val totalProcessedBytes: Long
		get() = processedBytes

	/**
	 * The processed counters are not written, so they are lost across parcelling.
	 */
	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeParcelable(category, 0)
		dest?.writeList(itemsInfoSelection)
	}

	companion object {

		@Suppress("unused")
		@JvmField
		val CREATOR: Parcelable.Creator<CategoryInfo> = object : Parcelable.Creator<CategoryInfo> {

			override fun createFromParcel(source: Parcel): CategoryInfo {
				return CategoryInfo(source)
			}

			override fun newArray(size: Int): Array<CategoryInfo?> {
				return arrayOfNulls(size)
			}
		}
	}
}
