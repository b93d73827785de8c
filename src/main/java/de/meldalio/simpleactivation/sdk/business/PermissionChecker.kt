package de.meldalio.simpleactivation.sdk.business

/**
 *
 * Checks whether a permission has been granted.
 */
interface PermissionChecker {
    /**
     * The result is an int status code rather than a boolean.
     */
    fun checkPermissionGranted(permission: String): Int
}
