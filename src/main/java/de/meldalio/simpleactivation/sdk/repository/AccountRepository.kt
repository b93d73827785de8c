/*
 * Maps each account entry of a contact onto an account that exists on the device, chosen by
 * contact type. The device's accounts are first narrowed to those whose type contains one of the
 * known contact-account identifiers, and the phone account is picked from that list. The SIM
 * account is picked from all accounts. Each contact entry is then rewritten in place with the
 * chosen account's type and name.
 */
package de.meldalio.simpleactivation.sdk.repository

import android.accounts.Account
import android.accounts.AccountManager
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.ContactType
import de.meldalio.simpleactivation.sdk.repository.model.PhoneAccount
import timber.log.Timber
import java.util.Locale

class AccountRepository(private val accountManager: AccountManager) : AccountAssigner {

    /**
     * Assigns account by type to contact.
     */
    override fun assignAccount(contact: Contact) {
        val list: MutableList<Account> = ArrayList()
        val accountList = accountManager.accounts
        for (ac in accountList) {
            // The type is lowercased with the default locale before the identifier checks below.
            val name: String = ac.type.lowercase(Locale.getDefault())
            if (name.contains(PhoneAccount.DEFAULT_CONTACT_ACCOUNT_IDENTIFIER)
                    || name.contains(PhoneAccount.SONY_CONTACT_IDENTIFIER)
                    || name.contains(PhoneAccount.HTC_CONTACT_IDENTIFIER)
            ) {
                list.add(ac)
            }
        }
        val localAccount = list.firstOrNull {
            ContactType.getContactTypeId(it.type) == ContactType.PHONE.ordinal
        }
        // Unlike localAccount, this searches every device account, not only the filtered list.
        val simAccount = accountManager.accounts.firstOrNull {
            ContactType.getContactTypeId(it.type) == ContactType.SIM.ordinal
        }
        // Example: a contact with one PHONE entry and one SIM entry, on a device with a local
        // account but no SIM account, gets the local account's type and name on both entries. A
        // continue leaves that entry's type and name unchanged.
        for (i in contact.accounts.indices) {
            contact.accounts[i].accountName = when(ContactType.getContactTypeId(contact.accounts[i].accountType)) {
                ContactType.PHONE.ordinal -> {
                    if (localAccount != null) {
                        contact.accounts[i].accountType = localAccount.type
                        localAccount.name
                    } else  continue
                }
                ContactType.SIM.ordinal -> {
                    if (simAccount != null) {
                        contact.accounts[i].accountType = simAccount.type
                        simAccount.name
                    } else if (localAccount != null) {
                        contact.accounts[i].accountType = localAccount.type
                        localAccount.name
                    } else continue
                }
                else -> {
                    Timber.d("[AccountRepository] Another contact type")
                    continue
                }
            }
        }
    }
}
