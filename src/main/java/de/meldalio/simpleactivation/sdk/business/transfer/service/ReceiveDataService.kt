/*
 * Drives the receiving side of a Wi-Fi Direct transfer as a started service. processingSourceFound
 * sends the start action with the group info. onStartCommand then goes to the foreground, and
 * startReceiving opens the protocol, starts its heartbeat and sends the free storage space.
 * noMoreProcessingSource sends the interrupt action, and stop destroys the service, whose
 * onDestroy closes the protocol. Each protocol call runs on its own new thread, and nothing here
 * orders those threads against each other.
 */
package de.meldalio.simpleactivation.sdk.business.transfer.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pInfo
import android.os.IBinder
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol
import de.meldalio.simpleactivation.sdk.network.FileRepository
import javax.inject.Inject
import timber.log.Timber

class ReceiveDataService : Service() {

    @Inject
    lateinit var readProtocol: TransferProtocol

    @Inject
    lateinit var storageManager: FileRepository

    @Inject
    lateinit var notificationBuilder: NotificationProvider

    fun startReceiving(wifiP2pInfo: WifiP2pInfo) {
        Timber.d("Start receive data service...")
        Thread {
            // A group owner passes a null host. Any other member passes the owner's address as
            // text.
            val host =
                if (wifiP2pInfo.isGroupOwner) null else wifiP2pInfo.groupOwnerAddress.hostAddress
            // initiate, startHeartBeat and sendFreeSpace run one after another on this thread, so
            // the free space is sent only after initiate and startHeartBeat have returned.
            readProtocol.initiate(host)
            readProtocol.startHeartBeat()
            // The value is logged as MB and passed to sendFreeSpace unchanged.
            val space = storageManager.getFreeSpace()
            Timber.d("Send free space of $space MB..")
            readProtocol.sendFreeSpace(space)
        }.start()
    }

    fun interruptTransfer() {
        Timber.d("[ReceiveDataService] Interrupt transfer")
        // This runs on a separate thread, so it can overlap a startReceiving thread that is still
        // inside initiate.
        Thread {
            readProtocol.interrupt()
        }.start()
    }

    fun closeCommunication() {
        Timber.d("Close communication.")
        Thread {
            // Like interrupt, close gets its own thread, so onDestroy returns without waiting for
            // it.
            readProtocol.close()
        }.start()
    }

    /**
     * Binding is refused; the service is driven only through the intents built in the companion.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        SdkApplication.graph.inject(this)
    }

    override fun onDestroy() {
        Timber.d("Destroy receive service...")
        // Any open link is closed before the service is torn down. stop reaches this path.
        closeCommunication()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // An interrupt does not stop the service or take it out of the foreground; only stop
            // or the system ends it.
            ACTION_INTERRUPT -> interruptTransfer()

            ACTION_START -> {
                startForeground(
                    1002,
                    notificationBuilder.progressNotification
                )
                // ACTION_START must carry the Wi-Fi info. processingSourceFound always adds it, and a
                // start without it throws.
                val wifiP2pInfo = intent.getParcelableExtra<WifiP2pInfo>(KEY_WIFI_INFO)!!
                startReceiving(wifiP2pInfo)
            }
        }
        // If the process is killed, the service is not restarted, so a transfer has to be started
        // again with processingSourceFound.
        return START_NOT_STICKY
    }

    companion object {

        private const val ACTION_START = "action_start_transfer"

        private const val ACTION_INTERRUPT = "action_interrupt_transfer"

        private const val KEY_WIFI_INFO = "extra_wifi_info"

        fun processingSourceFound(context: Context, wifiP2pInfo: WifiP2pInfo) {
            Timber.d("Start receive service...")
            val intent = Intent(context, ReceiveDataService::class.java)
            intent.action = ACTION_START
            intent.putExtra(KEY_WIFI_INFO, wifiP2pInfo)
            context.startService(intent)
        }

        /**
         * If the service is not running, this creates it, and the interrupt then runs without a
         * foreground call.
         */
        fun noMoreProcessingSource(context: Context) {
            Timber.d("Interrupt receive service...")
            val intent = Intent(context, ReceiveDataService::class.java)
            intent.action = ACTION_INTERRUPT
            context.startService(intent)
        }

        fun stop(context: Context) {
            Timber.d("Stop receive service...")
            val intent = Intent(context, ReceiveDataService::class.java)
            context.stopService(intent)
        }
    }

}
