/*
 * Hosts the device-mode chooser and forwards the chosen mode to its presenter, which then opens
 * the old-device screen. The presenter is injected, attached to this activity and given the saved
 * state in onCreate, and the chosen mode is written back in onSaveInstanceState. Up and back go to
 * the welcome screen once the fragment back stack is empty.
 */
package de.meldalio.simpleactivation.sdk.ui.setup

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.ui.CoreActivity
import de.meldalio.simpleactivation.sdk.ui.setup.ConnectDevicesContract.ConnectDevicesPresenter
import de.meldalio.simpleactivation.sdk.ui.setup.ConnectDevicesContract.ConnectDevicesView
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeActivity
import javax.inject.Inject
import de.meldalio.simpleactivation.sdk.core.navigation.addFragment
import de.meldalio.simpleactivation.sdk.core.navigation.restartActivityOfClass
import de.meldalio.simpleactivation.sdk.core.navigation.setupToolbar
import de.meldalio.simpleactivation.sdk.core.navigation.showHomeAsUp

class SetupCommunicationFlowActivity : CoreActivity(), FlowView, ConnectDevicesView {
    @Inject
    lateinit var presenter: ConnectDevicesPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Injection must come before the presenter is used below, since the property is lateinit.
        SdkApplication.getGraph().inject(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        showHomeAsUp()

        // attachView comes before create because create may call showChooser on this view.
        presenter.attachView(this)
        // A null state means a fresh start, so the chooser fragment is added only then.
        presenter.create(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The result of the superclass call is ignored; only the home item is handled here.
        super.onOptionsItemSelected(item)
        if (item.itemId == android.R.id.home) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
            } else {
                navigateToWelcome()
            }
            return true
        }
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        presenter.saveState(outState)
    }

    private fun navigateToWelcome() = restartActivityOfClass(WelcomeActivity::class.java)

    override fun onDeviceModeSelected(mode: DeviceMode) {
        presenter.onModeSelected(mode)
    }

    override fun showChooser() {
        addFragment(R.id.container, ChooseDeviceModeFragment())
    }

    override fun openSwitchOldDevice() = SwitchOldDeviceActivity.start(this)

    override fun onDevicesConnected() {
    }

    override fun onBackPressed() {
        // With nothing on the back stack, back restarts the welcome screen instead of just
        // finishing.
        if (supportFragmentManager.backStackEntryCount == 0) {
            navigateToWelcome()
        } else {
            super.onBackPressed()
        }
    }

}
