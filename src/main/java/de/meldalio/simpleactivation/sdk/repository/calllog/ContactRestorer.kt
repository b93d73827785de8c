/*
 * Restores backed-up Contact objects into the Android contacts provider and checks whether a
 * contact is already present. For each account on a contact, restoreContact drives the inner
 * ContactBatchBuilder. The builder queues one raw-contact insert, then data-row inserts that
 * back-reference it, and applies them all in a single applyBatch call. The builder is reused
 * across accounts, so reset and withAccount must start every chain; withAccount also stores the
 * account that withGroups needs. mergeWithBackup trims a contact's accounts and groups against a
 * matching backup entry, and existsInContacts queries the provider by first phone number or else
 * by display name.
 */
package de.meldalio.simpleactivation.sdk.repository.calllog

import android.content.ContentProviderOperation
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.PhoneLookup
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.AccountAssigner
import de.meldalio.simpleactivation.sdk.repository.backup.ContactGroupsSource
import de.meldalio.simpleactivation.sdk.repository.model.Account
import de.meldalio.simpleactivation.sdk.repository.model.Address
import de.meldalio.simpleactivation.sdk.repository.model.BackupContact
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.ContactsContractColumns
import de.meldalio.simpleactivation.sdk.repository.model.Email
import de.meldalio.simpleactivation.sdk.repository.model.Event
import de.meldalio.simpleactivation.sdk.repository.model.Group
import de.meldalio.simpleactivation.sdk.repository.model.Im
import de.meldalio.simpleactivation.sdk.repository.model.Name
import de.meldalio.simpleactivation.sdk.repository.model.Nickname
import de.meldalio.simpleactivation.sdk.repository.model.Note
import de.meldalio.simpleactivation.sdk.repository.model.Organization
import de.meldalio.simpleactivation.sdk.repository.model.PhoneNumber
import de.meldalio.simpleactivation.sdk.repository.model.Storable
import de.meldalio.simpleactivation.sdk.repository.model.Website
import java.io.File
import java.io.IOException
import timber.log.Timber

/**
 * The builder is an inner class so it can reach context for applyBatch, storageManager for photo
 * bytes and contactGroupProvider for group ids; accountRepository is used only by restoreContact.
 */
class ContactRestorer(val context: Context, val storageManager: FileRepository, private val accountRepository: AccountAssigner, val contactGroupProvider: ContactGroupsSource) : ContactRestoreOps {
    
    
    /**
     * Accumulates ContentProviderOperations for one raw contact. Operation 0 must be the
     * RawContacts insert from withAccount, because every data method links its row with
     * withValueBackReference(RAW_CONTACT_ID, 0), which takes the id produced by the operation at
     * index 0 of the same batch.
     */
    inner class ContactBatchBuilder {
        
        /**
         * Cleared only by reset; applyBatch runs the entries in the order they were added, which
         * keeps the raw contact insert ahead of its data rows.
         */
        private val operations: ArrayList<ContentProviderOperation> = ArrayList()
        /**
         * Set by withAccount and read by withGroups; reading it before any withAccount call throws
         * UninitializedPropertyAccessException, and reset leaves it unchanged.
         */
        lateinit var account: Account
        
        /**
         * Empties the queue so the next chain starts at index 0 again; without it a second
         * account's data rows would reference the first account's raw contact and the earlier
         * operations would be applied a second time.
         */
        fun reset(): ContactBatchBuilder {
            operations.clear()
            return this
        }
        
        fun withAccount(account: Account): ContactBatchBuilder {
            this.account = account
            
            // ACCOUNT_TYPE and ACCOUNT_NAME on the raw contact row decide which account the
            // restored entry belongs to; every later row hangs off this insert.
            operations.add(
                    ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.accountType)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.accountName)
                            .build())
            return this
        }
        
        @Throws(IOException::class)
        fun withPhoto(contact: Contact): ContactBatchBuilder {
            // Adds no row when hasPhoto is false. Otherwise the bytes are read from the file
            // storageManager returns for contact.id, and an IOException there leaves the chain
            // before execute, so nothing for that account is written.
            return if (contact.hasPhoto) {
                val data: File = storageManager.getDirectoryFor(contact.id)
                operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContractColumns.PHOTO_INDEX, data.readBytes())
                                .build()
                )
                this
            } else {
                this
            }
        }
        
        /**
         * A null name adds no row; otherwise one StructuredName row carries display, given,
         * family, prefix, middle and suffix parts plus the three phonetic parts.
         */
        fun withName(name: Name?): ContactBatchBuilder {
            if (name != null) {
                operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContractColumns.NAME_DISPLAY_INDEX, name.displayName)
                                .withValue(ContactsContractColumns.NAME_GIVEN_INDEX, name.givenName)
                                .withValue(ContactsContractColumns.NAME_FAMILY_INDEX, name.familyName)
                                .withValue(ContactsContractColumns.NAME_PREFIX_INDEX, name.prefix)
                                .withValue(ContactsContractColumns.NAME_MIDDLE_INDEX, name.middleName)
                                .withValue(ContactsContractColumns.NAME_SUFFIX_INDEX, name.suffix)
                                .withValue(ContactsContractColumns.NAME_PHONETIC_GIVEN_INDEX, name.phoneticGivenName)
                                .withValue(ContactsContractColumns.NAME_PHONETIC_MIDDLE_INDEX, name.phoneticMiddleName)
                                .withValue(ContactsContractColumns.NAME_PHONETIC_FAMILY_INDEX, name.phoneticFamilyName)
                                .build()
                )
            }
            return this
        }
        
        /**
         * A null nickname adds nothing; otherwise one Nickname row holds name, type and label.
         */
        fun withNickname(nickname: Nickname?): ContactBatchBuilder {
            if (nickname != null) {
                operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContractColumns.NICKNAME_NAME_INDEX, nickname.name)
                                .withValue(ContactsContractColumns.NICKNAME_TYPE_INDEX, nickname.type)
                                .withValue(ContactsContractColumns.NICKNAME_LABEL_INDEX, nickname.label)
                                .build()
                )
            }
            return this
        }
        
        /**
         * A null note adds nothing; otherwise a single Note row is queued.
         */
        fun withNote(note: Note?): ContactBatchBuilder {
            if (note != null) {
                operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContractColumns.NOTE_INDEX, note.note)
                                .build()
                )
            }
            return this
        }
        
        /**
         * At most one Organization row per raw contact, none when organization is null.
         */
        fun withOrganization(organization: Organization?): ContactBatchBuilder {
            if (organization != null) {
                operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContractColumns.ORGANIZATION_COMPANY_INDEX, organization.company)
                                .withValue(ContactsContractColumns.ORGANIZATION_TYPE_INDEX, organization.type)
                                .withValue(ContactsContractColumns.ORGANIZATION_LABEL_INDEX, organization.label)
                                .withValue(ContactsContractColumns.ORGANIZATION_TITLE_INDEX, organization.title)
                                .withValue(ContactsContractColumns.ORGANIZATION_DEPARTMENT_INDEX, organization.department)
                                .withValue(ContactsContractColumns.ORGANIZATION_JOB_DESCRIPTION_INDEX, organization.jobDescription)
                                .withValue(ContactsContractColumns.ORGANIZATION_SYMBOL_INDEX, organization.symbol)
                                .withValue(ContactsContractColumns.ORGANIZATION_PHONETIC_NAME_INDEX, organization.phoneticName)
                                .withValue(ContactsContractColumns.ORGANIZATION_OFFICE_LOCATION_INDEX, organization.officeLocation)
                                .withValue(ContactsContractColumns.ORGANIZATION_PHONETIC_NAME_STYLE_INDEX, organization.phoneticNameStyle)
                                .build()
                )
            }
            return this
        }
        
        /**
         * Adds one StructuredPostal row per address in list order, so two addresses add two
         * operations; an empty list adds none.
         */
        fun withAddresses(addresses: List<Address>): ContactBatchBuilder {
            if (addresses.isNotEmpty()) {
                for (address in addresses) {
                    operations.add(
                            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContractColumns.ADDRESS_FORMATTED_ADDRESS_INDEX, address.formattedAddress)
                                    .withValue(ContactsContractColumns.ADDRESS_TYPE_INDEX, address.type)
                                    .withValue(ContactsContractColumns.ADDRESS_LABEL_INDEX, address.label)
                                    .withValue(ContactsContractColumns.ADDRESS_STREET_INDEX, address.street)
                                    .withValue(ContactsContractColumns.ADDRESS_PO_BOX_INDEX, address.pobox)
                                    .withValue(ContactsContractColumns.ADDRESS_NEIGHBORHOOD_INDEX, address.neighborhood)
                                    .withValue(ContactsContractColumns.ADDRESS_CITY_INDEX, address.city)
                                    .withValue(ContactsContractColumns.ADDRESS_REGION_INDEX, address.region)
                                    .withValue(ContactsContractColumns.ADDRESS_POSTCODE_INDEX, address.postcode)
                                    .withValue(ContactsContractColumns.ADDRESS_COUNTRY_INDEX, address.country)
                                    .build()
                    )
                }
            }
            return this
        }
        
        /**
         * One Email row per entry; the loop variable named address holds an Email, whose address,
         * type and label are copied.
         */
        fun withEmails(emails: List<Email>): ContactBatchBuilder {
            if (emails.isNotEmpty()) {
                for (address in emails) {
                    operations.add(
                            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContractColumns.EMAIL_ADDRESS_INDEX, address.address)
                                    .withValue(ContactsContractColumns.EMAIL_TYPE_INDEX, address.type)
                                    .withValue(ContactsContractColumns.EMAIL_LABEL_INDEX, address.label)
                                    .build()
                    )
                }
            }
            return this
        }
        
        /**
         * Sends every queued operation to ContactsContract.AUTHORITY in one applyBatch call,
         * wrapped by BackupUtils.runSafely. The list is not cleared here, so the next chain
         * depends on reset.
         */
        fun execute() {
            BackupUtils.runSafely {
                context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            }
        }
    
        /**
         * One Event row per event with start date, type and label; an empty list adds nothing.
         */
        fun withEvents(events: List<Event>): ContactBatchBuilder {
            if (events.isNotEmpty()) {
                for (event in events) {
                    operations.add(
                            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContractColumns.EVENT_START_DATE_INDEX, event.startDate)
                                    .withValue(ContactsContractColumns.EVENT_TYPE_INDEX, event.type)
                                    .withValue(ContactsContractColumns.EVENT_LABEL_INDEX, event.label)
                                    .build()
                    )
                }
            }
            return this
        }
    
        /**
         * One Im row per entry, carrying protocol and custom protocol alongside data, type and
         * label.
         */
        fun withIms(ims: List<Im>): ContactBatchBuilder {
            if (ims.isNotEmpty()) {
                for(im in ims) {
                    operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContractColumns.IM_DATA_INDEX, im.data)
                            .withValue(ContactsContractColumns.IM_TYPE_INDEX, im.type)
                            .withValue(ContactsContractColumns.IM_LABEL_INDEX, im.label)
                            .withValue(ContactsContractColumns.IM_PROTOCOL_INDEX, im.protocol)
                            .withValue(ContactsContractColumns.IM_CUSTOM_PROTOCOL_INDEX, im.customProtocol)
                            .build()
                    )
                }
            }
            return this
        }
    
        /**
         * Each group becomes a GroupMembership row whose group row id comes from
         * contactGroupProvider.getOrCreateGroupId for the account stored by withAccount. That
         * lookup runs while the batch is being built, before execute, so withAccount must already
         * have been called.
         */
        fun withGroups(contactGroups: List<Group>): ContactBatchBuilder {
            if (contactGroups.isNotEmpty()) {
                for(group in contactGroups) {
                    operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContractColumns.GROUP_MEMBER_ROW_ID, contactGroupProvider.getOrCreateGroupId(group, account))
                            .build()
                    )
                }
            }
            return this
        }
    
        /**
         * One Phone row per number with number, type and label; three numbers add three
         * operations.
         */
        fun withPhoneNumbers(phoneNumbers: List<PhoneNumber>): ContactBatchBuilder {
            if (phoneNumbers.isNotEmpty()) {
                for(number in phoneNumbers) {
                    operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContractColumns.PHONE_NUMBER_INDEX, number.number)
                            .withValue(ContactsContractColumns.PHONE_TYPE_INDEX, number.type)
                            .withValue(ContactsContractColumns.PHONE_LABEL_INDEX, number.label)
                            .build()
                    )
                }
            }
            return this
        }
    
        /**
         * One Website row per entry with url, type and label.
         */
        fun withWebsites(websites: List<Website>): ContactBatchBuilder {
            if (websites.isNotEmpty()) {
                for(website in websites) {
                    operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContractColumns.WEBSITE_URL_INDEX, website.url)
                            .withValue(ContactsContractColumns.WEBSITE_TYPE_INDEX, website.type)
                            .withValue(ContactsContractColumns.WEBSITE_LABEL_INDEX, website.label)
                            .build()
                    )
                }
            }
            return this
        }
    }
    
    companion object {
        
    }
    
    /**
     * Writes one raw contact per entry in item.accounts, each with its own copy of every data row.
     * Example: two accounts, a name, three phone numbers and no photo give two batches of five
     * operations each: raw contact, name row and three phone rows. An empty accounts list writes
     * nothing.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun restoreContact(item: Contact) {
        // Receives the same item before item.accounts is iterated below, so any change it makes to
        // item is what the loop sees.
        accountRepository.assignAccount(item)
        
        // One builder serves every account; the reset at the head of each chain keeps the batches
        // apart.
        val builder = ContactBatchBuilder()
        
        item.accounts.forEach { account ->
            Timber.d("[ContactRestorer] Account: [Type: ${account.accountType}, Name: ${account.accountName}")
            
            // withPhoto is the only step that can throw IOException, and it comes last before
            // execute. A failure there skips this account's batch and, since it propagates out of
            // forEach, the remaining accounts as well.
            builder.reset()
                    .withAccount(account)
                    .withAddresses(item.addresses)
                    .withEmails(item.emails)
                    .withEvents(item.events)
                    .withIms(item.ims)
                    .withGroups(item.groups)
                    .withName(item.name)
                    .withNickname(item.nickname)
                    .withNote(item.note)
                    .withOrganization(item.organization)
                    .withPhoneNumbers(item.phoneNumbers)
                    .withWebsites(item.websites)
                    .withPhoto(item)
                    .execute()
    
            // Sleeps for zero milliseconds after each account's batch; restoreContact declares
            // InterruptedException for this call.
            Thread.sleep(0)
        }
    }

    // Keeps only the accounts and groups that the backup contact with the same display name does not have yet
    override fun mergeWithBackup(contact: Contact, backupContacts: List<BackupContact>): Contact {
        // The match is the first backup whose contactName equals the contact's display name; a
        // null display name matches only a backup whose contactName is null. When nothing matches,
        // both lists stay empty, so the returned contact has no accounts and no groups. Example:
        // accounts [A, B] against a backup holding [A] leave [B].
        val accounts = ArrayList<Account>()
        val groups = ArrayList<Group>()
        
        val backupContactWithTheSameName = backupContacts.find { backupContact ->
            backupContact.contactName == contact.name?.displayName
        }
    
        backupContactWithTheSameName?.let { backupContact ->
            contact.accounts.forEach { account ->
                if (!backupContact.accounts.contains(account)) {
                    accounts.add(account)
                }
            }
    
            contact.groups.forEach { group ->
                if (!backupContact.groups.contains(group)) {
                    groups.add(group)
                }
            }
        }
    
        // Mutates and returns the same contact instance, replacing its accounts and groups with
        // the filtered lists.
        return contact.apply {
            this.accounts = accounts
            this.groups = groups
        }
    }
    
    override fun existsInContacts(contact: Contact): Boolean {
        // With a phone, only phoneNumbers[0] is looked up, URI-encoded into the PhoneLookup filter
        // path, and further numbers are not checked. moveToFirst is true when the cursor holds at
        // least one row, and use closes the cursor afterwards.
        val isExisting: Boolean = if (contact.hasPhone()) {
            val uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact.phoneNumbers[0].number))
            val projection = arrayOf(PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME)
            context.contentResolver.query(uri, projection, null, null, null).use {
                it.moveToFirst()
            }
        } else {
            // Without a phone, searches the Data table for a StructuredName row whose display-name
            // column equals the contact's display name. A null display name returns false before
            // any query runs.
            val uri = ContactsContract.Data.CONTENT_URI
            val projection = arrayOf(ContactsContract.Data.MIMETYPE, ContactsContractColumns.NAME_FAMILY_INDEX)
            val selection = "${ContactsContract.Data.MIMETYPE}=? AND ${ContactsContractColumns.NAME_DISPLAY_INDEX}=?"
            val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contact.name?.displayName ?: return false)
            context.contentResolver.query(uri, projection, selection, selectionArgs, null).use {
                it.moveToFirst()
            }
        }
        
        return isExisting
    }
    
    /**
     * Directory of the CONTACTS category, fetched from storageManager on every read.
     */
    override val persistenceFile: File
        get() = storageManager.getCategoryDirectory(Category.CONTACTS)
    
    /**
     * Restores one Contact.
     */
    @Throws(IOException::class, InterruptedException::class)
    override fun restore(item: Contact) = restoreContact(item)
}
