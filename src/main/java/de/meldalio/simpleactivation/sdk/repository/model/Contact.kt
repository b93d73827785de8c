/*
 * Holds one address-book contact with its accounts, groups and detail lists, converted to and from
 * JSON by Gson under the SerializedName keys and passed between Android components as a
 * Parcelable. The short constructor starts every list empty and every single-valued detail null,
 * and the add methods then append entries one at a time. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, so the two must change together.
 * filterSelectedAccounts maps each account type to a ContactType ordinal to keep only accounts of
 * the chosen kinds.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Contact(
    @SerializedName("id")
    var id: Long,
    @SerializedName("lookupKey")
    var lookupKey: String?,
    @SerializedName("accounts")
    var accounts: MutableList<Account>,
    @SerializedName("groups")
    var groups: MutableList<Group>,
    @SerializedName("addresses")
    var addresses: MutableList<Address>,
    @SerializedName("emails")
    var emails: MutableList<Email>,
    @SerializedName("events")
    var events: MutableList<Event>,
    @SerializedName("ims")
    var ims: MutableList<Im>,
    @SerializedName("name")
    var name: Name?,
    @SerializedName("nickname")
    var nickname: Nickname?,
    @SerializedName("note")
    var note: Note?,
    @SerializedName("organization")
    var organization: Organization?,
    @SerializedName("phoneNumbers")
    var phoneNumbers: MutableList<PhoneNumber>,
    @SerializedName("websites")
    var websites: MutableList<Website>,
    @SerializedName("hasPhoto")
    var hasPhoto: Boolean
) : Parcelable, Storable {

    /**
     * Gives every list its own fresh mutable list, so the add methods can be called right after
     * construction.
     */
    constructor(
        id: Long,
        contactLookupKey: String,
        hasPhoto: Boolean
    ) : this(
        id = id,
        lookupKey = contactLookupKey,
        accounts = mutableListOf(),
        groups = mutableListOf(),
        addresses = mutableListOf(),
        emails = mutableListOf(),
        events = mutableListOf(),
        ims = mutableListOf(),
        name = null,
        nickname = null,
        note = null,
        organization = null,
        phoneNumbers = mutableListOf(),
        websites = mutableListOf(),
        hasPhoto = hasPhoto
    )

    /**
     * Reads values in the same order writeToParcel writes them; each !! throws a
     * NullPointerException if a list comes back from the parcel as null.
     */
    constructor(source: Parcel) : this(
        source.readLong(),
        source.readString(),
        source.createTypedArrayList(Account.CREATOR)!!,
        source.createTypedArrayList(Group.CREATOR)!!,
        source.createTypedArrayList(Address.CREATOR)!!,
        source.createTypedArrayList(Email.CREATOR)!!,
        source.createTypedArrayList(Event.CREATOR)!!,
        source.createTypedArrayList(Im.CREATOR)!!,
        source.readParcelable<Name>(Name::class.java.classLoader),
        source.readParcelable<Nickname>(Nickname::class.java.classLoader),
        source.readParcelable<Note>(Note::class.java.classLoader),
        source.readParcelable<Organization>(Organization::class.java.classLoader),
        source.createTypedArrayList(PhoneNumber.CREATOR)!!,
        source.createTypedArrayList(Website.CREATOR)!!,
        1 == source.readInt()
    )

    fun addAddress(address: Address) {
        addresses.add(address)
    }

    fun addEmail(email: Email) {
        emails.add(email)
    }

    fun addEvent(event: Event) {
        events.add(event)
    }

    fun addIm(im: Im) {
        ims.add(im)
    }

    fun addPhoneNumber(phoneNumber: PhoneNumber) {
        phoneNumbers.add(phoneNumber)
    }

    fun addWebsite(website: Website) {
        websites.add(website)
    }

    /**
     * Keeps accounts whose type maps to an ordinal in selectedGroupTypes, in their original order.
     * For example, with [0] an account of type "com.google" is kept and one of type "com.whatsapp"
     * is dropped. An account with a null type that matches no entry throws inside
     * getContactTypeId.
     */
    fun filterSelectedAccounts(selectedGroupTypes: List<Int>): MutableList<Account> {
        val filteredAccounts = mutableListOf<Account>()
        for (account in accounts) {
            val contactType = ContactType.getContactTypeId(account.accountType)
            if (selectedGroupTypes.contains(contactType)) {
                filteredAccounts.add(account)
            }
        }
        return filteredAccounts
    }

    /**
     * Looks only at the phone number list, so a contact whose numbers were never added reports
     * false.
     */
    fun hasPhone(): Boolean {
        return phoneNumbers.isNotEmpty()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * When parcel is null nothing is written. A null name, nickname, note or organization is
     * written as null and read back as null.
     */
    override fun writeToParcel(
        parcel: Parcel?,
        flags: Int
    ) {
        parcel?.writeLong(id)
        parcel?.writeString(lookupKey)
        parcel?.writeTypedList(accounts)
        parcel?.writeTypedList(groups)
        parcel?.writeTypedList(addresses)
        parcel?.writeTypedList(emails)
        parcel?.writeTypedList(events)
        parcel?.writeTypedList(ims)
        parcel?.writeParcelable(name, 0)
        parcel?.writeParcelable(nickname, 0)
        parcel?.writeParcelable(note, 0)
        parcel?.writeParcelable(organization, 0)
        parcel?.writeTypedList(phoneNumbers)
        parcel?.writeTypedList(websites)
        // Stored as an int, 1 for true, which the Parcel constructor turns back into a Boolean by
        // comparing with 1.
        parcel?.writeInt(if (hasPhoto) 1 else 0)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<Contact> {
            override fun createFromParcel(source: Parcel): Contact {
                return Contact(source)
            }

            override fun newArray(size: Int): Array<Contact?> {
                return arrayOfNulls(size)
            }
        }
    }
}
