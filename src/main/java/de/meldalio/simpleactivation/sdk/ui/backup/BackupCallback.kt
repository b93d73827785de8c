/*
 * Navigation hooks a host activity provides for opening backup screens.
 */
package de.meldalio.simpleactivation.sdk.ui.backup

interface BackupCallback {
    fun openCreateBackup()
    fun openRestoreBackup()
    fun openMoreInfo()
}
