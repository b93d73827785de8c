/*
 * Defines the MVP pair for choosing a backup to restore: the view only switches display states and
 * shows messages by resource id, while the presenter receives the picked URI, a cleared selection
 * and the start request.
 */
package de.meldalio.simpleactivation.sdk.ui.restore

import android.net.Uri
import de.meldalio.simpleactivation.sdk.repository.model.BackupInfo
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface BackupSelectionContract {

    interface BackupSelectionView : MvpView {
        fun showBackups(backupList: List<BackupInfo>)

        fun showErrorMessage(messageId: Int)

        fun showLoading()
        fun showEmptyState()
        fun showToast(messageId: Int)

        fun enableStartButton()

        fun disableStartButton()
    }

    interface BackupSelectionPresenter : Presenter<BackupSelectionView> {
        fun onBackupUriSelected(backupUri: Uri)

        fun startRestoration()

        fun clearSelection()
    }
}
