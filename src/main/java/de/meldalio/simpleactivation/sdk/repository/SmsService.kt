/*
 * Declares a service whose onBind returns null, so clients cannot bind.
 */
package de.meldalio.simpleactivation.sdk.repository

import android.app.Service
import android.content.Intent
import android.os.IBinder

class SmsService  : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
