/*
 * Runs a file cleanup as a started service. clear sends an intent with the clear action.
 * onStartCommand then puts the service in the foreground and calls the cleaner on a new thread.
 * stop ends the service, which never stops itself.
 */
package de.meldalio.simpleactivation.sdk.business.transfer.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider
import de.meldalio.simpleactivation.sdk.network.FileCleaner
import javax.inject.Inject
import timber.log.Timber

class ClearDataService : Service() {

    @Inject
    lateinit var fileCleaner: FileCleaner

    @Inject
    lateinit var notificationBuilder: NotificationProvider

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Fills the lateinit fields. onCreate runs before the first onStartCommand, so both fields
        // are set by the time they are read.
        SdkApplication.graph.inject(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action is ignored, but START_NOT_STICKY is still returned.
        when (intent?.action) {
            ACTION_CLEAR_DATA -> {
                Timber.d("[ClearDataService] Removing last processed file...")
                // The foreground call and the cleanup run on a fresh thread, so onStartCommand
                // returns without waiting for cleanUp to finish.
                Thread {
                    startForeground(
                        1005,
                        notificationBuilder.errorNotification
                    )
                    fileCleaner.cleanUp()
                }.start()
            }
        }
        return START_NOT_STICKY
    }

    companion object {

        private const val ACTION_CLEAR_DATA = "action_clearing_data"

        fun clear(context: Context) {
            Timber.d("Start clear data service...")
            val intent = Intent(context, ClearDataService::class.java)
            intent.action = ACTION_CLEAR_DATA
            context.startService(intent)
        }


        /**
         * The service never calls stopSelf, so it keeps running until this is called or the system
         * ends it.
         */
        fun stop(context: Context) {
            Timber.d("Stop clear data service...")
            val intent = Intent(context, ClearDataService::class.java)
            context.stopService(intent)
        }
    }

}
