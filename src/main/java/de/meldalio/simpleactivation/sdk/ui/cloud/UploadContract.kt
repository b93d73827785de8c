package de.meldalio.simpleactivation.sdk.ui.cloud

import android.content.Intent
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.repository.model.CloudFile
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.BasePresenter

class UploadContract {

    /**
     * The presenter calls these on the main thread, because it observes on
     * AndroidSchedulers.mainThread().
     */
    interface UploadView: MvpView {
        fun showProgress()
        fun hideProgress()
        /**
         * file is null when the upload emits no file.
         */
        fun showUploadComplete(file: CloudFile?)
        /**
         * Takes a string resource; the upload screen passes its title here.
         */
        fun showErrorMessage(@StringRes titleRes: Int)
        fun showUploadFailed()
    }

    interface UploadPresenter: BasePresenter<UploadView> {
        /**
         * Uploads a file from given intent
         */
        fun uploadFromIntent(intent: Intent?)
        /**
         * Displays a picker chooser and allows a user to choose a file for upload
         */
        fun chooseFile(fragment: Fragment)
    }
}
