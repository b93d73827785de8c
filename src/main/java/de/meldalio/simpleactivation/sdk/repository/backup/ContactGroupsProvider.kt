/*
 * Reads and creates contact groups through the ContentResolver. getAllGroups builds a map from
 * group row ID to Group, and getGroupsOfContact takes that map to turn one contact's group
 * membership rows into Group values. getOrCreateGroupId finds a group by title and inserts it
 * under the given account when absent. Every title lookup goes through findGroupId, which
 * groupExists also uses.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.content.ContentValues
import android.content.Context
import android.provider.ContactsContract

import de.meldalio.simpleactivation.sdk.repository.model.Account
import de.meldalio.simpleactivation.sdk.repository.model.ContactsContractColumns
import de.meldalio.simpleactivation.sdk.repository.model.Group

class ContactGroupsProvider(private val context: Context) : ContactGroupsSource {
    /**
     * Returns the ID of the first row the provider gives for the group's title, as a String, or
     * null if no row matches; the account takes no part in the match.
     */
    private fun findGroupId(group: Group): String? {
        var groupId: String? = null
        val cur = context.contentResolver.query(
            ContactsContract.Groups.CONTENT_URI, arrayOf(ContactsContractColumns.GROUP_ID),
            "${ContactsContractColumns.GROUP_TITLE} = ?",
            arrayOf(group.title), null
        )
        // Moving to the first row lets the count check below read the ID directly.
        if (cur?.isBeforeFirst == true) {
            cur.moveToFirst()
        }
        cur!!.use {
            if (it.count > 0) {
                groupId = it.getString(it.getColumnIndex(ContactsContractColumns.GROUP_ID))
            }
        }

        return groupId
    }

    private fun groupExists(group: Group): Boolean {
        return findGroupId(group) != null
    }

    /**
     * The Uri returned by the insert is not kept; callers find the new row again by title.
     */
    private fun insertGroup(group: Group, account: Account) {
        val cv = ContentValues().apply {
            put(ContactsContractColumns.GROUP_TITLE, group.title)
            put(ContactsContract.RawContacts.ACCOUNT_NAME, account.accountName)
            put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.accountType)
            put(ContactsContractColumns.GROUP_VISIBILITY, group.visibility)
            put(ContactsContractColumns.GROUP_SYNC, group.shouldSync)
        }

        context.contentResolver.insert(ContactsContract.Groups.CONTENT_URI, cv)
    }

    /**
     * Costs up to three provider calls: a title lookup, an insert when the group is missing, and a
     * second lookup that yields the ID. For example, a missing group titled Family makes the first
     * lookup return null; the insert adds it, and the second lookup returns its new ID.
     */
    override fun getOrCreateGroupId(group: Group, account: Account): String {
        if (!groupExists(group)) {
            insertGroup(group, account)
        }

        // The non-null assertion relies on the group being found by title after the insert.
        return findGroupId(group)!!
    }

    override fun getAllGroups(): HashMap<Int, Group> {
        val groups = HashMap<Int, Group>()
        val projection = arrayOf(
            ContactsContractColumns.GROUP_ID, ContactsContractColumns.GROUP_TITLE,
            ContactsContractColumns.GROUP_NOTES, ContactsContractColumns.GROUP_VISIBILITY,
            ContactsContractColumns.GROUP_SYNC
        )
        val cursor =
            context.contentResolver.query(ContactsContract.Groups.CONTENT_URI, projection, null, null, null)

        if (cursor?.isBeforeFirst == true) {
            cursor.moveToFirst()
        }

        cursor!!.use {
            if (it.count > 0) {
                do {
                    // The row ID serves only as the map key; the Group itself holds title, notes,
                    // visibility and sync flag.
                    val id = it.getInt(it.getColumnIndex(ContactsContractColumns.GROUP_ID))
                    val title = it.getString(it.getColumnIndex(ContactsContractColumns.GROUP_TITLE))
                    val notes = it.getString(it.getColumnIndex(ContactsContractColumns.GROUP_NOTES))
                    val vis = it.getInt(it.getColumnIndex(ContactsContractColumns.GROUP_VISIBILITY))
                    val sync = it.getInt(it.getColumnIndex(ContactsContractColumns.GROUP_SYNC))

                    groups[id] = Group(title, notes, vis, sync)
                } while (it.moveToNext())
            }
        }
        return groups
    }

    /**
     * Selects the contact's data rows of the group membership MIME type and reads each row's group
     * ID. It then maps that ID to a Group through allContactGroups, which is expected to come from
     * getAllGroups.
     */
    override fun getGroupsOfContact(contactId: Long, allContactGroups: HashMap<Int, Group>): MutableSet<Group> {
        val groups = mutableSetOf<Group>()
        val cursor =
            context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContractColumns.GROUP_MEMBER_ROW_ID),
                "${ContactsContractColumns.GROUP_MEMBER_CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
                arrayOf(contactId.toString(), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE), null
            )

        if (cursor?.isBeforeFirst == true) {
            cursor.moveToFirst()
        }

        cursor!!.use {
            if (it.count > 0) {
                do {
                    val groupId = it.getInt(it.getColumnIndex(ContactsContractColumns.GROUP_MEMBER_ROW_ID))
                    // IDs missing from the map are dropped. For example, membership IDs 3 and 7
                    // with only 3 in the map yield just group 3. Because the result is a set,
                    // equal Group values are kept once.
                    val group = allContactGroups[groupId]

                    group?.let { g -> groups.add(g) }
                } while (it.moveToNext())
            }
        }

        return groups
    }

}
