/*
 * Callbacks that the download list rows fire to start, retry or open a cloud file.
 */
package de.meldalio.simpleactivation.sdk.ui.cloud

import de.meldalio.simpleactivation.sdk.repository.model.CloudFile

interface DownloadActionListener {
    fun startDownload(cloudFile: CloudFile)
    fun retryDownload(cloudFile: CloudFile)
    fun openFile(cloudFile: CloudFile)
}
