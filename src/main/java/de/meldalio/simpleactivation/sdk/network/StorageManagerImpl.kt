package de.meldalio.simpleactivation.sdk.network

import android.content.Context
import android.os.Environment
import de.meldalio.simpleactivation.sdk.business.backup.BackupPaths
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.repository.model.Size
import java.io.File

/**
 * FileRepository on the shared external storage. The storage root is the top of the external
 * storage, so a relative path such as /DCIM/Camera names the same folder on both phones and the
 * desktop program finds SA_Backups there. Detail files stay in the app's cache directory.
 */
class StorageManagerImpl(private val context: Context) : FileRepository {

    companion object {
        /** Name of the wallpaper file, directly below the storage root. */
        private const val WALLPAPER_FILE = "SA_Wallpaper.png"

        /** The storage root, also used by classes that only have a Context. */
        fun storageRoot(): File = Environment.getExternalStorageDirectory()
    }

    override fun getRootDirectory(): File = storageRoot()

    override fun getExternalDirectory(): File = File(getRootDirectory(), WALLPAPER_FILE)

    override fun getFile(name: String): File {
        val folder = File(getRootDirectory(), name)
        folder.mkdirs()
        return folder
    }

    override fun getChildFile(parent: File, name: String): File {
        val child = File(parent, name)
        parent.mkdirs()
        child.createNewFile()
        return child
    }

    override fun getCategoryDirectory(category: Category): File =
        File(context.cacheDir, BackupPaths.categoryDetailsName(category))

    override fun getFileInDirectory(fileName: String, directoryPath: String): File {
        val folder = File(getRootDirectory(), directoryPath)
        folder.mkdirs()
        return File(folder, fileName)
    }

    // The names match the entries BackupRestoreProtocolImpl extracts into the cache directory.
    override fun getDirectoryFor(contactId: Long): File = File(context.cacheDir, "contact_%s_photo".format(contactId))

    override fun getPagePath(calendarId: Long): File = File(context.cacheDir, "calendarEventDetails_%s".format(calendarId))

    override fun getFreeSpace(): Long = getRootDirectory().usableSpace / Size.MB

    override fun isAvailable(bytes: Long): Boolean = getRootDirectory().usableSpace > bytes

    override fun isAllAvailable(items: List<ItemSelection>): Boolean =
        isAvailable(items.fold(0L) { sum, item -> sum + item.itemInfo.sizeBytes })

    override fun isAllDownloaded(items: List<ItemSelection>): Boolean =
        items.all { isAvailable(it.itemInfo.sizeBytes) }

    override fun hasSpaceFor(bytes: Long): Boolean = isAvailable(bytes)

    override fun fitsInStorage(bytes: Long): Boolean = getRootDirectory().totalSpace > bytes

    override fun clearCache() {
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    override fun delete(file: File): Boolean = file.deleteRecursively()
}
