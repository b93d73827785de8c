package de.meldalio.simpleactivation.sdk.network

import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import java.io.File

/**
 * Access to the SDK's files. Media, apps and the SA_Backups folder live below the storage root;
 * the per-category detail files, contact photos and calendar event pages live in the cache
 * directory. Paths handed between phones are relative to the storage root.
 */
interface FileRepository {

    /** The storage root every relative path refers to. */
    fun getRootDirectory(): File

    /**
     * Property form of getRootDirectory; callers use both forms.
     */
    @Suppress("INAPPLICABLE_JVM_NAME")
    val rootDirectory: File
        @JvmName("rootDirectory") get() = getRootDirectory()

    /** The file the wallpaper is kept in while it is backed up, sent or restored. */
    fun getExternalDirectory(): File

    /**
     * Property form of getExternalDirectory; callers use both forms.
     */
    @Suppress("INAPPLICABLE_JVM_NAME")
    val externalDirectory: File
        @JvmName("externalDirectory") get() = getExternalDirectory()

    /** The folder with this name below the storage root, created when missing. */
    fun getFile(name: String): File

    /** The file with this name inside parent, created empty when missing. */
    fun getChildFile(parent: File, name: String): File

    /** The cached detail file of a category, e.g. contactDetails. */
    fun getCategoryDirectory(category: Category): File

    /**
     * The file fileName in the folder directoryPath, relative to the storage root. Missing
     * folders are created.
     */
    fun getFileInDirectory(fileName: String, directoryPath: String): File

    /** The cached photo file of a contact. */
    fun getDirectoryFor(contactId: Long): File

    /** The cached event file of a calendar. */
    fun getPagePath(calendarId: Long): File

    /** Free space below the storage root in MB. */
    fun getFreeSpace(): Long

    /** True when the storage root has more than bytes free. */
    fun isAvailable(bytes: Long): Boolean

    /** True when the sizes of all items together fit into the free space. */
    fun isAllAvailable(items: List<ItemSelection>): Boolean

    /** True when every single item fits into the free space. */
    fun isAllDownloaded(items: List<ItemSelection>): Boolean

    /** True when bytes fit into the free space. */
    fun hasSpaceFor(bytes: Long): Boolean

    /** True when bytes fit into the storage at all, free or not. */
    fun fitsInStorage(bytes: Long): Boolean

    /** Deletes everything in the cache directory. */
    fun clearCache()

    /** Deletes the file, or the folder with all its content. */
    fun delete(file: File): Boolean
}
