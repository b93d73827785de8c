package de.meldalio.simpleactivation.sdk.network

import android.content.Intent
import androidx.fragment.app.Fragment
import java.io.InputStream

/**
 * Lets the user pick a file and opens the picked file for reading.
 */
interface ContentPicker {

    /** Opens the system picker; the result comes back to the fragment's onActivityResult. */
    fun pickContent(fragment: Fragment)

    /** A stream over the picked file, or null when the result holds none. */
    fun openStream(intent: Intent?): InputStream?
}
