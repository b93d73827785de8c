/*
 * Holds the process-wide dependency graph in one lateinit field of the companion and sets the
 * application up around it. initApp first sets the default font, then makes sure the log file
 * exists in the external files directory and plants a Timber tree writing to it, and last builds
 * the real graph. initGraph and initMockGraph overwrite the same field, so every accessor below,
 * and AppComponentHolder, returns whichever graph was built last.
 */
package de.meldalio.simpleactivation.sdk

import android.content.Context
import androidx.multidex.MultiDexApplication
import de.meldalio.simpleactivation.sdk.di.AppModule
import de.meldalio.simpleactivation.sdk.core.di.DIComponent
import de.meldalio.simpleactivation.sdk.di.DaggerDIComponent
import de.meldalio.simpleactivation.sdk.core.di.DaggerMockDIComponent
import de.meldalio.simpleactivation.sdk.network.FileLogTree
import timber.log.Timber
import uk.co.chrisjenx.calligraphy.CalligraphyConfig
import java.io.File

class SdkApplication : MultiDexApplication() {

    companion object AppInitializer {

        /**
         * Reading it before initApp, initGraph or initMockGraph has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var GRAPH: DIComponent

        /**
         * Screens and services read GRAPH under these names; each returns the one graph object.
         */
        val graph: DIComponent get() = GRAPH

        fun graph(): DIComponent = GRAPH

        /**
         * The JVM name avoids a clash with getGraph(), the getter generated for the graph
         * property.
         */
        @JvmName("graphComponent")
        fun getGraph(): DIComponent = GRAPH

        val sdkGraph: DIComponent get() = GRAPH

        val component: DIComponent get() = GRAPH

        fun component(): DIComponent = GRAPH

        /**
         * Renamed for the same clash, here with the generated getter of component.
         */
        @JvmName("componentGraph")
        fun getComponent(): DIComponent = GRAPH

        fun appComponent(): DIComponent = GRAPH

        fun get(): DIComponent = GRAPH

        fun instance(): DIComponent = GRAPH

        fun initGraph(context: Context) {
            GRAPH = DaggerDIComponent.builder().appModule(AppModule(context)).build()
        }

        fun initMockGraph(context: Context) {
            GRAPH = DaggerMockDIComponent.builder().appModule(AppModule(context)).build()
        }

        fun initApp(context: Context) {
            initCalligraphy()

            val logFile = File(context.getExternalFilesDir(null), FileLogTree.logFileName)
            if (!logFile.exists()) {
                logFile.createNewFile()
            }

            Timber.plant(FileLogTree(logFile))
            initGraph(context)
        }

        private fun initCalligraphy() {
            CalligraphyConfig.initDefault(
                CalligraphyConfig.Builder()
                    .setDefaultFontPath("fonts/TeleGroteskNormal.ttf")
                    .setFontAttrId(R.attr.fontPath)
                    .build()
            )
        }
    }

    object AppComponentHolder {
        fun getComponent(): DIComponent = GRAPH
    }
}
