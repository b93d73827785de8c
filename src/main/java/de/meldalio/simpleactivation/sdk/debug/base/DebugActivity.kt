package de.meldalio.simpleactivation.sdk.debug.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.debug.pages.BackupPage
import de.meldalio.simpleactivation.sdk.debug.pages.ClearDataPage
import de.meldalio.simpleactivation.sdk.debug.pages.DeviceTypePage
import de.meldalio.simpleactivation.sdk.debug.pages.GraphModePage
import de.meldalio.simpleactivation.sdk.debug.pages.TrackingPage
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import io.palaima.debugdrawer.DebugDrawer
import javax.inject.Inject

/**
 * Base for debug screens. It injects AppSettings on create, builds the debug drawer with the debug
 * pages and forwards start, resume, pause and stop to it.
 */
open class DebugActivity : AppCompatActivity() {

    @Inject
    lateinit var preferences: AppSettings

    private var debugDrawer: DebugDrawer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SdkApplication.GRAPH must already be initialised, or this throws.
        SdkApplication.GRAPH.injectSdkInjectable(this)
        // The pages come from the same graph; the graph page rebuilds it with the application
        // context.
        val deviceTypePage = DeviceTypePage().also { SdkApplication.GRAPH.injectSdkInjectable(it) }
        val graphModePage = GraphModePage().also { SdkApplication.GRAPH.injectSdkInjectable(it) }
        graphModePage.context = applicationContext
        val clearDataPage = ClearDataPage().also { SdkApplication.GRAPH.injectSdkInjectable(it) }
        val trackingPage = TrackingPage().also { SdkApplication.GRAPH.injectSdkInjectable(it) }
        val backupPage = BackupPage().also { SdkApplication.GRAPH.injectSdkInjectable(it) }
        debugDrawer = DebugDrawer.Builder(this)
            .modules(deviceTypePage, graphModePage, clearDataPage, trackingPage, backupPage)
            .build()
    }

    override fun onPause() {
        super.onPause()
        debugDrawer?.onPause()
    }

    override fun onResume() {
        super.onResume()
        debugDrawer?.onResume()
    }

    override fun onStart() {
        super.onStart()
        debugDrawer?.onStart()
    }

    override fun onStop() {
        super.onStop()
        debugDrawer?.onStop()
    }
}
