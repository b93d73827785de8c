package de.meldalio.simpleactivation.sdk.network

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.CallLog
import android.provider.Settings
import timber.log.Timber
import java.io.File

/**
 * StatusCallback that starts the system apps with intents. An intent no app can handle is only
 * logged.
 */
class IntentLauncherImpl(private val context: Context) : StatusCallback {

    private fun launch(intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Timber.w(e, "[IntentLauncher] Cannot start $intent")
        }
    }

    private fun launchApp(category: String) {
        launch(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, category))
    }

    private fun viewReceivedFile(relativePath: String, mimeType: String) {
        val file = File(StorageManagerImpl.storageRoot(), relativePath)
        launch(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.fromFile(file), mimeType)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }

    override fun onStart() = launchApp(Intent.CATEGORY_APP_GALLERY)

    override fun onStop() = launchApp(Intent.CATEGORY_APP_MUSIC)

    override fun onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            launchApp(Intent.CATEGORY_APP_FILES)
        } else {
            launch(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"))
        }
    }

    override fun onResume() = launchApp(Intent.CATEGORY_APP_CONTACTS)

    override fun onFinish() = launchApp(Intent.CATEGORY_APP_CALENDAR)

    override fun onError() = launch(Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI))

    override fun onSuccess() = launchApp(Intent.CATEGORY_APP_MESSAGING)

    override fun onReset() = launch(Intent(Settings.ACTION_SETTINGS))

    override fun onStartWithMessage(message: String) = viewReceivedFile(message, "video/*")

    override fun onStopWithMessage(message: String) =
        viewReceivedFile(message, "application/vnd.android.package-archive")

    override fun onPauseWithMessage(message: String) {
        val intent = context.packageManager.getLaunchIntentForPackage(message)
        if (intent != null) {
            launch(intent)
        } else {
            Timber.w("[IntentLauncher] No launcher activity for $message")
        }
    }
}
