package de.meldalio.simpleactivation.sdk.business.account

/**
 * App-wide set-up and tear-down, called by the screens at the start and end of each role.
 */
interface AppManager {
    /** Puts the app into its initial state when the SDK is entered. */
    fun initialize()

    /** Tears down whatever the current role left behind, after an error. */
    fun reset()

    /** The send screen started. */
    fun onScreenStarted()

    /** The receive screen started: watching begins. */
    fun startListening()

    /** The receive screen started: the session continues. */
    fun resumeSession()

    /** A backup restore started. */
    fun startProcess()

    /** A backup restore ended. */
    fun finishProcess()

    fun finishBackup()

    fun finishTransfer()

    /** The sender closed the app after sending. */
    fun onCloseApp()

    fun cancelBackup()

    fun cancelSend()

    fun cancelReceive()
}
