package de.meldalio.simpleactivation.sdk.network

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import timber.log.Timber
import java.io.InputStream

class ContentPickerImpl(private val context: Context) : ContentPicker {

    companion object {
        /** The request code the picker result comes back with. */
        const val requestCode = 4711
    }

    override fun pickContent(fragment: Fragment) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        fragment.startActivityForResult(Intent.createChooser(intent, null), requestCode)
    }

    override fun openStream(intent: Intent?): InputStream? {
        val uri = intent?.data ?: return null
        return try {
            context.contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            Timber.w(e, "Cannot open $uri")
            null
        }
    }
}
