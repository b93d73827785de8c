package de.meldalio.simpleactivation.sdk.repository

import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection

/**
 * Splits one category's selected items into groups; DefaultSelectionGrouper is the implementation
 * shown here.
 */
interface SelectionGrouper {

    /**
     * Groups the given list of [ItemSelection] objects into smaller groups
     * @param category The category of the [ItemSelection] objects
     * @param items List of [ItemSelection] objects to group
     * @return Grouped list of [ItemSelection]objects
     */
    fun group(category: Category, items: List<ItemSelection>): List<GroupSelection>
}
