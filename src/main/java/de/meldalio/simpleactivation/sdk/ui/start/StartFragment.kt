/*
 * Shows the start screen with the action bar visible and lets the presenter start and stop a
 * connection animation as it resumes and pauses. The host activity must implement StartCallback,
 * which is checked on attach. After the view is created, the presenter is attached and sets the
 * title. A connect click goes through the presenter back to navigateToSetup, which asks the host
 * to start the setup flow.
 */
package de.meldalio.simpleactivation.sdk.ui.start

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.core.navigation.showActionBar
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.start.StartContract.StartPresenter
import de.meldalio.simpleactivation.sdk.ui.start.StartContract.StartView
import kotlinx.android.synthetic.main.start_fragment.*

/**
 * Starting fragment that allows to start the setup communication flow
 */
class StartFragment : MvpFragment<StartView, StartPresenter>(),
        StartView {

    /**
     * Starting fragment callback for setup communication flow navigation
     */
    lateinit var callback: StartCallback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throwing at attach time makes sure callback is set before navigateToSetup can run from a
        // connect click.
        if (context is StartCallback) {
            callback = context
        } else {
            throw IllegalStateException(
                "Must be attached to StartCallback")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as AppCompatActivity).showActionBar()
        // The layout is inflated without attaching it to container, because the fragment manager
        // adds the returned view itself.
        return inflater.inflate(R.layout.start_fragment, container, false)
    }

    override fun showTitle(titleRes: Int) {
        (activity as AppCompatActivity).setToolbarTitle(titleRes)
    }

    override fun navigateToSetup() {
        // start setup communication flow
        callback.onSetupRequested()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is attached after the view exists, because attachView calls showTitle back
        // on this fragment right away.
        presenter.attachView(this)

        connectButton.setClickListenerSafe(View.OnClickListener {
            presenter.onConnectClicked()
        })
    }

    override fun createPresenter(): StartPresenter {
        return SdkApplication.component.startPresenter()
    }

    override fun startConnection() {
        // Called from the presenter's resume. context is null while the fragment is
        // detached.
        deviceConnectionView.startCenterRotation(context)
    }

    // Counterpart to startConnection, reached from the presenter's pause.
    override fun stopConnection() {
        deviceConnectionView.stopCenterRotation()
    }
}
