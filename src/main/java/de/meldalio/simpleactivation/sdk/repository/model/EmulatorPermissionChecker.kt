package de.meldalio.simpleactivation.sdk.repository.model

import android.content.Context
import de.meldalio.simpleactivation.sdk.business.PermissionChecker

/**
 * PermissionChecker of the mock graph: asks the context for every permission as it is, without
 * AndroidPermissionChecker's per-SDK availability table.
 */
internal class EmulatorPermissionChecker(private val context: Context) : PermissionChecker {

    override fun checkPermissionGranted(permission: String): Int =
        context.checkCallingOrSelfPermission(permission)
}
