/*
 * Defines the two sides of the group selection screen: a presenter that selects or deselects a
 * whole group of items, and a view it asks to redraw its group list afterwards.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.itemselection

import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.ui.MvpView
import de.meldalio.simpleactivation.sdk.ui.Presenter

interface GroupSelectionContract {

   interface GroupSelectionPresenter : Presenter<GroupSelectionView> {
      fun selectGroup(groupSelection: GroupSelection)
      fun deselectGroup(groupSelection: GroupSelection)
   }

   interface GroupSelectionView : MvpView {
      fun updateGroups()
   }

}
