package de.meldalio.simpleactivation.sdk.repository.backup

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Contacts.Photo
import android.provider.ContactsContract.Data

import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.model.Account
import de.meldalio.simpleactivation.sdk.repository.model.Address
import de.meldalio.simpleactivation.sdk.repository.model.BackupContact
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.ContactsContractColumns
import de.meldalio.simpleactivation.sdk.repository.model.Email
import de.meldalio.simpleactivation.sdk.repository.model.Event
import de.meldalio.simpleactivation.sdk.repository.model.Im
import de.meldalio.simpleactivation.sdk.repository.model.Name
import de.meldalio.simpleactivation.sdk.repository.model.Nickname
import de.meldalio.simpleactivation.sdk.repository.model.Note
import de.meldalio.simpleactivation.sdk.repository.model.Organization
import de.meldalio.simpleactivation.sdk.repository.model.PhoneNumber
import de.meldalio.simpleactivation.sdk.repository.model.Website

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import timber.log.Timber

/**
 * The `ContactProvider` is responsible for querying the contacts database on the Android device to fetch details about
 * specific contacts, or to fetch a list of all the contacts on the device.
 *
 * The contact details are read from the `ContactsContract.Data.CONTENT_URI`.
 *
 * @param context the Android context
 * @param storageManager the instance of FileRepository used to access the filesystem
 * @param sizeProvider the instance of [SizeProvider] used to estimate the size of the backup items
 * @param contactGroupProvider the instance of the `ContactGroupProvider` to access the groups
 *
 * */
internal class ContactProvider(
    private val context: Context,
    private val storageManager: FileRepository,
    private val sizeProvider: SizeProvider,
    private val contactGroupProvider: ContactGroupsSource
) : BackupContactProvider {

    // -- Overridden methods

    /**
     * Returns a list of backup contacts found on the device
     *
     * @return list of the backup contacts
     */
    @SuppressLint("Range")
    override fun provideBackupItems(): List<BackupContact> {
        val contactList: MutableList<BackupContact> = ArrayList()
        val contentUri = ContactsContract.Contacts.CONTENT_URI
        val contactsCursor = queryContactCursor(contentUri)
        // Fetched once before the loop and reused for every contact, so the group table is not
        // queried again for each one.
        val groups = contactGroupProvider.getAllGroups()
        contactsCursor.use { cursor ->
            // Contacts
            if (cursor.count > 0) {
                // A do-while is used because queryContactCursor has already moved the cursor onto
                // the first row. The count check above keeps an empty result from reading a row
                // that does not exist.
                do {
                    // Name
                    val contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                    val lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))
                    // The lookup URI combines the lookup key and the id, and the photo URI below
                    // is built from it rather than from the plain id URI.
                    val contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey)
                    val name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME))

                    // Photo URI
                    val photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)

                    // Get the total size of this contact
                    val dataSize = getPhotoSize(contactId)

                    // Contacts with a null display name are left out of the list, but their photo
                    // size has already been computed above, so their photo files are still
                    // written.
                    name?.let { contactName ->
                        val contact = BackupContact(
                            contactId = contactId,
                            contactUri = contactUri,
                            contactName = contactName,
                            accounts = mutableSetOf(),
                            groups = mutableSetOf(),
                            photoUri = photoUri,
                            contactSize = sizeProvider.getLargeItemSize() + dataSize
                        )
                        // Set accounts
                        contact.accounts = queryAccounts(contactId)

                        // Set contact groups
                        contact.groups = contactGroupProvider.getGroupsOfContact(contactId, groups)

                        // Store contact
                        contactList.add(contact)
                    }
                } while (cursor.moveToNext())
            }
        }
        // Return created list of contacts
        return contactList
    }

    /**
     * Returns detailed contact details on a single contact
     *
     * @param uri the `Uri` of the contact to query
     * @return details for the single contact
     */
    @SuppressLint("Range")
    override fun getContact(uri: Uri): Contact {
        val contactsCursor = queryContactCursor(uri)
        val groups = contactGroupProvider.getAllGroups()
        // Reads the first row directly; this relies on queryContactCursor having already
        // positioned the cursor there.
        val contactId: Long = contactsCursor.getLong(contactsCursor.getColumnIndex(Contacts._ID))
        val lookupKey: String = contactsCursor.getString(contactsCursor.getColumnIndex(Contacts.LOOKUP_KEY))
        // Short-circuits, so the thumbnail query runs only when no display photo can be opened.
        val hasPhoto: Boolean = hasDisplayPhoto(contactId) || hasPhoto(contactId)
        val contact = Contact(id = contactId, contactLookupKey = lookupKey, hasPhoto = hasPhoto)
        // The contact cursor is closed here, before the account, group and data queries, so only
        // one of these cursors is open at a time.
        contactsCursor.close()

        // Populate accounts
        contact.accounts = queryAccounts(contact.id).toMutableList()

        // Populate groups
        contact.groups = contactGroupProvider.getGroupsOfContact(contact.id, groups).toMutableList()

        // Extract and populate the details
        populateContact(contact)
        // The returned contact holds accounts, groups and every data kind that queryDataRows
        // selects.
        return contact
    }

    /**
     * Determines if a contact is accessible and has an HD photo.
     *
     * @param contactId the contact's unique identifier on the Android device
     * @return if this contact has a display photo resource
     */
    fun hasDisplayPhoto(contactId: Long): Boolean {
        val photoUri = Uri.withAppendedPath(
            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
            Photo.DISPLAY_PHOTO
        )
        try {
            // For a contact without a display photo, openAssetFileDescriptor throws
            // FileNotFoundException, which is an IOException, so the method falls through and
            // returns false.
            val fd = context.contentResolver.openAssetFileDescriptor(photoUri!!, "r")
            val inputStream: InputStream = fd!!.createInputStream()
            return inputStream.use { it.available() > -1 }
        } catch (e: IOException) {
            Timber.w("[Contact provider] ERROR retrieving display photo for contact with id: $contactId [${e.message}]")
        }
        return false
    }

    /**
     * Writes the display photo of the contact with the given id to a file
     *
     * @param contactId the contact's unique identifier on the Android device
     * @return the generated file
     */
    override fun getVCardFile(contactId: Long): File? {
        var photoStream: InputStream? = null
        var photoOutputStream: OutputStream? = null
        var file: File? = null
        try {
            val photoUri = Uri.withAppendedPath(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                Photo.DISPLAY_PHOTO
            )
            // If the display photo cannot be opened, the exception is thrown before file is
            // assigned, so the method returns null. getPhotoSize relies on this null to fall back
            // to the thumbnail.
            val fd = context.contentResolver.openAssetFileDescriptor(photoUri!!, "r")
            photoStream = fd!!.createInputStream()

            // Write a new file with the display photo content
            file = storageManager.getDirectoryFor(contactId)
            var bytesRead: Int
            val buffer = ByteArray(4096)
            photoOutputStream = FileOutputStream(file)
            // Copies in 4096-byte chunks until read returns -1 at end of stream. Only bytesRead
            // bytes of each chunk are written, so the last, partial chunk adds no stale bytes.
            while (photoStream.read(buffer).also { bytesRead = it } != -1) {
                photoOutputStream.write(buffer, 0, bytesRead)
            }
            photoOutputStream.flush()
        } catch (e: IOException) {
            // Ignore
        } finally {
            // Both streams are closed null-safely, because an exception can leave either one
            // unopened.
            photoStream?.close()
            photoOutputStream?.close()
        }
        return file
    }

    /**
     * Determines if a contact has a photo.
     *
     * @param contactId the contact's unique identifier on the Android device
     * @return if this contact has a photo
     */
    fun hasPhoto(contactId: Long): Boolean {
        val pURI = Uri.withAppendedPath(
            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
            Photo.CONTENT_DIRECTORY
        )
        val cursor: Cursor? = context.contentResolver.query(
            pURI,
            arrayOf(Photo.PHOTO), null, null, null
        )
        cursor.use {
            if (it!!.moveToFirst()) {
                // Get the photo blob
                val photoByteArray = it.getBlob(0)
                // Column 0 is Photo.PHOTO, the only column in the projection. A row whose blob is
                // null counts as no photo.
                return photoByteArray != null
            }
        }
        return false
    }

    /**
     * Generates a photo file for the contact with the given id
     *
     * @param contactId the contact's unique identifier on the Android device
     * @return the generated file
     */
    override fun getPhotoFile(contactId: Long): File? {
        var file: File? = null
        val pURI = Uri.withAppendedPath(
            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
            ContactsContract.Contacts.Photo.CONTENT_DIRECTORY
        )
        val cursor: Cursor? = context.contentResolver.query(
            pURI,
            arrayOf(Photo.PHOTO), null, null, null
        )
        cursor.use {
            // No row means the contact has no thumbnail, and the method returns null.
            if (it!!.moveToFirst()) {
                // Get the photo blob
                val photoByteArray = it.getBlob(0)
                // The file is created only when a non-null blob exists. A contact with no
                // thumbnail therefore produces no file and returns null.
                photoByteArray?.let { arr ->
                    // Write a new file with the photo content
                    var outstream: OutputStream? = null
                    try {
                        // file is assigned before the stream opens. If writing then fails, the
                        // exception is swallowed and the file reference is still returned.
                        file = storageManager.getDirectoryFor(contactId)
                        outstream = FileOutputStream(file)
                        outstream.write(arr)
                        outstream.flush()
                    } catch (e: IOException) {
                        // Ignore
                    } finally {
                        outstream?.close()
                    }
                }
            }
        }
        return file
    }

    // -- Private methods

    /**
     * Returns a cursor resolving a contact query
     *
     * @param uri the `Uri` to query
     * @return the cursor to the first contact
     */
    private fun queryContactCursor(uri: Uri): Cursor {
        // A null projection returns every column, so callers can look up _ID, LOOKUP_KEY and
        // DISPLAY_NAME by name.
        val contactTempCursor = context.contentResolver.query(uri, null, null, null, null)
        contactTempCursor?.let { contactCursor ->
            if (!contactCursor.isBeforeFirst) return@let
            // Moves to the first row only from the before-first position. Callers read that row
            // without calling moveToFirst themselves, and provideBackupItems starts its do-while
            // here.
            contactCursor.moveToFirst()
        }
        // The caller owns the returned cursor and must close it.
        return contactTempCursor!!
    }

    /**
     * Returns a `Set` of `Account`, populated from the cursors for a specific contact
     *
     * @param contactId the contact's unique identifier on the Android device
     * @return the set of accounts
     */
    @SuppressLint("Range")
    private fun queryAccounts(contactId: Long): MutableSet<Account> {
        val accounts: MutableSet<Account> = mutableSetOf()
        val accountsCursor: Cursor? = context.contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            null,
            ContactsContract.RawContacts.CONTACT_ID + " = ?",
            arrayOf(contactId.toString()), null
        )
        // Same positioning as queryContactCursor, so the do-while below starts on the first row.
        accountsCursor?.let { cursor ->
            if (!cursor.isBeforeFirst) return@let
            cursor.moveToFirst()
        }
        // One Account is built per raw contact row linked to this contact id. Because the result
        // is a set, rows with equal accounts collapse according to Account's equality.
        accountsCursor.use { accountCursor ->
            if (accountCursor!!.count > 0) {
                do {
                    val accountType = accountCursor.getString(
                        accountCursor.getColumnIndex(ContactsContractColumns.ACCOUNT_TYPE)
                    )
                    val accountName = accountCursor.getString(
                        accountCursor.getColumnIndex(ContactsContractColumns.ACCOUNT_NAME)
                    )
                    val account = Account(accountType = accountType, accountName = accountName)
                    accounts.add(account)
                } while (accountCursor.moveToNext())
            }
        }
        return accounts
    }

    /**
     * Returns the size in bytes of the photo for the contact with the given Id.
     *
     * @param contactId the contact's unique identifier on the Android device
     * @return the size of the contact's photo
     */
    private fun getPhotoSize(contactId: Long): Long {
        // Prefers the full-size display photo and falls back to the thumbnail blob, returning 0
        // when neither exists. Both helpers write the photo to a file through storageManager, so
        // measuring a contact's size also leaves its photo on disk. For example, a 20480-byte
        // display photo gives 20480 even if a thumbnail also exists.
        var file = getVCardFile(contactId)
        if (file != null) return file.length()
        file = getPhotoFile(contactId)
        return if (file != null) file.length() else 0
    }

    /**
     * Populates the details of a contact from the data stored at its data URI
     *
     * @param contact the contact object to populate
     */
    @SuppressLint("Range")
    private fun populateContact(contact: Contact) {
        val rows = queryDataRows(contact.id)
        rows?.let {
            // The data cursor starts before the first row, so moveToNext visits every row,
            // including the first. On an empty result the loop never runs.
            while (rows.moveToNext()) {
                // Rows without a mimetype are skipped rather than dispatched.
                val mimeType = rows.getString(rows.getColumnIndex(CommonDataKinds.Phone.MIMETYPE)) ?: continue
                when (mimeType) {
                    // Each reader is called only for rows whose mimetype matches its branch.
                    CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> contact.addAddress(readAddress(rows))

                    CommonDataKinds.Email.CONTENT_ITEM_TYPE -> contact.addEmail(readEmail(rows))

                    CommonDataKinds.Event.CONTENT_ITEM_TYPE -> contact.addEvent(readEvent(rows))

                    CommonDataKinds.Im.CONTENT_ITEM_TYPE -> contact.addIm(readIm(rows))

                    // Name, nickname, note and organization hold a single value, so a later row of
                    // the same kind overwrites an earlier one. Addresses, emails, events, IMs,
                    // phone numbers and websites are appended instead.
                    CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> contact.name = readName(rows)

                    CommonDataKinds.Nickname.CONTENT_ITEM_TYPE -> contact.nickname = readNickname(rows)

                    CommonDataKinds.Note.CONTENT_ITEM_TYPE -> contact.note = readNote(rows)

                    CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> contact.organization = readOrganization(rows)

                    CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> contact.addPhoneNumber(readPhoneNumber(rows))

                    CommonDataKinds.Website.CONTENT_ITEM_TYPE -> contact.addWebsite(readWebsite(rows))
                }
            }
            rows.close()
        }
    }

    /**
     * Returns a cursor over all data rows of a specific contact.
     *
     * @param contactId the id of the contact to query
     * @return the cursor over the data rows
     */
    private fun queryDataRows(contactId: Long): Cursor? {
        // Every column that a read* method looks up must appear in this projection, or
        // getColumnIndex returns -1 for it. The selection below has ten placeholders, which must
        // match the ten selectionArgs. Adding a data kind needs a new placeholder, a new argument,
        // its columns here and a branch in populateContact. contactId is a Long, so concatenating
        // it into the selection adds only digits and an optional minus sign.
        val projection = arrayOf(
            ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContractColumns.ADDRESS_FORMATTED_ADDRESS_INDEX,
            ContactsContractColumns.ADDRESS_TYPE_INDEX,
            ContactsContractColumns.ADDRESS_LABEL_INDEX, ContactsContractColumns.ADDRESS_STREET_INDEX,
            ContactsContractColumns.ADDRESS_PO_BOX_INDEX,
            ContactsContractColumns.ADDRESS_NEIGHBORHOOD_INDEX, ContactsContractColumns.ADDRESS_CITY_INDEX,
            ContactsContractColumns.ADDRESS_REGION_INDEX, ContactsContractColumns.ADDRESS_POSTCODE_INDEX,
            ContactsContractColumns.ADDRESS_COUNTRY_INDEX, ContactsContractColumns.EMAIL_ADDRESS_INDEX,
            ContactsContractColumns.EMAIL_TYPE_INDEX,
            ContactsContractColumns.EMAIL_LABEL_INDEX, ContactsContractColumns.EVENT_START_DATE_INDEX,
            ContactsContractColumns.EVENT_TYPE_INDEX,
            ContactsContractColumns.EVENT_LABEL_INDEX,
            ContactsContractColumns.IM_DATA_INDEX, ContactsContractColumns.IM_TYPE_INDEX,
            ContactsContractColumns.IM_LABEL_INDEX,
            ContactsContractColumns.IM_PROTOCOL_INDEX, ContactsContractColumns.IM_CUSTOM_PROTOCOL_INDEX,
            ContactsContractColumns.NAME_DISPLAY_INDEX,
            ContactsContractColumns.NAME_GIVEN_INDEX, ContactsContractColumns.NAME_FAMILY_INDEX,
            ContactsContractColumns.NAME_PREFIX_INDEX,
            ContactsContractColumns.NAME_MIDDLE_INDEX,
            ContactsContractColumns.NAME_SUFFIX_INDEX,
            ContactsContractColumns.NAME_PHONETIC_GIVEN_INDEX,
            ContactsContractColumns.NAME_PHONETIC_MIDDLE_INDEX,
            ContactsContractColumns.NAME_PHONETIC_FAMILY_INDEX,
            ContactsContractColumns.NICKNAME_NAME_INDEX,
            ContactsContractColumns.NICKNAME_TYPE_INDEX,
            ContactsContractColumns.NICKNAME_LABEL_INDEX, ContactsContractColumns.NOTE_INDEX,
            ContactsContractColumns.ORGANIZATION_COMPANY_INDEX,
            ContactsContractColumns.ORGANIZATION_TYPE_INDEX,
            ContactsContractColumns.ORGANIZATION_LABEL_INDEX,
            ContactsContractColumns.ORGANIZATION_TITLE_INDEX,
            ContactsContractColumns.ORGANIZATION_DEPARTMENT_INDEX,
            ContactsContractColumns.ORGANIZATION_JOB_DESCRIPTION_INDEX,
            ContactsContractColumns.ORGANIZATION_SYMBOL_INDEX,
            ContactsContractColumns.ORGANIZATION_PHONETIC_NAME_INDEX,
            ContactsContractColumns.ORGANIZATION_OFFICE_LOCATION_INDEX,
            ContactsContractColumns.ORGANIZATION_PHONETIC_NAME_STYLE_INDEX,
            ContactsContractColumns.PHONE_NUMBER_INDEX, ContactsContractColumns.PHONE_TYPE_INDEX,
            ContactsContractColumns.PHONE_LABEL_INDEX, ContactsContractColumns.WEBSITE_URL_INDEX,
            ContactsContractColumns.WEBSITE_TYPE_INDEX,
            ContactsContractColumns.WEBSITE_LABEL_INDEX
        )

        // Selection (filtered)
        val contactSelection: String =
            Data.CONTACT_ID + "=" + contactId + " AND " +
                    ContactsContract.Contacts.Data.MIMETYPE +
                    " in (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"

        // Filter values
        val selectionArgs = arrayOf(
            CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
            CommonDataKinds.Email.CONTENT_ITEM_TYPE,
            CommonDataKinds.Event.CONTENT_ITEM_TYPE,
            CommonDataKinds.Im.CONTENT_ITEM_TYPE,
            CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
            CommonDataKinds.Note.CONTENT_ITEM_TYPE,
            CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
            CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            CommonDataKinds.Website.CONTENT_ITEM_TYPE
        )

        // ContentProvider url, fields, selection (filtered), arguments, ascending sort_key_alt
        return context.contentResolver.query(
            Data.CONTENT_URI, projection, contactSelection,
            selectionArgs, ContactsContract.RawContacts.SORT_KEY_ALTERNATIVE
        )
    }

    /**
     * @return a new instance of Address from given cursor
     */
    @SuppressLint("Range")
    private fun readAddress(cursor: Cursor): Address {
        // Called only for postal-address rows. The type is read as an int, while every other field
        // is read as a string.
        return Address(
            formattedAddress = cursor.getString(
                cursor.getColumnIndex(ContactsContractColumns.ADDRESS_FORMATTED_ADDRESS_INDEX)
            ),
            type = cursor.getInt(cursor.getColumnIndex(ContactsContractColumns.ADDRESS_TYPE_INDEX)),
            label = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.ADDRESS_LABEL_INDEX)),
            street = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.ADDRESS_STREET_INDEX)),
            pobox = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.ADDRESS_PO_BOX_INDEX)),
            neighborhood = cursor.getString(
                cursor.getColumnIndex(ContactsContractColumns.ADDRESS_NEIGHBORHOOD_INDEX)
            ),
            city = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.ADDRESS_CITY_INDEX)),
            region = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.ADDRESS_REGION_INDEX)),
            postcode = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.ADDRESS_POSTCODE_INDEX)),
            country = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.ADDRESS_COUNTRY_INDEX))
        )
    }

    /**
     * @return a new instance of `Email` from given cursor
     */
    @SuppressLint("Range")
    private fun readEmail(cursor: Cursor): Email {
        return Email(
            address = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.EMAIL_ADDRESS_INDEX)),
            type = cursor.getInt(cursor.getColumnIndex(ContactsContractColumns.EMAIL_TYPE_INDEX)),
            label = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.EMAIL_LABEL_INDEX))
        )
    }

    /**
     * @return a new instance of `Event` from a matching Cursor
     */
    @SuppressLint("Range")
    private fun readEvent(cursor: Cursor): Event {
        // The event date is kept as the string stored in the row; it is not parsed here.
        return Event(
            formattedDate = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.EVENT_START_DATE_INDEX)),
            type = cursor.getInt(cursor.getColumnIndex(ContactsContractColumns.EVENT_TYPE_INDEX)),
            label = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.EVENT_LABEL_INDEX))
        )
    }

    /**
     * @return a new instance of `Im` from given cursor
     */
    @SuppressLint("Range")
    private fun readIm(cursor: Cursor): Im {
        // The protocol is read as a string, alongside the custom protocol text.
        return Im(
            data = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.IM_DATA_INDEX)),
            type = cursor.getInt(cursor.getColumnIndex(ContactsContractColumns.IM_TYPE_INDEX)),
            label = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.IM_LABEL_INDEX)),
            protocol = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.IM_PROTOCOL_INDEX)),
            customProtocol = cursor.getString(
                cursor.getColumnIndex(ContactsContractColumns.IM_CUSTOM_PROTOCOL_INDEX)
            )
        )
    }

    /**
     * @return a new instance of `Name` from given cursor
     */
    @SuppressLint("Range")
    private fun readName(cursor: Cursor): Name {
        // Called only for structured-name rows; the result replaces any name read from an earlier
        // row.
        return Name(
            display = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.NAME_DISPLAY_INDEX)),
            given = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.NAME_GIVEN_INDEX)),
            family = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.NAME_FAMILY_INDEX)),
            prefix = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.NAME_PREFIX_INDEX)),
            middle = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.NAME_MIDDLE_INDEX)),
            suffix = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.NAME_SUFFIX_INDEX)),
            phoneticGiven = cursor.getString(
                cursor.getColumnIndex(ContactsContractColumns.NAME_PHONETIC_GIVEN_INDEX)
            ),
            phoneticMiddle = cursor.getString(
                cursor.getColumnIndex(ContactsContractColumns.NAME_PHONETIC_MIDDLE_INDEX)
            ),
            phoneticFamily = cursor.getString(
                cursor.getColumnIndex(ContactsContractColumns.NAME_PHONETIC_FAMILY_INDEX)
            )
        )
    }

    /**
     * @return a new instance of `Nickname` from given cursor
     */
    @SuppressLint("Range")
    private fun readNickname(cursor: Cursor): Nickname {
        return Nickname(
            name = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.NICKNAME_NAME_INDEX)),
            type = cursor.getInt(cursor.getColumnIndex(ContactsContractColumns.NICKNAME_TYPE_INDEX)),
            label = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.NICKNAME_LABEL_INDEX))
        )
    }

    /**
     * @return the new instance of `Note` from the given cursor
     */
    @SuppressLint("Range")
    private fun readNote(cursor: Cursor): Note {
        // Only the note text is kept.
        return Note(text = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.NOTE_INDEX)))
    }

    /**
     * @return a new instance of `Organization` from given cursor
     */
    @SuppressLint("Range")
    private fun readOrganization(cursor: Cursor): Organization {
        // The phonetic name style is read as a string, unlike the int type field.
        return Organization(
            company = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.ORGANIZATION_COMPANY_INDEX)),
            type = cursor.getInt(cursor.getColumnIndex(ContactsContractColumns.ORGANIZATION_TYPE_INDEX)),
            label = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.ORGANIZATION_LABEL_INDEX)),
            title = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.ORGANIZATION_TITLE_INDEX)),
            department = cursor.getString(
                cursor.getColumnIndex(ContactsContractColumns.ORGANIZATION_DEPARTMENT_INDEX)
            ),
            jobDescription = cursor.getString(
                cursor.getColumnIndex(ContactsContractColumns.ORGANIZATION_JOB_DESCRIPTION_INDEX)
            ),
            symbol = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.ORGANIZATION_SYMBOL_INDEX)),
            phoneticName = cursor.getString(
                cursor.getColumnIndex(ContactsContractColumns.ORGANIZATION_PHONETIC_NAME_INDEX)
            ),
            officeLocation = cursor.getString(
                cursor.getColumnIndex(ContactsContractColumns.ORGANIZATION_OFFICE_LOCATION_INDEX)
            ),
            phoneticNameStyle = cursor.getString(
                cursor.getColumnIndex(ContactsContractColumns.ORGANIZATION_PHONETIC_NAME_STYLE_INDEX)
            )
        )
    }

    /**
     * @return a new instance of `PhoneNumber` from given cursor
     */
    @SuppressLint("Range")
    private fun readPhoneNumber(cursor: Cursor): PhoneNumber {
        // Called only for phone rows; each one adds a number to the contact.
        return PhoneNumber(
            number = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.PHONE_NUMBER_INDEX)),
            type = cursor.getInt(cursor.getColumnIndex(ContactsContractColumns.PHONE_TYPE_INDEX)),
            label = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.PHONE_LABEL_INDEX))
        )
    }

    /**
     * @return a new instance of `Website` from The cursor
     */
    @SuppressLint("Range")
    private fun readWebsite(cursor: Cursor): Website {
        return Website(
            url = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.WEBSITE_URL_INDEX)),
            type = cursor.getInt(cursor.getColumnIndex(ContactsContractColumns.WEBSITE_TYPE_INDEX)),
            label = cursor.getString(cursor.getColumnIndex(ContactsContractColumns.WEBSITE_LABEL_INDEX))
        )
    }
}
