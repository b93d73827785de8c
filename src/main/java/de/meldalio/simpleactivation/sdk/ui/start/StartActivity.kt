/*
 * Hosts the start screen and, when its fragment requests setup, opens the setup communication flow
 * activity and closes itself. It inflates the layout and installs the toolbar before placing
 * StartFragment into the container, and the fragment reaches onSetupRequested through
 * StartCallback.
 */
package de.meldalio.simpleactivation.sdk.ui.start

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.replaceFragment
import de.meldalio.simpleactivation.sdk.core.navigation.setupToolbar
import de.meldalio.simpleactivation.sdk.core.navigation.startActivityOfClass
import de.meldalio.simpleactivation.sdk.ui.CoreActivity
import de.meldalio.simpleactivation.sdk.ui.setup.SetupCommunicationFlowActivity

/**
 * Starting activity with setup communication flow navigation logic
 */
class StartActivity : CoreActivity(), StartCallback {

    override fun onSetupRequested() {

        // start setup communication flow

        startActivityOfClass(SetupCommunicationFlowActivity::class.java)
        // Finishing keeps back navigation from the setup flow from returning to this screen.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setupToolbar(toolbar)

        // add first fragment to the container
        if (savedInstanceState == null) {
            // Only on first creation; after recreation the fragment manager restores the earlier
            // fragment, so adding another would duplicate it.
            val fragment: Fragment = StartFragment()
            replaceFragment(
                R.id.container,
                fragment
            )
        }
    }

}
