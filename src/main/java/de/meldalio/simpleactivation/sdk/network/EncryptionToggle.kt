package de.meldalio.simpleactivation.sdk.network

/**
 * Switches the encryption of smartphone backup archives on and off.
 */
interface EncryptionToggle {

    val isEnabled: Boolean

    fun enable()

    fun disable()

    /** Puts encryption into its normal state, which is on; desktop runs switch it off for a while. */
    fun setUpEncryption()
}
