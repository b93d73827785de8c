/*
 * Implemented by the host activity so the cloud fragment can open the next screen.
 */
package de.meldalio.simpleactivation.sdk.ui.cloud

interface CloudFlowCallback {
    fun openUploadScreen()
    fun openDownloadScreen()
}
