/*
 * Declares a Provider of BackupContact items that can also resolve a contact URI to a Contact, and
 * give a contact ID's vCard and photo File, each nullable.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.net.Uri

import de.meldalio.simpleactivation.sdk.repository.model.BackupContact
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.Provider

import java.io.File

interface BackupContactProvider : Provider<BackupContact> {
    fun getContact(contactUri: Uri): Contact?
    fun getVCardFile(contactId: Long): File?
    fun getPhotoFile(contactId: Long): File?
}
