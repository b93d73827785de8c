/*
 * Defines the single-image selection screen. The view switches between image, progress and error
 * states and shows one checkbox, while the presenter takes image-load events, select and deselect
 * requests, and the done action.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.album.selection

import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface ImageSelectionContract {
    interface ImageSelectionView : MvpView {
        fun showChecked()
        fun showUnchecked()
        fun showImage()
        fun showProgress()
        fun showError()
        fun navigateBack()
    }

    interface ImageSelectionPresenter: Presenter<ImageSelectionView> {
        fun onLoadStarted()
        fun onLoadSuccess()
        fun onLoadError()
        fun selectItem()
        fun deselectItem()
        fun onDoneClicked()
    }
}
