/*
 * Decides whether a permission counts as granted on the running Android version. A companion table
 * maps each known permission name to the lowest SDK level at which it is treated as available.
 * isPermissionAvailable looks a name up in that table, and checkPermissionGranted relies on that
 * answer before it asks ContextCompat. The result is one of PackageManager's granted or denied
 * codes.
 */
package de.meldalio.simpleactivation.sdk.business

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

class AndroidPermissionChecker(private val context: Context) : PermissionChecker {

    companion object {

        /**
         * Each pair holds a permission name and its minimum SDK level; BASE is API level 1, so
         * these entries are available on every version.
         */
        private val coarseLocationPermission = Pair(Manifest.permission.ACCESS_COARSE_LOCATION, Build.VERSION_CODES.BASE)
        private val fineLocationPermission = Pair(Manifest.permission.ACCESS_FINE_LOCATION, Build.VERSION_CODES.BASE)
        private val getAccountsPermission = Pair(Manifest.permission.GET_ACCOUNTS, Build.VERSION_CODES.BASE)
        private val readContactsPermission = Pair(Manifest.permission.READ_CONTACTS, Build.VERSION_CODES.BASE)
        private val writeContactsPermission = Pair(Manifest.permission.WRITE_CONTACTS, Build.VERSION_CODES.BASE)
        private val readCalendarPermission = Pair(Manifest.permission.READ_CALENDAR, Build.VERSION_CODES.BASE)
        private val writeCalendarPermission = Pair(Manifest.permission.WRITE_CALENDAR, Build.VERSION_CODES.BASE)
        private val readExternalStoragePermission =
            Pair(Manifest.permission.READ_EXTERNAL_STORAGE, Build.VERSION_CODES.JELLY_BEAN)
        private val writeExternalStoragePermission =
            Pair(Manifest.permission.WRITE_EXTERNAL_STORAGE, Build.VERSION_CODES.DONUT)
        private val readCallLogPermission = Pair(Manifest.permission.READ_CALL_LOG, Build.VERSION_CODES.JELLY_BEAN)
        private val writeCallLogPermission = Pair(Manifest.permission.WRITE_CALL_LOG, Build.VERSION_CODES.JELLY_BEAN)
        private val readSmsPermission = Pair(Manifest.permission.READ_SMS, Build.VERSION_CODES.BASE)
        private val writeSmsPermission = Pair("android.permission.WRITE_SMS", Build.VERSION_CODES.BASE)

        /**
         * mapOf keeps the last value when a key repeats, but all thirteen names here are distinct,
         * so each pair keeps its own level.
         */
        val permissionMinSdks: Map<String, Int> = mapOf(
            coarseLocationPermission, fineLocationPermission, getAccountsPermission,
            readContactsPermission, writeContactsPermission, readCalendarPermission, writeCalendarPermission,
            readExternalStoragePermission, writeExternalStoragePermission, readCallLogPermission,
            writeCallLogPermission, readSmsPermission, writeSmsPermission
        )

        /**
         * Holds only the two storage entries, with the same minimum levels they have in
         * permissionMinSdks.
         */
        val storagePermissions: Map<String, Int> = mapOf(readExternalStoragePermission, writeExternalStoragePermission)
    }

    /**
     * A name missing from the table counts as available. For example, READ_CALL_LOG needs SDK_INT
     * of at least JELLY_BEAN (16), so on API 15 this returns false.
     */
    fun isPermissionAvailable(permission: String) : Boolean {
        val minVersion = permissionMinSdks[permission]
        return if (minVersion == null) true else Build.VERSION.SDK_INT >= minVersion
    }

    /**
     * A permission that fails the availability test is always denied. Below M (API 23) one that
     * passes is reported granted without checking; from M on, checkSelfPermission decides.
     */
    override fun checkPermissionGranted(permission: String): Int {
        return if (isPermissionAvailable(permission)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ContextCompat.checkSelfPermission(context, permission)
            } else {
                PackageManager.PERMISSION_GRANTED
            }
        } else PackageManager.PERMISSION_DENIED
    }
}
