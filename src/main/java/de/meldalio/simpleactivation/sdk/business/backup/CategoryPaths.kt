package de.meldalio.simpleactivation.sdk.business.backup

import de.meldalio.simpleactivation.sdk.repository.model.Category
import java.io.File

/**
 * The archive layout of BackupPaths under the names BackupWriter uses.
 */
object CategoryPaths {

    /** The category's folder in the archive. */
    fun getCategoryDirectory(category: Category): String = BackupPaths.categoryPrefix(category)

    /** True when file is the category's own details file rather than one of its items. */
    fun isInCategory(file: File, category: Category): Boolean = BackupPaths.isCategoryFile(file, category)
}
