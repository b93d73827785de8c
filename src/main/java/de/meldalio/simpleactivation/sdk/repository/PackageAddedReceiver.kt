/*
 * Broadcast receiver that reacts only to ACTION_PACKAGE_ADDED, logging the added package name and
 * handing it to InstallDataService; other or null actions are ignored.
 */
package de.meldalio.simpleactivation.sdk.repository

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import de.meldalio.simpleactivation.sdk.business.transfer.service.InstallDataService
import timber.log.Timber

class PackageAddedReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        when(intent?.action) {
            Intent.ACTION_PACKAGE_ADDED -> {
                Timber.d("Package added: ${intent?.data?.schemeSpecificPart}")
                // A package URI's schemeSpecificPart is the package name, and it is null when the
                // intent has no data.
                InstallDataService.startService(context, intent?.data?.schemeSpecificPart)
            }
            else -> {}
        }
    }
}
