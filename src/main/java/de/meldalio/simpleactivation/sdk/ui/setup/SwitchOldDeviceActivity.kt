/*
 * Shows the old-device fragment and, once a device mode arrives through its callback, starts the
 * connection screen with that mode and closes itself.
 */
package de.meldalio.simpleactivation.sdk.ui.setup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.ui.CoreActivity
import de.meldalio.simpleactivation.sdk.ui.connect.EstablishConnectionActivity
import de.meldalio.simpleactivation.sdk.core.navigation.addFragment
import de.meldalio.simpleactivation.sdk.core.navigation.setupToolbar
import de.meldalio.simpleactivation.sdk.core.navigation.showHomeAsUp

class SwitchOldDeviceActivity : CoreActivity(), SwitchOldDeviceCallback {
    companion object Launcher {
        /**
         * The intent carries no extras; only the target class is given.
         */
        fun start(context: Context) = context.startActivity(Intent(context, SwitchOldDeviceActivity::class.java))
    }

    override fun onDeviceModeSelected(deviceMode: DeviceMode) {
        EstablishConnectionActivity.start(this, deviceMode)
        // finish removes this screen, so back from the connection screen does not return here.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        showHomeAsUp()

        // Returns early on recreation so the fragment is added only on first creation.
        if (savedInstanceState != null) return

        addFragment(R.id.container, SwitchOldDeviceFragment())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        if (item.itemId == android.R.id.home) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
            } else {
                // With an empty back stack, up simply closes this screen.
                finish()
            }
            return true
        }
        return false
    }

}
