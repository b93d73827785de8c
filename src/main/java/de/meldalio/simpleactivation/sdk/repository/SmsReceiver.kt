/*
 * Declares a broadcast receiver, marked as requiring KitKat or later, whose onReceive takes no
 * action on any intent.
 */
package de.meldalio.simpleactivation.sdk.repository

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.KITKAT)
class SmsReceiver  : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
    }
}
