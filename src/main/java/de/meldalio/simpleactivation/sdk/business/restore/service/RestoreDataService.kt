/*
 * Runs a data restore as an Android service that is driven only by intents built in its companion
 * object. startRestore sends the start action, which puts the service in the foreground and hands
 * the stored info data to the injected RestoreController. cancelRestore sends the interrupt
 * action, which cancels that controller, and stop destroys the service, which shuts the controller
 * down. The three injected fields are filled in onCreate, which runs before any onStartCommand, so
 * the handlers can use them directly.
 */
package de.meldalio.simpleactivation.sdk.business.restore.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider
import de.meldalio.simpleactivation.sdk.business.restore.RestoreController
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import javax.inject.Inject
import timber.log.Timber

class RestoreDataService : Service() {

    @Inject
    lateinit var restoreProtocol: RestoreController

    @Inject
    lateinit var preferences: AppSettings

    @Inject
    lateinit var notificationBuilder: NotificationProvider

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Injection must happen here, because onStartCommand reads all three lateinit fields and
        // would throw if they were still unset.
        SdkApplication.graph.inject(this)
    }

    override fun onDestroy() {
        Timber.d("Destroy restore service...")
        // Every destroy shuts the controller down, including one triggered by stop.
        restoreProtocol.shutdown()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or any other action, is ignored and the method only returns the restart
        // mode.
        when(intent?.action) {
            ACTION_START_RECOVERY -> {
                // The service enters the foreground before the restore begins, so it runs under
                // the given notification while the controller works.
                startForeground(NOTIFICATION_ID, notificationBuilder.cancelledNotification)
                // The info data is read from settings again on every start action, so each start
                // uses the value stored at that moment.
                val data: InfoData = preferences.infoData
                restoreProtocol.start(data)
            }
            ACTION_INTERUPT_RESTORATION -> cancelRestoration()
        }
        // If the system kills the service, it is not recreated unless intents are still pending,
        // so an interrupted restore is not resumed by itself.
        return START_NOT_STICKY
    }

    private fun cancelRestoration() {
        Timber.d("[RestoreDataService] Cancel restoration process")
        restoreProtocol.cancel()
    }

    companion object ServiceController {
        private const val ACTION_START_RECOVERY = "action_start_recovery"
        private const val ACTION_INTERUPT_RESTORATION = "action_interrupt_restoration"
        private const val NOTIFICATION_ID: Int = 1003
        /**
         * This returns the companion object itself, so callers can reach the same helpers through
         * it.
         */
        val controller get() = this

        fun startRestore(context: Context) {
            Timber.d("Start restore service...")
            val intent = Intent(context, RestoreDataService::class.java)
            intent.action = ACTION_START_RECOVERY
            context.startService(intent)
        }

        // A running restore is cancelled before the service stops; stopping alone leaves it running.
        fun finishRestore(context: Context) {
            cancelRestore(context)
            stop(context)
        }

        fun cancelRestore(context: Context) {
            Timber.d("Interrupt restore service...")
            val intent = Intent(context, RestoreDataService::class.java)
            intent.action = ACTION_INTERUPT_RESTORATION
            // The interrupt is delivered through startService, so if the service is not running it
            // is created and injected first, and the fresh controller then receives the cancel.
            context.startService(intent)
        }

        fun stop(context: Context) {
            Timber.d("Stop restore service...")
            val intent = Intent(context, RestoreDataService::class.java)
            // The stop call leads to onDestroy, which logs and shuts the controller down.
            context.stopService(intent)
        }
    }
}
