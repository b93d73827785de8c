/*
 * On each onStart it shows the swipe dialog while AppSettings reports not registered; attachView
 * must come first, because the lateinit view is read unchecked.
 */
package de.meldalio.simpleactivation.sdk.ui.more

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings

class MoreInfoTutorialPresenterImpl(
        private val preferences: AppSettings)
    : MoreInfoTutorialContract.MoreInfoTutorialPresenter {

    lateinit var view: MoreInfoTutorialContract.MoreInfoTutorialView

    override fun attachView(view: MoreInfoTutorialContract.MoreInfoTutorialView) {
        this.view = view
    }

    override fun onStart() {
        super.onStart()
        if (!preferences.isRegistered()) {
            view.showSwipeDialog()
        }
    }
}
