/*
 * Declares both sides of the group picker: the view can reload its list and go back, and the
 * presenter handles a picked group and the confirm action.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.ui.MvpView

interface GroupSelectionContract {
    interface View : MvpView {
        fun refreshAdapter()
        fun navigateBack()
    }

    interface Presenter : de.meldalio.simpleactivation.sdk.ui.Presenter<View> {
        fun selectGroup(groupSelection: GroupSelection)
        fun confirmSelection()
    }
}
