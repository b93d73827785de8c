/*
 * Splits a category's item selections into GroupSelection lists for display. Each branch buckets
 * items into an insertion-ordered map, keyed by the integer groupType for contacts, settings, SMS
 * and call log, or by the additionalInfo string for music, images and videos, and then turns each
 * bucket into a group. Contacts and settings resolve the key through ContactType or SettingsType
 * to a string resource and header id, while SMS and call log map it to a HistoryPeriod. Any other
 * category yields an empty list.
 */
package de.meldalio.simpleactivation.sdk.repository

import android.content.Context
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.ContactType
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.repository.model.SettingsType

class DefaultSelectionGrouper(private val appContext: Context) : SelectionGrouper {

    class ItemTextComparator : Comparator<ItemSelection> {

        override fun compare(o1: ItemSelection, o2: ItemSelection): Int {
            return compareValues(o1.itemInfo.item.text, o2.itemInfo.item.text)
        }
    }

    override fun group(category: Category, items: List<ItemSelection>): List<GroupSelection> {
        val result: MutableList<GroupSelection> = mutableListOf()
        if (category == Category.CONTACTS) {
            val groupMap: MutableMap<Int?, MutableList<ItemSelection>> = mutableMapOf()
            for (item in items) {
                val groupType = item.itemInfo.item.groupType
                groupMap.getOrPut(groupType) { mutableListOf() }.add(item)
            }
            // mutableMapOf keeps insertion order, so groups follow the first appearance of each
            // groupType and their ids are positions; groupTypes 2, 0, 2 give group 2 with id 0 and
            // group 0 with id 1.
            for ((pos, group) in groupMap.entries.withIndex()) {
                // Every contact needs a non-null groupType that is a valid ContactType ordinal,
                // otherwise this throws.
                val groupType = group.key!!
                val contactType = ContactType.values()[groupType]
                val name = appContext.getString(contactType.textId)
                val headerId = contactType.resId
                // Only contact groups are sorted by item text; the other branches keep input
                // order.
                val groupItems = group.value.sortedWith(ItemTextComparator())
                result.add(GroupSelection(pos.toLong(), name, headerId, groupType, groupItems.toMutableList()))
            }
        } else if (category == Category.SMS || category == Category.CALL_LOG) {
            var groupTypes = mutableListOf<Int>()
            val groupMap: MutableMap<Int?, MutableList<ItemSelection>> = mutableMapOf()
            for (item in items) {
                val groupType = item.itemInfo.item.groupType
                groupMap.getOrPut(groupType) { mutableListOf() }.add(item)
            }
            for (group in groupMap.entries) {
                val groupType = group.key!!
                groupTypes.add(groupType)

                // groupType is a HistoryPeriod ordinal, and that ordinal serves as both id and
                // group type, so ids stay fixed per period.
                val dateGroupType = HistoryPeriod.values()[groupType]
                result.add(
                    GroupSelection(
                        dateGroupType.ordinal.toLong(), appContext.getString(dateGroupType.labelRes), dateGroupType.ordinal, group.value
                    )
                )
            }

            // Periods without any items still get an empty group
            groupTypes.let {
                val allGroupTypes = HistoryPeriod.values()
                // Present periods come first in the order seen, then missing ones in enum order:
                // with three periods and items only in period 1, the result is 1, 0, 2.
                val fiteredTypes = allGroupTypes.filter { type -> !it.contains(type.ordinal) }
                for (type in fiteredTypes) {
                    result.add(
                        GroupSelection(type.ordinal.toLong(), appContext.getString(type.labelRes), type.ordinal, mutableListOf())
                    )
                }
            }
        } else if (category == Category.MUSIC) {
            // additionalInfo is the grouping key and the group name; items without it share one
            // group with an empty name.
            val groupMap = mutableMapOf<String?, MutableList<ItemSelection>>()
            for (item in items) {
                val additionalInfo = item.itemInfo.item.additionalInfo
                groupMap.getOrPut(additionalInfo) { mutableListOf() }.add(item)
            }
            for ((pos, group) in groupMap.entries.withIndex()) {
                val albumName = group.key
                // Group id and group type are both the position in the map.
                result.add(GroupSelection(pos.toLong(), albumName ?: "", pos, group.value))
            }
        } else if (category == Category.IMAGES || category == Category.VIDEOS) {
            val groupMap = mutableMapOf<String?, MutableList<ItemSelection>>()
            for (item in items) {
                val additionalInfo = item.itemInfo.item.additionalInfo
                groupMap.getOrPut(additionalInfo) { mutableListOf() }.add(item)
            }
            // Same additionalInfo bucketing as music, with the null key named by an empty string.
            for ((pos, group) in groupMap.entries.withIndex()) {
                val albumName = group.key
                result.add(GroupSelection(pos.toLong(), albumName ?: "", pos, group.value))
            }
        } else if (category == Category.SETTINGS) {
            val groupMap: MutableMap<Int?, MutableList<ItemSelection>> = mutableMapOf()
            for (item in items) {
                val groupType = item.itemInfo.item.groupType
                groupMap.getOrPut(groupType) { mutableListOf() }.add(item)
            }
            for ((pos, group) in groupMap.entries.withIndex()) {
                val groupType = group.key!!
                val settingType = SettingsType.fromCode(groupType)
                // Groups whose code SettingsType.fromCode does not resolve are dropped with their
                // items but still use up a position, so codes 5, 99, 7 with 99 unresolved give ids
                // 0 and 2.
                settingType?.let {
                    result.add(GroupSelection(pos.toLong(), appContext.getString(it.textId), it.resId, groupType, group.value))
                }
            }
        }
        return result
    }

}
