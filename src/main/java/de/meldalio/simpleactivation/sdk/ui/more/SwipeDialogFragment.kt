/*
 * Shows a dialog with no title and a single OK button. A click goes to the presenter, which clears
 * the stored credentials and calls dismissDialog to close it. The presenter comes from
 * SdkApplication and is attached in onCreate, before any view exists, so it is ready when the
 * button is wired.
 */
package de.meldalio.simpleactivation.sdk.ui.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.ui.MvpDialogFragment
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe

class SwipeDialogFragment : MvpDialogFragment<SwipeDialogContract.SwipeDialogView, SwipeDialogContract.SwipeDialogPresenter>(), SwipeDialogContract.SwipeDialogView {

    override fun createPresenter(): SwipeDialogContract.SwipeDialogPresenter = SdkApplication.get().swipeDialogPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setStyle only takes effect if it is called before the dialog is created, which is why it
        // runs in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle_SimpleActivation)

        presenter.attachView(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // For a fragment shown as a dialog, the dialog exists by onCreateView; its window
        // background is replaced with dialog_background.
        val window = dialog!!.window
        window!!.setBackgroundDrawableResource(R.drawable.dialog_background)

        return inflater.inflate(R.layout.swipe_dialog_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun dismissDialog() {
        dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val okButton = view.findViewById<Button>(R.id.okButton)
        okButton.setClickListenerSafe(View.OnClickListener {
            presenter.onOkClicked()
        })
    }
}
