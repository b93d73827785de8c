/*
 * Declares the contract between the transfer screen and its presenter: the presenter pushes
 * progress data and category lists into the view and closes its dialog, and it receives the user's
 * cancel request.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface TransferContract {

    interface TransferView : MvpView {

        fun updateTransferInfo(infoData: InfoData)

        fun showCategories(categoryInfoList: List<CategoryInfo>)

        fun dismissDialog()

    }

    interface TransferPresenter : Presenter<TransferView> {

        fun cancelTransfer()

    }
}
