/*
 * Stores the view and at once asks it to show the tutorial title, so attaching is what sets that
 * title.
 */
package de.meldalio.simpleactivation.sdk.ui.more

import de.meldalio.simpleactivation.sdk.R

class MoreInfoPagePresenterImpl : MoreInfoPageContract.MoreInfoPagePresenter {

    lateinit var view: MoreInfoPageContract.MoreInfoPageView

    override fun attachView(view: MoreInfoPageContract.MoreInfoPageView) {
        this.view = view
        this.view.showTitle(R.string.more_info_tutorial_title)
    }
}
