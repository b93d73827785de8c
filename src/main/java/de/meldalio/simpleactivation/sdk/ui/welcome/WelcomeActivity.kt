/*
 * Hosts the welcome flow. On first creation it asks the presenter which screen fits the stored
 * device mode, then either shows AppInfoFragment in the container or hands off to the receive,
 * send, setup or entry point activity. It also acts as the WelcomeCallback for its fragments. Both
 * the back key and the toolbar home button pop a fragment when the back stack has one, and
 * otherwise go to the entry point.
 */
package de.meldalio.simpleactivation.sdk.ui.welcome

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.repository.model.MoreInfoType
import de.meldalio.simpleactivation.sdk.ui.CoreActivity
import de.meldalio.simpleactivation.sdk.ui.entrypoint.EntryPointActivity
import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoTutorialActivity
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveDataActivity
import de.meldalio.simpleactivation.sdk.ui.setup.SetupCommunicationFlowActivity
import de.meldalio.simpleactivation.sdk.ui.transfer.SendDataActivity
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContractHolder.WelcomePresenter
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContractHolder.WelcomeView
import javax.inject.Inject
import de.meldalio.simpleactivation.sdk.core.navigation.replaceFragment
import de.meldalio.simpleactivation.sdk.core.navigation.restartActivityOfClass
import de.meldalio.simpleactivation.sdk.core.navigation.setupToolbar
import de.meldalio.simpleactivation.sdk.core.navigation.showHomeAsUp

class WelcomeActivity : CoreActivity(), WelcomeCallback, WelcomeView {

    @Inject lateinit var presenter: WelcomePresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Injection has to happen before presenter is used below, because the lateinit field stays
        // unset until then.
        SdkApplication.graph.inject(this)

        setupToolbar(findViewById<Toolbar>(R.id.toolbar))
        showHomeAsUp()
        // This runs on every creation, including recreation after a configuration change.
        preferences.logout()

        presenter.attachView(this)
        // On recreation the fragment manager restores the fragment already shown. Routing
        // therefore runs only on first creation, so no second AppInfoFragment is added and no
        // other activity is started again.
        if(savedInstanceState == null) {
            presenter.checkDeviceMode()
        }

    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            super.onBackPressed()
        } else {
            openEntryPoint()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The superclass result is ignored; only the home item is handled here, and any other item
        // returns false.
        super.onOptionsItemSelected(item)
        return if (item.getItemId() == android.R.id.home) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
            } else {
                openEntryPoint()
            }
            true
        } else {
            false
        }
    }

    override fun showAppInfo() {
        replaceFragment(R.id.container, AppInfoFragment())
    }

    override fun openReceive() {
       restartActivityOfClass(ReceiveDataActivity::class.java)
    }

    override fun openSend() {
        restartActivityOfClass(SendDataActivity::class.java)
    }

    override fun openMoreInfo() {
        startActivity(MoreInfoTutorialActivity.createIntent(this, MoreInfoType.TRANSFER_MORE_INFO))
    }

    override fun openSetup() {
        restartActivityOfClass(SetupCommunicationFlowActivity::class.java)
    }

    private fun openEntryPoint(){
        restartActivityOfClass(EntryPointActivity::class.java)
    }
}
