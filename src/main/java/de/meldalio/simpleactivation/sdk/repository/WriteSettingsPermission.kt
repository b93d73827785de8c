/*
 * Static helpers for the Android WRITE_SETTINGS permission: one checks it, and the other opens the
 * system screen for a package, so the result reaches the fragment under getRequestCode().
 */
package de.meldalio.simpleactivation.sdk.repository

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.provider.Settings
import androidx.fragment.app.Fragment

class WriteSettingsPermission {

    companion object {

        private var requestCode = 631

        fun getRequestCode(): Int {
            return requestCode
        }

        /**
         * Checks whether app has permission to write settings
         */
        fun canWriteSettings(context: Context): Boolean {
            // Before API 23 the permission is granted at install time, so the check returns true.
            return if (SDK_INT >= Build.VERSION_CODES.M) {
                Settings.System.canWrite(context)
            } else {
                true
            }
        }

        /**
         * Requests permission to write settings
         */
        fun requestWriteSettings(fragment: Fragment, packageName: String) {
            // Nothing is launched below API 23, consistent with canWriteSettings returning true
            // there.
            if (SDK_INT >= Build.VERSION_CODES.M) {
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:$packageName")
                fragment.startActivityForResult(intent, getRequestCode())
            }
        }
    }
}
