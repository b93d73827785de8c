/*
 * Builds a non-cancelable alert dialog from a custom layout with an OK button and a close button.
 * Both buttons dismiss it, but only OK then calls the OkCallback, so closing never triggers the
 * callback.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe

class NotEnoughBackupSpaceDialog(context: Context, callback: OkCallback) : AlertDialog(context) {

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_layout_not_enough_backup_space, null)

        view.findViewById<Button>(R.id.okButton).setClickListenerSafe {
            dismiss()
            callback.onOkClicked()
        }

        view.findViewById<ImageButton>(R.id.closeButton).setClickListenerSafe {
            dismiss()
        }

        setView(view)
        // Back presses and outside taps do not dismiss the dialog; only the two buttons do.
        setCancelable(false)
    }

    fun interface OkCallback {
        fun onOkClicked()
    }
}
