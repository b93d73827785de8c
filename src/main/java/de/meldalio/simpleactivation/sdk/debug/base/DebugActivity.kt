package de.meldalio.simpleactivation.sdk.debug.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import io.palaima.debugdrawer.DebugDrawer
import javax.inject.Inject

/**
 * Base for debug screens. It injects AppSettings on create and forwards start, resume, pause and
 * stop to the drawer when one exists.
 */
open class DebugActivity : AppCompatActivity() {

    @Inject
    lateinit var preferences: AppSettings

    private var debugDrawer: DebugDrawer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SdkApplication.GRAPH must already be initialised, or this throws.
        SdkApplication.GRAPH.injectSdkInjectable(this)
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
