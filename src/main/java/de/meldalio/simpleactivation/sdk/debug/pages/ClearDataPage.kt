/*
 * Debug drawer page that wipes app data and restarts the app. Its button opens ClearStorageDialog
 * with this page as the callback, and confirming calls onClear. onClear deletes the parent of the
 * cache directory and of the external files directory through FileRepository, resets AppSettings
 * and relaunches. The context saved in onCreateView is what onClear and relaunchApp use, so
 * onCreateView must run first.
 */
package de.meldalio.simpleactivation.sdk.debug.pages

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import java.io.File
import io.palaima.debugdrawer.base.DebugModule
import javax.inject.Inject

class ClearDataPage : ClearCallback, DebugModule {

    @Inject
    lateinit var storageManager: FileRepository

    @Inject
    lateinit var preferences: AppSettings

    /**
     * Set only in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        // The relaunch runs from the screen that holds the drawer.
        context = parent.context
        val view = inflater.inflate(R.layout.dev_user_data_layout, parent, false)

        val clearDataButton: View = view.findViewById(R.id.clearDataButton)
        clearDataButton.setClickListenerSafe(View.OnClickListener {
            ClearStorageDialog(parent.context, this).show()
        })

        return view
    }

    private fun relaunchApp() {
        val packageManager = context.packageManager
        val intent = packageManager.getLaunchIntentForPackage(context.packageName)
        // The launch intent is started before finishAffinity closes this activity and those below
        // it in the task, so the app comes back from its entry screen; the cast needs the context
        // to be an Activity.
        intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(intent)
        (context as Activity).finishAffinity()
    }

    override fun onOpened() {
        // Nothing to do
    }

    override fun onClear() {
        // The parent of cacheDir is the app's internal data directory, so this removes more than
        // the cache. Preferences are reset after the files are deleted and before the relaunch, so
        // the restarted app reads the reset values.
        storageManager.delete(File(context.cacheDir.parent))
        storageManager.delete(File(context.getExternalFilesDir(null)!!.parent))
        preferences.reset()
        relaunchApp()
    }

    override fun onClosed() {
        // Nothing to do
    }

    override fun onPause() {
        // Nothing to do
    }

    override fun onResume() {
        // Nothing to do
    }

    override fun onStart() {
        // Nothing to do
    }

    override fun onStop() {
        // Nothing to do
    }
}
