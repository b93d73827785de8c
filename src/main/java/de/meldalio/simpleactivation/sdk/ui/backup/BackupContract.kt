/*
 * Declares the presenter and view pair for the backup progress screen: the presenter supplies the
 * cancel prompt text and handles cancelling, while the view shows progress, category lists and
 * titles.
 */
package de.meldalio.simpleactivation.sdk.ui.backup

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface BackupContract {
    interface BackupPresenter : Presenter<BackupView> {
        fun getCancelMessageId(): Int
        fun onCancelClicked()
    }
    interface BackupView : MvpView {
        fun showInfo(infoData: InfoData)
        fun showCategories(categoryInfoList: List<CategoryInfo>)
        fun setTitle(title: Int)
        fun destroy()
    }

}
