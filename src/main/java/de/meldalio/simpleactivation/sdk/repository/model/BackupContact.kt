/*
 * Models a contact with its accounts, groups, photo and size; backupUri returns contactUri, not
 * photoUri.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.net.Uri

data class BackupContact(
    val contactId: Long,
    val contactUri: Uri,
    val contactName: String,
    var accounts: Set<Account>,
    var groups: Set<Group>,
    var photoUri: Uri,
    var contactSize: Long,
) : BackupItem {
    override val backupUri: Uri get() = contactUri
}
