/*
 * Lists the account kinds told apart among contacts, each with a label string, an icon and the
 * account type string matched against an account's type. getContactTypeId turns an account type
 * into the ordinal of its entry, and Contact.filterSelectedAccounts compares these ordinals
 * against a list of selected ones, so reordering entries changes those ids.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.R

enum class ContactType(
    val textId: Int,
    val resId: Int,
    val accountType: String
) {
    GOOGLE(
        R.string.contacts_google,
        R.drawable.icon_contacts_google,
        "com.google"
    ),
    MESSENGER(
        R.string.contacts_messenger,
        R.drawable.icon_contacts_messenger,
        "com.facebook.messenger"
    ),
    SKYPE(
        R.string.contacts_skype,
        R.drawable.icon_contacts_skype,
        "com.skype.contacts.sync"
    ),
    VIBER(
        R.string.contacts_viber,
        R.drawable.icon_contacts_viber,
        "com.viber.voip"
    ),
    WHATSAPP(
        R.string.contacts_whatsapp,
        R.drawable.icon_contacts_whatsapp,
        "com.whatsapp"
    ),
    LINKEDIN(
        R.string.contacts_linkedin,
        R.drawable.icon_contacts_linkedin,
        "com.linkedin.android"
    ),
    PHONE(
        R.string.contacts_phone,
        R.drawable.icon_contacts_phone,
        "phone"
    ),
    SIM(
        R.string.contacts_sim,
        R.drawable.icon_contacts_sim,
        "sim"
    );

    companion object {
        /**
         * Exact matches come first, so "com.viber.voip" gives VIBER's ordinal 3. An unmatched type
         * containing "sim" gives 7, and any other gives 6. The check is case-sensitive, and a null
         * type with no match throws at the !!.
         */
        fun getContactTypeId(accountTypeString: String?): Int {
            val contactType = values().filter { it.accountType == accountTypeString }.firstOrNull()?.ordinal
            // Unknown account types count as SIM when they mention it, otherwise as PHONE
            return contactType ?: if (accountTypeString!!.contains(SIM.accountType)) {
                SIM.ordinal
            } else {
                PHONE.ordinal
            }
        }
    }
}
