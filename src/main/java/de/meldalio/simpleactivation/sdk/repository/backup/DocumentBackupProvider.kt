/*
 * Declares the Provider of document BackupFile items and holds the extension patterns that
 * DocumentFileProvider binds to its LIKE selection.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import de.meldalio.simpleactivation.sdk.repository.model.BackupFile
import de.meldalio.simpleactivation.sdk.repository.model.Provider

interface DocumentBackupProvider : Provider<BackupFile> {
    companion object DocumentTypes {
        // LIKE patterns for the document file extensions to back up
        val extensions: Array<String> = arrayOf(
            "%.pdf",
            "%.txt",
            "%.doc",
            "%.docx",
            "%.xls",
            "%.xlsx",
            "%.ppt",
            "%.pptx",
            "%.rtf"
        )
    }
}
