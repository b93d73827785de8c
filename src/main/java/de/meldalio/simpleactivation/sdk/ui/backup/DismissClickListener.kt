/*
 * Stateless button handler that just closes whichever dialog was clicked.
 */
package de.meldalio.simpleactivation.sdk.ui.backup

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }

}
