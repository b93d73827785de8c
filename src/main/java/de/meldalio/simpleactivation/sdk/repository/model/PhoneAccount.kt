/*
 * Holds three string constants that identify contact account types; the class itself carries no
 * instance state.
 */
package de.meldalio.simpleactivation.sdk.repository.model

class PhoneAccount {

    companion object {
        val DEFAULT_CONTACT_ACCOUNT_IDENTIFIER = "phone"
        val SONY_CONTACT_IDENTIFIER = "localcontacts"
        val HTC_CONTACT_IDENTIFIER = "pcsc"
    }
}
