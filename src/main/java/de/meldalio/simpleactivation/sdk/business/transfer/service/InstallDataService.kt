/*
 * Marks one app package as restored in the stored info data and reports it. startService sends the
 * install action with the package id. onStartCommand goes to the foreground, flags the matching
 * APPS entry, saves the data, passes the id to the backup listener and stops itself. Each start is
 * handled inline on the main thread, one package per intent.
 */
package de.meldalio.simpleactivation.sdk.business.transfer.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.Category
import javax.inject.Inject
import timber.log.Timber

class InstallDataService : Service() {

    @Inject
    lateinit var preferences: AppSettings

    @Inject
    lateinit var progressNotifier: BackupListener

    @Inject
    lateinit var notificationBuilder: NotificationProvider

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Injection must happen here, before onStartCommand reads preferences, progressNotifier or
        // notificationBuilder.
        SdkApplication.graph.inject(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("Destroy install service...")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_INSTALL -> {
                startForeground(
                    1004,
                    notificationBuilder.idleNotification
                )
                // startService always puts this extra, even for a null packageId, so its intents
                // pass this check and a null id reaches the lookup below.
                if (intent.hasExtra(KEY_PACKAGE)) {
                    val packageId = intent.getStringExtra(KEY_PACKAGE)
                    // The whole info data is read, one entry is changed in place, and the same
                    // object is written back. If the APPS category or a matching entry is missing,
                    // nothing changes, but the data is still saved.
                    val data = preferences.getInfoData()
                    val category = data.getCategory(Category.APPS)
                    // find takes the first entry whose additionalInfo equals the id, so with
                    // duplicate ids only that first entry is marked.
                    category?.itemsInfoSelection?.find {
                        it.itemInfo.item.additionalInfo == packageId
                    }?.isRestored = true
                    preferences.setInfoData(data)
                    packageId?.let { pkg ->
                        progressNotifier.onStatusMessage(pkg)
                    }
                }
                // Everything above has already finished, so the service stops after each start it
                // handles.
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    companion object {

        private const val KEY_PACKAGE = "extra_package_info"

        private const val ACTION_INSTALL = "action_install_package"

        /**
         * packageId may be null; the extra is put into the intent either way.
         */
        fun startService(context: Context, packageId: String?) {
            Timber.d("Start install service...")
            val intent = Intent(context, InstallDataService::class.java)
            intent.action = ACTION_INSTALL
            intent.putExtra(KEY_PACKAGE, packageId)
            context.startService(intent)
        }
    }
}
