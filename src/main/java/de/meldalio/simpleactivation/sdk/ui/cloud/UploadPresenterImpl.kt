/*
 * Uploads one file chosen through the content picker to the cloud repository and reports the
 * outcome to the upload view. chooseFile hands the fragment to the picker, and its result returns
 * through uploadFromIntent. That method opens a stream from the intent, reads the display name and
 * subscribes to uploadFile on the io scheduler, with callbacks on the main thread. At most one
 * upload subscription is held: a new upload or onStop unsubscribes the previous one. attachView
 * must run before uploadFromIntent because the view is lateinit.
 */
package de.meldalio.simpleactivation.sdk.ui.cloud

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.EmptyObserver
import de.meldalio.simpleactivation.sdk.network.ContentPicker
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.cloud.CloudRepository
import de.meldalio.simpleactivation.sdk.repository.model.CloudFile
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class UploadPresenterImpl(private val context: Context,
                          private val cloudManager: CloudRepository,
                          private val filePicker: ContentPicker): UploadContract.UploadPresenter {

    /**
     * Set only by attachView. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var view: UploadContract.UploadView
    /**
     * Stays null until the first stream opens. It then points at the latest upload, so it can be
     * cancelled.
     */
    private var uploadSubscription: Subscription? = null

    override fun onStart() {
        super.onStart()

    }

    override fun onSaveState(out: Bundle) {
        super.onSaveState(out)

    }

    override fun uploadFromIntent(intent: Intent?) {
        // Progress is shown before the stream is opened. When openStream returns null, a log
        // line follows and the progress is replaced by the failure message.
        view.showProgress()

        filePicker.openStream(intent)?.let {
            // The name is read from the intent's data Uri, which is null when the intent itself is
            // null.
            val fileName = FileUtils.helper.getDisplayName(intent?.data, this.context)
            Timber.tag("Upload").d("Upload started for file: $fileName")
            // A previous upload is cancelled first, so only the latest upload's result reaches the
            // view.
            uploadSubscription?.unsubscribe()
            // TEST_USER is passed as the cloud key for every upload.
            uploadSubscription = cloudManager.uploadFile(TEST_USER, fileName, it)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object: EmptyObserver<CloudFile>() {
                        override fun onError(e: Throwable?) {
                            Timber.tag("Upload").d("Upload failed: " + e?.message)
                            view.hideProgress()
                            view.showUploadFailed()
                        }

                        // The result may be null. It is passed to showUploadComplete unchanged.
                        override fun onNext(result: CloudFile?) {
                            Timber.tag("Upload").d("Upload complete")
                            view.hideProgress()
                            view.showUploadComplete(result)
                        }

                    })
        } ?: run {
            Timber.d("Cannot receive stream from intent")
            view.hideProgress()
            view.showUploadFailed()
        }
    }

    override fun chooseFile(fragment: Fragment) {
        filePicker.pickContent(fragment)
    }

    override fun attachView(view: UploadContract.UploadView) {
        this.view = view
        // The screen title is set through showErrorMessage, which the fragment turns into the
        // toolbar title.
        view.showErrorMessage(R.string.upload_screen_title)
    }

    override fun onStop() {
        // Unsubscribing here stops any callback from reaching the view after the screen stops.
        uploadSubscription?.unsubscribe()
        super.onStop()
    }

    override fun onRestoreState(bundle: Bundle?) {
        super.onRestoreState(bundle)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun getView(): UploadContract.UploadView {
        return this.view
    }

    companion object {
        private const val TEST_USER = "TestUser2"
    }
}
