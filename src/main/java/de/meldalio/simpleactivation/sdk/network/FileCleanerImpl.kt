package de.meldalio.simpleactivation.sdk.network

import android.net.Uri
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.repository.calllog.UriCallback
import de.meldalio.simpleactivation.sdk.repository.model.FileInfo
import timber.log.Timber

/**
 * The deleted file is handed to the media scanner so it leaves the media index; the listener's
 * onReset then tells the screens that the data is cleared.
 */
class FileCleanerImpl(
    private val storageManager: FileRepository,
    private val mediaScanner: UriCallback,
    private val progressNotifier: BackupListener
) : FileCleaner {

    @Volatile
    private var pendingFile: FileInfo? = null

    override fun setPendingFile(fileInfo: FileInfo) {
        pendingFile = fileInfo
    }

    override fun release() {
        pendingFile = null
    }

    override fun cleanUp() {
        pendingFile?.let {
            val file = storageManager.getFileInDirectory(it.name, it.path)
            if (file.exists()) {
                val deleted = file.delete()
                Timber.d("[FileCleaner] Pending file ${file.path} deleted: $deleted")
                mediaScanner.onUri(Uri.fromFile(file))
            }
        }
        pendingFile = null
        progressNotifier.onReset()
    }
}
