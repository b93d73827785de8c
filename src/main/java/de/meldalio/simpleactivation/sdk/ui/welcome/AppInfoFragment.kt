/*
 * Shows the app info screen in the welcome flow. Its next and more-info button taps pass through
 * the presenter and back out to the host activity's WelcomeCallback. The presenter is attached in
 * onViewCreated, and attaching also sets the toolbar title through showToolbarBack.
 */
package de.meldalio.simpleactivation.sdk.ui.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContract.AppInfoPresenter
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeContract.AppInfoView
import de.meldalio.simpleactivation.sdk.core.navigation.hideActionBar
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle

class AppInfoFragment : BaseWelcomeFragment<AppInfoView, AppInfoPresenter>(), AppInfoView {

    /**
     * Takes the presenter from the application graph instead of building it here.
     */
    override fun createPresenter() = SdkApplication.graph.appInfoPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as AppCompatActivity).hideActionBar()
        return inflater.inflate(R.layout.app_info_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attaching before the buttons are wired means the presenter's view is already set when
        // any click reaches it.
        presenter.attachView(this)
        val nextButton = view!!.findViewById<Button>(R.id.nextButton)
        // A tap here goes to presenter.onNextClicked, which calls this fragment's
        // onMoreInfoClicked, which opens setup through the callback.
        nextButton.setClickListenerSafe({ presenter.onNextClicked() })

        val moreInfoButton = view.findViewById<Button>(R.id.moreInfoButton)
        // A tap here goes through presenter.onMoreInfoClicked and this fragment's onNextClicked,
        // and ends at callback.openMoreInfo.
        moreInfoButton.setClickListenerSafe({ presenter.onMoreInfoClicked() })
    }

    override fun showToolbarBack(titleResId: Int) {
        (activity as AppCompatActivity).setToolbarTitle(titleResId)
    }

    override fun onNextClicked() {
        callback.openMoreInfo()
    }

    override fun onMoreInfoClicked() {
        callback.openSetup()
    }
}
