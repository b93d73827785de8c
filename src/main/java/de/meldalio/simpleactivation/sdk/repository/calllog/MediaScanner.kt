package de.meldalio.simpleactivation.sdk.repository.calllog

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Triggers the Android framework to process a supported media file [Uri].
 */
class MediaScanner(
    private val context: Context
) : UriCallback {

    /**
     * Asks the media scanner to index the file at this uri, so that media providers and apps pick
     * it up without waiting for a full rescan.
     */
    override fun onUri(uri: Uri) {
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
        context.sendBroadcast(intent)
    }
}
