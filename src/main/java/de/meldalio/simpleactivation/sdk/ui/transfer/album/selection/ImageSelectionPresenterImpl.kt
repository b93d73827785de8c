/*
 * Holds one item's selection flag and turns events into view states. Load events map to progress,
 * image or error, and select or deselect set the flag and then update the checkbox. attachView
 * must run before any other call, because view is lateinit.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.album.selection

import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection

class ImageSelectionPresenterImpl(private val itemSelection: ItemSelection) : ImageSelectionContract.ImageSelectionPresenter {

    lateinit var view: ImageSelectionContract.ImageSelectionView

    override fun start() {
        super.start()
        updateView()
    }

    override fun attachView(view: ImageSelectionContract.ImageSelectionView) {
        this.view = view
    }

    /**
     * Derives the checkbox state only from the flag, so start restores the right state.
     */
    private fun updateView() {
        when {
            itemSelection.isSelected -> {
                this.view.showChecked()
            }
            else -> {
                this.view.showUnchecked()
            }
        }
    }

    override fun onLoadStarted() {
        this.view.showProgress()
    }

    override fun onLoadSuccess() {
        this.view.showImage()
    }

    override fun onLoadError() {
        this.view.showError()
    }

    override fun selectItem() {
        this.itemSelection.isSelected = true
        updateView()
    }

    override fun deselectItem() {
        this.itemSelection.isSelected =  false
        updateView()
    }

    override fun onDoneClicked() {
        this.view.navigateBack()
    }

}
