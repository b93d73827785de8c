/*
 * Contract that supplies a list of BackupItem-typed objects.
 */
package de.meldalio.simpleactivation.sdk.repository.model

interface Provider<T : BackupItem> {
    fun provideBackupItems(): List<T>
}
