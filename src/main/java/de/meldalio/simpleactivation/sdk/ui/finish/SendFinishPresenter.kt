/*
 * Backs the end-of-send screen. It records a view-tracking event on create and sets the screen
 * message when a view attaches. On closeApp it records a close event, notifies AppManager and asks
 * the view to finish. Only attachView sets the lateinit view, so attachView must run before
 * closeApp.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import android.content.Context
import android.os.Bundle
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.account.AppManager
import de.meldalio.simpleactivation.sdk.business.account.Tracker
import de.meldalio.simpleactivation.sdk.repository.model.TrackingData

/**
 * Implementation of the {@link SendFinishContract.SendPresenter} interface.
 */
class SendFinishPresenter constructor(private val context: Context,
													  private val appManager: AppManager, private val tracker: Tracker) : SendFinishContract.SendPresenter {

	lateinit var view: SendFinishContract.SendView

	override fun start() {
		super.start()
	}

    override fun saveState(outState: Bundle) {
        super.saveState(outState)
    }

    /**
     * The view is stored and shows the transferred-content message at once, so every attach sets
     * the message again.
     */
    override fun attachView(view: SendFinishContract.SendView) {

        this.view = view

        this.view.showMessageRes(R.string.content_transferred_text)
    }

	override fun stop() {
		super.stop()
	}

	override fun create(bundle: Bundle?) {
		super.create(bundle)
		// Tracked once per presenter, not on every start.
		tracker.trackEvent(TrackingData.View.SEND_FINISH, true)
	}

	override fun resume() {
		super.resume()
	}

	override fun pause() {
		super.pause()
	}

	override fun destroy() {
		super.destroy()
	}

	/**
	 * Tracking and onCloseApp both run before view.finishActivity, so they still happen even
	 * though the view leaves right after.
	 */
	override fun closeApp() {

		tracker.trackEvent(TrackingData.Event.CLOSE_APP_SEND, false)

		appManager.onCloseApp()
		view.finishActivity()
	}
}
