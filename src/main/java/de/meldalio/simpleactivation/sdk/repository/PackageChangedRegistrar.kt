/*
 * Registers a package-added receiver on the given context in onStart and removes it in onFinish,
 * so onFinish must follow a matching onStart.
 */
package de.meldalio.simpleactivation.sdk.repository

import android.content.Context
import android.content.IntentFilter
import timber.log.Timber

class PackageChangedRegistrar(private val context: Context) : SelectionListener {

    private val packageReceiver = PackageAddedReceiver()

    override fun onStart() {
        val filter = IntentFilter()
        filter.addAction("android.intent.action.PACKAGE_ADDED")
        // Package broadcasts carry a package: data URI, so the filter needs this scheme to match.
        filter.addDataScheme("package")

        context.registerReceiver(packageReceiver, filter)
        Timber.d("PackageChangedReceiver successfully registered")
    }

    override fun onFinish() {
        context.unregisterReceiver(packageReceiver)
        Timber.d("PackageChangedReceiver successfully unregistered")
    }
}
