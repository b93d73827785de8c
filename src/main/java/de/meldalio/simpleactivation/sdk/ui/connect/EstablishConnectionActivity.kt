/*
 * Shows the screen that connects this device to another one before data is sent or received. The
 * companion start() puts a DeviceMode extra into the Intent, and onCreate reads it back under the
 * same key before it hosts EstablishConnectionFragment. The fragment calls back through
 * EstablishConnectionCallback when the connection step is done. sendData and receiveData then move
 * on to the send or receive screen.
 */
package de.meldalio.simpleactivation.sdk.ui.connect

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.ui.CoreActivity
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveDataActivity
import de.meldalio.simpleactivation.sdk.ui.setup.ConnectDevicesContract
import de.meldalio.simpleactivation.sdk.ui.transfer.SendDataActivity
import de.meldalio.simpleactivation.sdk.core.navigation.addFragment
import de.meldalio.simpleactivation.sdk.core.navigation.restartActivityOfClass
import de.meldalio.simpleactivation.sdk.core.navigation.setupToolbar
import de.meldalio.simpleactivation.sdk.core.navigation.showHomeAsUp

class EstablishConnectionActivity : CoreActivity(), EstablishConnectionCallback {

    companion object {

        /**
         * The mode goes in as a Serializable extra under ConnectDevicesContract.Keys.key, which is
         * the key onCreate reads.
         */
        fun start(context: Context, deviceMode: DeviceMode) {
            val intent = Intent(context, EstablishConnectionActivity::class.java)
            intent.putExtra(ConnectDevicesContract.Keys.key, deviceMode)
            context.startActivity(intent)
        }

    }


    override fun sendData() {
        restartActivityOfClass(SendDataActivity::class.java)
    }

    override fun receiveData() {
        restartActivityOfClass(ReceiveDataActivity::class.java)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extra is required, because the cast fails when the Intent has no DeviceMode; start()
        // always supplies one.
        val deviceMode = intent.getSerializableExtra(ConnectDevicesContract.Keys.key) as
                DeviceMode

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setupToolbar(findViewById<Toolbar>(R.id.toolbar))
        showHomeAsUp()

        // On recreation the fragment manager restores the existing fragment, so the fragment is
        // added only on first creation to avoid a second copy.
        if (savedInstanceState == null)
            addFragment(R.id.container, EstablishConnectionFragment.newInstance(deviceMode))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        return when (item.itemId) {
            android.R.id.home -> {
                // Up first pops any fragment back stack entry and only finishes the activity when
                // the stack is empty.
                if (supportFragmentManager.backStackEntryCount> 0)
                    supportFragmentManager.popBackStack()
                else
                    finish()
                true
            }
            else -> {
                false
            }
        }
    }


}
