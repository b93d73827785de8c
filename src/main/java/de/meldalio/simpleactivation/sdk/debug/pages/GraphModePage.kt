/*
 * Debug drawer page that swaps the process-wide dependency graph between the real and the mock
 * component at runtime. Each radio button rebuilds SdkApplication's graph through initGraph or
 * initMockGraph with the context field, then clears stored settings via logout or clearSettings.
 * Objects injected earlier keep the instances they already hold, and only later reads of the graph
 * see the new one.
 */
package de.meldalio.simpleactivation.sdk.debug.pages

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import io.palaima.debugdrawer.base.DebugModule
import javax.inject.Inject

class GraphModePage : DebugModule {

    @Inject
    lateinit var preferences: AppSettings

    /**
     * Set from outside rather than taken from parent, as DebugActivity does with the application
     * context; a click before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.dev_dagger_layout, parent, false)

        val createGraphRadioButton: RadioButton = view.findViewById(R.id.createGraphRadioButton)
        val mockGraphRadioButton: RadioButton = view.findViewById(R.id.mockGraphRadioButton)

        if (preferences.isBackupEnabled) {
            mockGraphRadioButton.isChecked = true
        } else {
            createGraphRadioButton.isChecked = true
        }

        createGraphRadioButton.setClickListenerSafe(View.OnClickListener {
            SdkApplication.initGraph(context)
            preferences.logout()
        })

        mockGraphRadioButton.setClickListenerSafe(View.OnClickListener {
            SdkApplication.initMockGraph(context)
            preferences.clearSettings()
        })

        return view
    }

    override fun onOpened() {
        // Nothing to do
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
