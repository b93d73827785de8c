/*
 * Hosts the cloud flow in one container. It starts with CloudFragment and, as the
 * CloudFlowCallback, swaps in the upload or download fragment on request. The toolbar's up button
 * pops the fragment back stack, and finishes the activity once that stack is empty.
 */
package de.meldalio.simpleactivation.sdk.ui.cloud

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.ui.CoreActivity
import de.meldalio.simpleactivation.sdk.core.navigation.addFragment
import de.meldalio.simpleactivation.sdk.core.navigation.replaceFragment
import de.meldalio.simpleactivation.sdk.core.navigation.setupToolbar
import de.meldalio.simpleactivation.sdk.core.navigation.showHomeAsUp

class CloudActivity : CoreActivity(), CloudFlowCallback {

    override fun openUploadScreen() = replaceFragment(R.id.container, UploadFragment(), true)

    override fun openDownloadScreen() = replaceFragment(R.id.container, DownloadFragment(), true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        setupToolbar(findViewById<Toolbar>(R.id.toolbar))

        showHomeAsUp()

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding again would put a second one in the container.
        if (savedInstanceState == null) {
            addFragment(R.id.container, CloudFragment())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The super result is not used; the returned value comes solely from the home check below,
        // so every other item yields false.
        super.onOptionsItemSelected(item)
        val id = item.itemId
        if (id == android.R.id.home) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
            } else {
                finish()
            }
            return true
        }
        return false
    }
}
