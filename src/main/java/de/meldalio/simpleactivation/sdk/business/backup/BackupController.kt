package de.meldalio.simpleactivation.sdk.business.backup

import android.net.Uri

/* Interface to any controller class which controls the backup. */
interface BackupController {
    /* Start the backup. */
    fun start()

    /* Restore the backup from the given uri. */
    fun restore(uri: Uri?)

    /* Run, resume the backup. */
    fun run()

    /* Pause the backup. */
    fun pause()

    /* Resume the backup. */
    fun resume()

    /* Stop the backup. */
    fun stop()

    /* Cancel the backup. */
    fun cancel()

    /* Names the screens use for the steps above. */
    fun prepare() = run()
    fun prepareRestore() = run()
    fun restoreFromDesktop() = run()
    fun continueRestore() = resume()
    fun continueProcess() = resume()
    fun resetRestore() = stop()
    fun acceptBackup() = cancel()
    fun startRestore() = stop()
}
