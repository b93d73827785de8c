/*
 * Debug drawer page that shows and switches analytics tracking through the injected Tracker.
 * onCreateView checks the radio button that matches isTrackingEnabled and wires the two buttons to
 * enableTracking and disableTracking. The other drawer callbacks do nothing.
 */
package de.meldalio.simpleactivation.sdk.debug.pages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.account.Tracker
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import io.palaima.debugdrawer.base.DebugModule
import javax.inject.Inject

class TrackingPage : DebugModule {

    @Inject
    lateinit var analyticsTracker: Tracker

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.dev_tracking_layout, parent, false)

        val enableTrackingRadioButton: RadioButton =
            view.findViewById(R.id.enableTrackingRadioButton)
        val disableTrackingRadioButton: RadioButton =
            view.findViewById(R.id.disableTrackingRadioButton)

        // The check shows the state only at build time; later changes made elsewhere are not
        // shown.
        if (analyticsTracker.isTrackingEnabled()) {
            enableTrackingRadioButton.isChecked = true
        } else {
            disableTrackingRadioButton.isChecked = true
        }

        enableTrackingRadioButton.setClickListenerSafe(View.OnClickListener {
            // Only the tracker is changed on click; the page keeps no state of its own.
            analyticsTracker.enableTracking()
        })

        disableTrackingRadioButton.setClickListenerSafe(View.OnClickListener {
            analyticsTracker.disableTracking()
        })

        return view
    }

    override fun onOpened() {
        // Nothing to do
    }

    override fun onClosed() {
        // Nothing to do
    }

    override fun onPause() {
        // Nothing to do
    }

    override fun onResume() {
        // Nothing to do
    }

    override fun onStart() {
        // Nothing to do
    }

    override fun onStop() {
        // Nothing to do
    }
}
