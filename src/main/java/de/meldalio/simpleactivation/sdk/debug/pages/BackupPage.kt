/*
 * Debug drawer page that shows and switches the backup encryption setting held by the injected
 * EncryptionToggle. onCreateView builds the view once: it checks the radio button that matches
 * isEnabled, then wires each button to enable or disable. The other drawer callbacks do nothing.
 */
package de.meldalio.simpleactivation.sdk.debug.pages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.network.EncryptionToggle
import io.palaima.debugdrawer.base.DebugModule
import javax.inject.Inject

class BackupPage : DebugModule {

    /**
     * Must be injected before the drawer asks for the view, since onCreateView reads it at once.
     */
    @Inject
    lateinit var backupEncryptionHelper: EncryptionToggle

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.dev_backup_layout, parent, false)

        val enableEncryptionRadioButton: RadioButton =
            view.findViewById(R.id.enableEncryptionRadioButton)
        val disableEncryptionRadioButton: RadioButton =
            view.findViewById(R.id.disableEncryptionRadioButton)

        // Only the state at build time is shown; a change made elsewhere is not reflected until
        // the view is built again.
        if (backupEncryptionHelper.isEnabled) {
            enableEncryptionRadioButton.isChecked = true
        } else {
            disableEncryptionRadioButton.isChecked = true
        }

        enableEncryptionRadioButton.setClickListenerSafe(View.OnClickListener {
            backupEncryptionHelper.enable()
        })

        disableEncryptionRadioButton.setClickListenerSafe(View.OnClickListener {
            backupEncryptionHelper.disable()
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
