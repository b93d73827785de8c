/*
 * Shows a dialog that cannot be cancelled, built from a caller-supplied layout that must contain a
 * nextButton and a closeButton. Next dismisses the dialog and then runs the callback; close only
 * dismisses it.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe

internal class ConfirmDialog(
    context: Context,
    layout: Int,
    callback: () -> Unit
) : AlertDialog(context) {
    init {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(layout, null)

        val next: Button = view.findViewById(R.id.nextButton)

        next.setClickListenerSafe(View.OnClickListener {
            dismiss()
            callback.invoke()
        })

        val close: ImageButton = view.findViewById(R.id.closeButton)

        close.setClickListenerSafe(View.OnClickListener {
            dismiss()
        })

        setView(view)

        // Back presses and taps outside do not dismiss the dialog, so it is closed through its
        // buttons.
        setCancelable(false)
    }
}
