package de.meldalio.simpleactivation.sdk.ui.backup

/**
 * Handles cancel requests on the data selection and backup in progress screens
 * @see DataSelectFragment
 *
 * @see BackupDataFragment
 */
interface BackupCancelInteractionListener {
    /**
     * Called on back, up or an interrupted backup, instead of popping the back stack.
     */
    fun onCancelRequested()
}
