/*
 * Declares Contact restore operations beyond Restorer: trimming a contact against a list of
 * BackupContact entries, and checking whether the contact already exists among stored contacts.
 */
package de.meldalio.simpleactivation.sdk.repository.calllog

import de.meldalio.simpleactivation.sdk.repository.model.BackupContact
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.Restorer

interface ContactRestoreOps : Restorer<Contact> {
    fun mergeWithBackup(contact: Contact, backupContacts: List<BackupContact>): Contact
    fun existsInContacts(contact: Contact): Boolean
}
