/*
 * Confirmation dialog for clearing app data: it shows a fixed layout and title, a cancel button
 * that only dismisses, and a clear button that calls the callback's onClear.
 */
package de.meldalio.simpleactivation.sdk.debug.pages

import android.content.Context
import androidx.appcompat.app.AlertDialog
import de.meldalio.simpleactivation.sdk.R

class ClearStorageDialog(context: Context, private val callback: ClearCallback) :
    AlertDialog(context) {

    init {
        val contentView = layoutInflater.inflate(R.layout.storage_dialog_layout, null)
        setView(contentView)
        setTitle(context.getString(R.string.dev_user_data_clear_button))

        // An empty listener is enough, since an AlertDialog button dismisses the dialog after its
        // listener runs.
        setButton(
            AlertDialog.BUTTON_NEGATIVE,
            context.getString(R.string.dev_user_data_dialog_cancel_button)
        ) { _, _ -> }

        setButton(
            AlertDialog.BUTTON_POSITIVE,
            context.getString(R.string.dev_user_data_dialog_clear_button)
        ) { _, _ -> notifyCleared() }
    }

    private fun notifyCleared() {
        callback.onClear()
    }
}
