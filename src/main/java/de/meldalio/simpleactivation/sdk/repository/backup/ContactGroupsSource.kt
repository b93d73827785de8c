package de.meldalio.simpleactivation.sdk.repository.backup

import de.meldalio.simpleactivation.sdk.repository.model.Account
import de.meldalio.simpleactivation.sdk.repository.model.Group

/**
 * Finds or creates contact groups by title, and maps contacts to the groups they belong to.
 */
interface ContactGroupsSource {
    fun getOrCreateGroupId(group: Group, account: Account): String
    fun getAllGroups(): HashMap<Int, Group>
    fun getGroupsOfContact(contactId: Long, allContactGroups: HashMap<Int, Group>): MutableSet<Group>
}
