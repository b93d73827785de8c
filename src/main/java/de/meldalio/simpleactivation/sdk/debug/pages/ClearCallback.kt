/*
 * Notified by ClearStorageDialog when the user confirms clearing data.
 */
package de.meldalio.simpleactivation.sdk.debug.pages

interface ClearCallback {

    fun onClear()
}
