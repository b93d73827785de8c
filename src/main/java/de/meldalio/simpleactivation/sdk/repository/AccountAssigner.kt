/*
 * Contract for giving a contact's account entries a device account to use.
 */
package de.meldalio.simpleactivation.sdk.repository

import de.meldalio.simpleactivation.sdk.repository.model.Contact

interface AccountAssigner {
    fun assignAccount(contact: Contact)
}
