/*
 * Presenter for the app info screen that keeps the attached view and sets its title on attach. It
 * forwards each button event to the view's opposite-named method, so the fragment's handlers
 * decide where navigation goes.
 */
package de.meldalio.simpleactivation.sdk.ui.welcome

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContract.AppInfoPresenter
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContract.AppInfoView

class AppInfoPresenterImpl(private val preferences: AppSettings) : AppInfoPresenter {

    /**
     * Only attachView sets this, so either click method called before it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var view: AppInfoView

    override fun attachView(view: AppInfoView) {
        this.view = view
        view.showToolbarBack(R.string.app_info_title)
    }

    override fun onMoreInfoClicked() {
        view.onNextClicked()
    }

    override fun onNextClicked() {
        view.onMoreInfoClicked()
    }
}
