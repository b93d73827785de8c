/*
 * Navigation requests that selection screens send to their host: start the send transfer, or open
 * a category, group or item picker.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection

interface TransferView {

    fun showSendSelection()

    fun showCategory(categoryInfo: CategoryInfo)

    fun showGroup(groupSelection: GroupSelection)

    fun showItems(itemSelection: ItemSelection)
}
