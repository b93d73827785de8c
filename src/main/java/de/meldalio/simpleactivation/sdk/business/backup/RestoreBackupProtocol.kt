/*
 * Declares what a restore implementation must offer: opening a backup from a Uri, extracting
 * category details, data, contacts, settings and calendar events, and lifecycle hooks for
 * finishing, cancelling, interrupting, resetting and closing. Callbacks report a missing backup or
 * USB problems, and two queries expose the USB and cancel state.
 */
package de.meldalio.simpleactivation.sdk.business.backup

import android.net.Uri
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import net.lingala.zip4j.exception.ZipException

interface RestoreBackupProtocol {
    fun start()
    fun openBackup(uri: Uri?)
    @Throws(InterruptedException::class, ZipException::class)
    fun extractCategoryDetails(category: CategoryInfo)
    @Throws(InterruptedException::class, ZipException::class)
    fun extractCalendarEvent(selection: ItemSelection)
    fun interrupt()
    @Throws(InterruptedException::class, ZipException::class)
    fun extractCategoryData(category: CategoryInfo)
    fun finish()
    @Throws(InterruptedException::class, ZipException::class)
    fun extractContacts(category: CategoryInfo)
    fun cancel()
    @Throws(InterruptedException::class, ZipException::class)
    fun extractSettings(category: CategoryInfo)
    fun onNoBackupFound()
    fun onUsbDisconnected()
    fun onNoUsbConnection()
    fun isUsbDisconnected(): Boolean
    fun isCancelled(): Boolean
    fun reset()
    fun closeBackup()
    fun shutdown2()
}
