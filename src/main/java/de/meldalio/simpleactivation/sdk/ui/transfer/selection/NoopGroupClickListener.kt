/*
 * Group click handler that never consumes the click, leaving expand and collapse to
 * ExpandableListView.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import android.view.View
import android.widget.ExpandableListView

internal object NoopGroupClickListener : ExpandableListView.OnGroupClickListener {
    override fun onGroupClick(parent: ExpandableListView?, v: View?, groupPosition: Int, id: Long) = false
}
