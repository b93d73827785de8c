package de.meldalio.simpleactivation.sdk.network

import de.meldalio.simpleactivation.sdk.repository.model.FileInfo

/**
 * Remembers the file that is being written, so that it can be removed when the run is
 * interrupted.
 */
interface FileCleaner {

    /** name and path (relative to the storage root) of the file being written; replaces the last one. */
    fun setPendingFile(fileInfo: FileInfo)

    /** Lets the pending file go once its run has finished writing it, so a later cleanUp keeps it. */
    fun release()

    /** Deletes the pending file, if any, and reports that the data is cleared. */
    fun cleanUp()
}
