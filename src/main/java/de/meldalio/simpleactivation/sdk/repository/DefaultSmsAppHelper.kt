/*
 * Wraps the default SMS app handling. It checks whether a package is the default SMS app. It also
 * asks the user, through the system change-default screen, to make a package the default, with the
 * result returned to the given fragment.
 */
package de.meldalio.simpleactivation.sdk.repository

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings

class DefaultSmsAppHelper(
        private val context: Context,
        private val preferences: AppSettings
):WriteSettingsHandler {

    companion object {
        val requestCode = 111
        val resultCode = 579
        val noAppPackage = "no_app"
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun resolveDefaultSmsPackage(context: Context): String {
        // Below KitKat this returns the noAppPackage marker instead of querying Telephony.
        return if (isPermissionRequired()) {
            Telephony.Sms.getDefaultSmsPackage(context)
        } else {
            noAppPackage
        }
    }

    override fun startSettingsActivity(fragment: Fragment, requestCode: Int, packageName: String) {
        // When the target is this app, the current default is read and stored before the change
        // request is sent, so the previous default SMS app is kept.
        if (packageName == context.packageName) {
            preferences.setUserId(resolveDefaultSmsPackage(context))
        }

        if (isPermissionRequired()) {
            val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    override fun isPermissionRequired():Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
    }

    override fun checkPermission(context: Context, packageName: String):Boolean {
        return if (isPermissionRequired()) {
            Telephony.Sms.getDefaultSmsPackage(context) == packageName
        } else true
    }
}
