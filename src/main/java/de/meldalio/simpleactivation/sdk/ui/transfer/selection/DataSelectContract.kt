/*
 * Declares the two sides of the data selection screen as a presenter/view pair. The view forwards
 * user actions and fragment lifecycle events to the presenter. The presenter answers through the
 * view's setters for estimates, the category list, the select-all state, the send button, dialogs
 * and navigation.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.OperationMode
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.BasePresenter

interface DataSelectContract {

    /**
     * Attaching is inherited from BasePresenter. The two destroy callbacks let the presenter react
     * to the view's teardown and to the fragment's teardown separately.
     */
    interface DataSelectPresenter : BasePresenter<DataSelectView> {
        fun selectCategory(categoryInfo: CategoryInfo)
        fun deselectCategory(categoryInfo: CategoryInfo)
        fun selectAll()
        fun deselectAll()
        fun startProcess()
        fun cancelTransfer()
        fun onStartConfirmed()
        fun cancelBackup()
        fun onFragmentDestroyed()
        fun onFragmentViewDestroyed()
    }

    interface DataSelectView : MvpView {
        fun setEstimatedSize(value: Long)
        fun setEstimatedTime(value: Int)
        fun setAvailableSpace(value: Long)
        fun setOperationMode(operationMode: OperationMode)
        fun showSelection(categories: MutableList<CategoryInfo>)
        fun setAllSelected(allSelected: Boolean)
        fun showErrorDialog(errorMessage: Int)
        fun enableSendButton()
        fun disableSendButton()
        fun showStartProcessDialog(messageRes: Int)
        fun navigateAfterSend()
        fun uncheckSelectAll()
        fun showProcessConfirmDialog()
        fun checkSelectAll()
    }
}
