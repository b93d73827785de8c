/*
 * Declares a broadcast receiver whose onReceive takes no action on any intent.
 */
package de.meldalio.simpleactivation.sdk.repository

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MmsReceiver  : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
    }
}
