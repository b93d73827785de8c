/*
 * Callback interface that receives a single Uri through onUri.
 */
package de.meldalio.simpleactivation.sdk.repository.calllog

import android.net.Uri

interface UriCallback {
    fun onUri(uri: Uri)
}
