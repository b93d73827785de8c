/*
 * Handles the device-mode screen: it stores the chosen send or receive mode in AppSettings, tracks
 * the choice, then either passes the mode on or asks for whatever permissions are still denied.
 * The view is set in attachView, and the other methods reach the screen through it.
 */
package de.meldalio.simpleactivation.sdk.ui.setup

import android.content.Context
import android.content.pm.PackageManager
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.AndroidPermissionChecker
import de.meldalio.simpleactivation.sdk.business.PermissionChecker
import de.meldalio.simpleactivation.sdk.business.account.Tracker
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.repository.model.TrackingData
import de.meldalio.simpleactivation.sdk.ui.setup.DeviceModeContract.DeviceModePresenter
import de.meldalio.simpleactivation.sdk.ui.setup.DeviceModeContract.DeviceModeView

class ChooseDeviceModePresenter(private val context: Context,
                                private val preferences: AppSettings,
                                private val permissionChecker: PermissionChecker,
                                private val tracker: Tracker): DeviceModePresenter {

    /**
     * Set in attachView; calling any other method first throws because the property is still
     * uninitialized.
     */
    lateinit var view: DeviceModeView

    override fun attachView(view: DeviceModeView) {
        this.view = view
        view.setToolbarTitle(R.string.choose_device_mode_title)
    }

    override fun onResume() {
        super.onResume()
        view.showConnectionView()
    }

    override fun onPause() {
        super.onPause()
        view.hideConnectionView()
    }

    private fun refreshView() {
        updateView()
    }

    private fun updateView() {
        // Example: if two permission keys are listed and one reports PERMISSION_DENIED,
        // askPermissions receives a one-element list and the mode is not shown yet.
        if (missingPermissions.isEmpty()) {
            view.showDeviceMode(DeviceMode.getDeviceMode(preferences))
        } else {
            view.askPermissions(missingPermissions)
        }
    }

    /**
     * Recomputed on each read by asking the checker about every key of permissionMinSdks, so
     * updateView may query twice.
     */
    private val missingPermissions: List<String>
        get() = AndroidPermissionChecker.permissionMinSdks.keys
                .filter {
                    permissionChecker.checkPermissionGranted(it) == PackageManager.PERMISSION_DENIED
                }

    override fun onSendSelected() {
        // Saving before refreshView matters, because updateView reads the mode back from
        // preferences.
        DeviceMode.setDeviceMode(DeviceMode.SEND, preferences)
        tracker.trackEvent(TrackingData.Event.CHOOSE_SEND, false)
        refreshView()
    }

    override fun onReceiveSelected() {
        DeviceMode.setDeviceMode(DeviceMode.RECEIVE, preferences)
        tracker.trackEvent(TrackingData.Event.CHOOSE_RECEIVE, false)
        refreshView()
    }

    override fun onPermissionDenied() {
        view.showToast(R.string.permissions_not_granted_msg)
        view.closeScreen()
    }

    /**
     * Missing permissions are not checked again here; the fragment calls this only when all
     * results were granted.
     */
    override fun onPermissionGranted() {
        view.showDeviceMode(DeviceMode.getDeviceMode(preferences))
    }

}
