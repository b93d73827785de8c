/*
 * Shows the end-of-send screen. Once its view exists it attaches itself to the presenter from
 * SdkApplication.graph. The close button hands control to the presenter's closeApp, and the
 * presenter can call back through showMessageRes and finishActivity.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.core.navigation.restartToHelpApp
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import kotlinx.android.synthetic.main.send_finish_fragment.*

class SendFinishFragment : MvpFragment<SendFinishContract.SendView, SendFinishContract.SendPresenter>(), SendFinishContract.SendView {

	// The getter below asks the graph on every read and keeps no reference, so this returns
	// whatever instance the graph hands out at that moment.
	override fun createPresenter(): SendFinishContract.SendPresenter {
		return sendPresenter
	}

	// Presenter instance provided by the dependency graph
	val sendPresenter: SendFinishContract.SendPresenter
		get() = SdkApplication.graph.sendFinishPresenter()

	// The host activity must be an AppCompatActivity, because the cast throws otherwise.
	override fun showMessageRes(messageRes: Int) {
		(activity as AppCompatActivity).setToolbarTitle(messageRes)
	}

	// Does nothing when the fragment is no longer attached to an activity.
	override fun finishActivity() {
		activity?.restartToHelpApp()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
							  savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.send_finish_fragment, container, false)

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		presenter.attachView(this)

		closeAppButton.setClickListenerSafe(object: View.OnClickListener {
		    override fun onClick(view: View?) {
		        presenter.closeApp()
		    }
		})
	}
}
