/*
 * Screen actions that ReceiveDataActivity implements for category, transfer and overview views.
 */
package de.meldalio.simpleactivation.sdk.ui.receive

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo

interface ReceiveView {

    fun showCategory(categoryInfo: CategoryInfo)

    fun showTransfer()

    fun showOverview()
}
