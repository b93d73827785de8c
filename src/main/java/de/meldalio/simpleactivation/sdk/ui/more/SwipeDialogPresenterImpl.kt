/*
 * On an OK click it clears the credentials in AppSettings, then dismisses the view; attachView
 * must be called first, since view is lateinit.
 */
package de.meldalio.simpleactivation.sdk.ui.more

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings

class SwipeDialogPresenterImpl(
        private val preferences: AppSettings)
    : SwipeDialogContract.SwipeDialogPresenter {

    lateinit var view: SwipeDialogContract.SwipeDialogView

    override fun attachView(view: SwipeDialogContract.SwipeDialogView) {
        this.view = view
    }

    override fun onOkClicked() {
        preferences.clearCredentials()
        view.dismissDialog()
    }
}
