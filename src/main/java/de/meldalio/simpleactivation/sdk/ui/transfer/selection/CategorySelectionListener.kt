package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo

/**
 * Gets row taps and checkbox changes from CategoryAdapter rows. isChecked is the new state.
 */
interface CategorySelectionListener {
    /**
     * @param categoryInfo clicked category (never null)
     */
    fun onCategoryClick(categoryInfo: CategoryInfo)

    /**
     * @param categoryInfo checked element (never null)
     * @param isChecked new checked state of the checkbox
     */
    fun onCategoryChecked(categoryInfo: CategoryInfo, isChecked: Boolean)
}
