/*
 * Stores a registration flag in the app settings: enableTracking and setupTracking both write
 * true, and disableTracking writes false. trackEvent and isTrackingEnabled instead read
 * isSyncEnabled. When that returns true, trackEvent sends a local broadcast that carries the track
 * id and the view flag, and it logs whether a broadcast was sent.
 */
package de.meldalio.simpleactivation.sdk.business.account

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import timber.log.Timber

class TrackerImpl(
        private val context: Context,
        private val broadcastManager: LocalBroadcastManager,
        private val preferences: AppSettings
) : Tracker {

    companion object {
        private var EVENT_ACTION = "SA_TRACK_EVENT"
        private var EXTRA_TRACK_ID = "SA_TRACK_ID"
        private var EXTRA_IS_VIEW = "SA_TRACK_IS_VIEW"
    }

    override fun enableTracking() {
        Timber.d("Enable tracking")

        preferences.setRegistered(true)
    }

    override fun trackEvent(trackingId: String, isView: Boolean) {
        val trackingMessage: String

        if (preferences.isSyncEnabled()) {
            // The intent goes through LocalBroadcastManager, so only receivers registered in this
            // app process get it. Its action and extra keys come from the companion values.
            val intent = Intent(EVENT_ACTION)
            intent.putExtra(EXTRA_TRACK_ID, trackingId)
            intent.putExtra(EXTRA_IS_VIEW, isView)
            broadcastManager.sendBroadcast(intent)
            trackingMessage =
                    "Broadcast [trackId: $trackingId, isView: $isView] sent to integrator"
        } else {
            trackingMessage = "Tracking disabled. No broadcast has been sent."
        }

        Timber.d(trackingMessage)
    }

    override fun disableTracking() {
        Timber.d("Disable tracking")

        preferences.setRegistered(false)
    }

    override fun isTrackingEnabled(): Boolean {
        return preferences.isSyncEnabled()
    }

    override fun setupTracking() {
        Timber.d("Setup tracking: true")

        preferences.setRegistered(true)
    }
}
