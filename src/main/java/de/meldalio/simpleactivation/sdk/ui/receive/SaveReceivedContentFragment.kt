/*
 * Shows the progress of saving received content as a progress wheel and a status line, driven by a
 * presenter taken from the application graph. The fragment is handed to the presenter as its view
 * in onViewCreated. When the presenter later calls attachView(), the fragment-taking overload is
 * bound once, guarded by a flag that survives instance-state restore. Each show callback writes a
 * status text and then the shared percent progress. A back request opens a confirmation dialog
 * whose OK button detaches the fragment from the presenter. The host context must implement the
 * imported Navigator type, or attaching fails.
 */
package de.meldalio.simpleactivation.sdk.ui.receive

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.SdkApplication
import de.meldalio.simpleactivation.sdk.core.navigation.setToolbarTitle
import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.ui.MvpFragment
import de.meldalio.simpleactivation.sdk.ui.preview.view.ProgressWheel
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveView as Navigator

/**
 * Fragment to handle the process of saving the received content onto the device.
 */
class SaveReceivedContentFragment : MvpFragment<ReceiveContract.ReceiveView, ReceiveContract.ReceivePresenter>(), RestorationInteractionListener,
  ReceiveContract.ReceiveView {

  /**
   * Set in onAttach from the host context; as a lateinit, reading it before attach throws.
   */
  lateinit var navigator: Navigator
  /**
   * True once presenter.attachView(fragment) has run. It is saved in onSaveInstanceState and
   * restored in onCreate, so a recreated fragment does not bind again.
   */
  private var attached = false
  /**
   * The stop-saving confirmation; null until onBackRequested first shows it, and replaced on every
   * back request.
   */
  private var dialog: AlertDialog? = null

  /**
   * Looked up from the application graph once per fragment instance, when the fragment is created.
   */
  override fun createPresenter(): ReceiveContract.ReceivePresenter =
    SdkApplication.graph.receivePresenter()

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Fails fast with IllegalStateException when the host does not implement Navigator.
    if (context is Navigator) {
      navigator = context
    } else {
      throw IllegalStateException("Must be attached to ReceiveNavigator")
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (savedInstanceState != null) {
      // Restores the attach flag; on a fresh start it keeps its false default.
      attached = savedInstanceState.getBoolean(requirementsCheckedKey)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.save_received_content_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Hands this fragment to the presenter as its contract view; the fragment overload is bound
    // separately through attachView().
    presenter.attachView(view = this)
  }

  override fun onDestroyView() {
    // Closes any open confirmation before the view is torn down, so the dialog does not outlive
    // it.
    dialog?.dismiss()
    super.onDestroyView()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Persists the flag, so attachView() runs its binding only once across recreation.
    outState.putBoolean(requirementsCheckedKey, attached)
  }

  // Percent value is mapped onto the wheel's 360 degrees
  private fun showProgress(progress: Int) {
    // Example: 50 percent gives 180 degrees and 100 gives 360; toInt drops any fraction, so 33
    // gives 118.
    requireView().findViewById<ProgressWheel>(R.id.progressBar).progress = (progress * 3.6).toInt()
    requireView().findViewById<TextView>(R.id.progressText).text =
      String.format(getString(R.string.save_progress_string), progress)
  }

  override fun showContactStatus(contact: Contact, progress: Int) {
    requireView().findViewById<TextView>(R.id.updatingCategoryName).text =
      String.format(getString(R.string.save_updating_contact_string), contact.name?.displayName)
    showProgress(progress)
  }

  override fun showCalendarEvents(calendarName: String, count: Int, progress: Int) {
    requireView().findViewById<TextView>(R.id.updatingCategoryName).text =
      String.format(getString(R.string.save_updating_events_string), count, calendarName)
    showProgress(progress)
  }

  override fun showCategoryStatus(category: Category, progress: Int) {
    requireView().findViewById<TextView>(R.id.updatingCategoryName).text =
      String.format(getString(R.string.save_updating_status_string), getString(category.textRes))
    showProgress(progress)
  }

  override fun showCalendarStatus(calendar: Calendar, progress: Int) {
    requireView().findViewById<TextView>(R.id.updatingCategoryName).text =
      String.format(getString(R.string.save_updating_status_string), calendar.displayName)
    showProgress(progress)
  }

  override fun requestPermissions(titleRes: Int) {
    (activity as AppCompatActivity).setToolbarTitle(titleRes)
  }

  override fun showCallProgress(current: Int, total: Int, progress: Int) {
    requireView().findViewById<TextView>(R.id.updatingCategoryName).text =
      String.format(getString(R.string.save_updating_call_string), current, total)
    showProgress(progress)
  }

  override fun showSmsProgress(current: Int, total: Int, progress: Int) {
    requireView().findViewById<TextView>(R.id.updatingCategoryName).text =
      String.format(getString(R.string.save_updating_sms_string), current, total)
    showProgress(progress)
  }

  override fun showSettingsProgress(current: Int, total: Int, progress: Int) {
    requireView().findViewById<TextView>(R.id.updatingCategoryName).text =
      String.format(getString(R.string.save_updating_settings_string), current, total)
    showProgress(progress)
  }

  override fun onBackRequested() {
    // context!! throws if this is called while detached. OK detaches this fragment from the
    // presenter; Cancel only closes the dialog.
    dialog = AlertDialog.Builder(context!!)
      .setMessage(R.string.stop_saving_content_dialog_text)
      .setPositiveButton(android.R.string.ok) { _: DialogInterface?, _: Int ->
        presenter.detachView(this)
      }
      .setNegativeButton(android.R.string.cancel, NoOpClickListener.INSTANCE)
      .show()
  }

  override fun attachView() {
    if (!attached) {
      // However often the presenter calls this, the fragment binding runs once per saved fragment
      // state.
      presenter.attachView(fragment = this)
      attached = true
    }
  }

  override fun dismissDialog() {
    // Lets the presenter close the confirmation; it does nothing when no dialog was shown.
    dialog?.dismiss()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only the two codes and the fragment are forwarded; the result Intent is not passed on.
    presenter.handleActivityResult(requestCode, resultCode, this)
  }

  /**
   * A stateless listener shared as one instance; clicking the button closes the dialog and nothing
   * more happens.
   */
  private class NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {}

    companion object {
      val INSTANCE: NoOpClickListener = NoOpClickListener()
    }
  }

  companion object {
    /**
     * Bundle key under which the attach flag is saved.
     */
    private val requirementsCheckedKey = "srf.requirementsChecked.key"
    /**
     * Takes no arguments; the fragment's state comes from the presenter and the saved flag.
     */
    fun newInstance(): Fragment {
      return SaveReceivedContentFragment()
    }
  }
}
