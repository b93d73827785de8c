/*
 * Declares the contract between the save-received-content presenter and its view. The presenter is
 * bound to and released from a fragment and receives forwarded activity results. The view reports
 * per-item progress for contacts, calls, SMS, settings, categories and calendars, sets a title by
 * resource id, and closes its dialog.
 */
package de.meldalio.simpleactivation.sdk.ui.receive

import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface ReceiveContract {
  interface ReceivePresenter : Presenter<ReceiveView> {
    fun attachView(fragment: Fragment)
    fun handleActivityResult(requestCode: Int, resultCode: Int, fragment: Fragment)
    fun detachView(fragment: Fragment)
  }

  interface ReceiveView : MvpView {
    fun attachView()
    fun requestPermissions(titleRes: Int)
    /**
     * In the fragment, every progress argument is read as a percent from 0 to 100 and drawn on a
     * 360-degree wheel.
     */
    fun showContactStatus(contact: Contact, progress: Int)
    fun showCallProgress(current: Int, total: Int, progress: Int)
    fun showSmsProgress(current: Int, total: Int, progress: Int)
    fun showSettingsProgress(current: Int, total: Int, progress: Int)
    fun showCategoryStatus(category: Category, progress: Int)
    fun showCalendarStatus(calendar: Calendar, progress: Int)
    fun showCalendarEvents(calendarName: String, count: Int, progress: Int)
    fun dismissDialog()
  }
}
