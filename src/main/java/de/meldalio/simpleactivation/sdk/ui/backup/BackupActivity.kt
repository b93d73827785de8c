/*
 * Hosts the backup home screen. On a fresh start it places a ChooseBackupModeFragment in the
 * container, and that fragment reaches the activity through the BackupCallback methods to start
 * creating or restoring a backup, or to open the backup tutorial. Back navigation, including the
 * toolbar home button, pops fragments while any are on the back stack and otherwise moves on to
 * EntryPointActivity.
 */
package de.meldalio.simpleactivation.sdk.ui.backup

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.addFragment
import de.meldalio.simpleactivation.sdk.core.navigation.restartActivityOfClass
import de.meldalio.simpleactivation.sdk.core.navigation.setupToolbar
import de.meldalio.simpleactivation.sdk.repository.model.MoreInfoType
import de.meldalio.simpleactivation.sdk.ui.CoreActivity
import de.meldalio.simpleactivation.sdk.ui.entrypoint.EntryPointActivity
import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoTutorialActivity
import de.meldalio.simpleactivation.sdk.ui.restore.RestoreBackupActivity

class BackupActivity : CoreActivity(), BackupCallback {
    override fun openCreateBackup() {
        restartActivityOfClass(CreateBackupActivity::class.java)
    }

    override fun openRestoreBackup() {
        restartActivityOfClass(RestoreBackupActivity::class.java)
    }

    override fun openMoreInfo() {
        startActivity(MoreInfoTutorialActivity.createIntent(this, MoreInfoType.BACKUP_MORE_INFO))
    }

    /**
     * With an empty fragment back stack, back leads to the entry point instead of closing the
     * activity. Otherwise the default handling pops the top fragment.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount <= 0) {
            startNextActivityFlow()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the fragment itself and adding it here would stack a second copy.
        if (savedInstanceState == null) {
            addFragment(
                    R.id.container,
                    ChooseBackupModeFragment())
        }
    }

    /**
     * The home (up) button goes through onBackPressed so it follows the same back-stack rule.
     * Every other item returns false, whatever the superclass answered.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)

        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return false
    }

    private fun startNextActivityFlow() {
        restartActivityOfClass(EntryPointActivity::class.java)
    }

}
