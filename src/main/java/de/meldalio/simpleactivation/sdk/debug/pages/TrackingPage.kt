package de.meldalio.simpleactivation.sdk.debug.pages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.account.Tracker
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import javax.inject.Inject

/**
 * Drawer page mirroring the Tracker enabled flag in two radio buttons. The lifecycle hooks are
 * no-ops.
 */
class TrackingPage {

    @Inject
    lateinit var analyticsTracker: Tracker

    fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.dev_tracking_layout, parent, false)

        val enableTrackingRadioButton: RadioButton =
            view.findViewById(R.id.enableTrackingRadioButton)
        val disableTrackingRadioButton: RadioButton =
            view.findViewById(R.id.disableTrackingRadioButton)

        // Pre-checking via isChecked does not fire the click listeners below, so showing the page
        // changes nothing.
        if (analyticsTracker.isTrackingEnabled()) {
            enableTrackingRadioButton.isChecked = true
        } else {
            disableTrackingRadioButton.isChecked = true
        }

        // Each click calls the tracker, even when that option was already selected.
        enableTrackingRadioButton.setClickListenerSafe(View.OnClickListener {
            analyticsTracker.enableTracking()
        })

        disableTrackingRadioButton.setClickListenerSafe(View.OnClickListener {
            analyticsTracker.disableTracking()
        })

        return view
    }

    fun onOpened() {
        // Nothing to do
    }

    fun onClosed() {
        // Nothing to do
    }

    fun onPause() {
        // Nothing to do
    }

    fun onResume() {
        // Nothing to do
    }

    fun onStart() {
        // Nothing to do
    }

    fun onStop() {
        // Nothing to do
    }
}
