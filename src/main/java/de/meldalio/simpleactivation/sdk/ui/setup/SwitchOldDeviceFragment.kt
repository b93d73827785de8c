/*
 * Shows the switch-old-device screen and hands the device mode picked by its presenter to the
 * hosting activity. The host must implement SwitchOldDeviceCallback, which is checked on attach.
 * Once the view exists, the presenter is attached and sets the toolbar title. A Next click goes to
 * the presenter, which answers through showDeviceMode, and that passes the mode on to the
 * callback.
 */
package de.meldalio.simpleactivation.sdk.ui.setup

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
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.setup.SwitchOldDeviceContract.SwitchOldDevicePresenter
import de.meldalio.simpleactivation.sdk.ui.setup.SwitchOldDeviceContract.SwitchOldDeviceView
import kotlinx.android.synthetic.main.switch_old_device.*

/**
 * Switch device mode fragment, with "Next" button
 */
class SwitchOldDeviceFragment : MvpFragment<SwitchOldDeviceView, SwitchOldDevicePresenter>(),
        SwitchOldDeviceView {

    /**
     * Switch device mode fragment callback
     */
    lateinit var callback: SwitchOldDeviceCallback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing here, at attach time, makes sure callback is set before showDeviceMode can run;
        // without the check, an unset lateinit callback would only fail on the first Next click.
        if (context is SwitchOldDeviceCallback) {
            callback = context
        } else {
            throw IllegalStateException(
                    "Must be attached to SwitchOldDeviceCallback")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.switch_old_device, container, false)
    }

    override fun showTitle(titleRes: Int) {
        (activity as AppCompatActivity).setToolbarTitle(titleRes)
    }

    override fun showDeviceMode(deviceMode: DeviceMode) {
        callback.onDeviceModeSelected(deviceMode)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is attached only after the view is created, because attachView immediately
        // calls showTitle back on this fragment.
        presenter.attachView(this)

        nextButton.setClickListenerSafe(View.OnClickListener {
            presenter.onNextClicked()
        })
    }

    override fun createPresenter(): SwitchOldDevicePresenter {
        return SdkApplication.component.switchOldDevicePresenter()
    }
}
