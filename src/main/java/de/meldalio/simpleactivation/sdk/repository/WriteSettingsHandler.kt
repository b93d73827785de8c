/*
 * Abstraction over the write-settings permission flow: launching the settings screen with a
 * request code and checking whether permission is needed or granted.
 */
package de.meldalio.simpleactivation.sdk.repository

import android.content.Context
import androidx.fragment.app.Fragment

interface WriteSettingsHandler {

    fun startSettingsActivity(fragment: Fragment, requestCode: Int, packageName: String)

    /**
     * Checks if permission is required
     */
    fun isPermissionRequired(): Boolean

    fun checkPermission(context: Context, packageName: String): Boolean

}
