/*
 * Lists GroupSelection entries in a flat ListView through ArrayAdapter. Plain groups appear as
 * radio-button rows showing their item count; for Category.MUSIC each group appears as an album
 * row with a checkbox and a selected-of-tracks label. The category is fixed per adapter, so every
 * row has the same view type. Album checkbox changes are forwarded to the optional
 * SelectionListener with the row position; without a listener, they only change the checkbox.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.ui.util.CountSpanBuilder

/**
 * The same groups list is passed to ArrayAdapter as its backing data and kept here for direct
 * reads.
 */
internal class GroupSelectionAdapter2(
    context: Context,
    private val category: Category,
    private val groups: List<GroupSelection>,
    val listener: SelectionListener? = null
) : ArrayAdapter<GroupSelection>(context, R.layout.data_group_row, groups) {

    fun getGroupSelection(position: Int) = groups[position]

    /**
     * Reads the list directly, so an out-of-range position throws instead of returning null.
     */
    override fun getItem(position: Int): GroupSelection? {
        return getGroupSelection(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // ListView requires a view type below getViewTypeCount (2); MUSIC gives 1, every other
        // category gives 0.
        return if (category == Category.MUSIC) musicViewType else groupViewType
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var view = convertView
        if (getItemViewType(position) == groupViewType) {
            // ListView only hands back a convertView of the same view type, so no type check on
            // the tag is needed before casting the holder.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.data_group_row, parent, false)
                val holder = DefaultItemHolder(view)
                view!!.tag = holder
            }
            (view.tag as DefaultItemHolder).bind(getGroupSelection(position)!!)
        } else {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.data_music_row, parent, false)
                val holder = MusicAlbumViewHolder(view)
                view!!.tag = holder
            }
            (view.tag as MusicAlbumViewHolder).bind(getGroupSelection(position)!!, position)
        }
        return view
    }

    override fun getViewTypeCount(): Int {
        return Companion.viewTypeCount
    }

    //holder for default item
    inner class DefaultItemHolder(view: View) {
        private val groupRadioButton: RadioButton = view.findViewById<RadioButton>(R.id.groupRadioButton)
        private val groupNameText: TextView = view.findViewById<TextView>(R.id.groupNameText)
        private val groupDescriptionText: TextView = view.findViewById<TextView>(R.id.groupDescriptionText)

        fun bind(group: GroupSelection) {
            // The radio button only mirrors the selection; no listener is attached to it.
            groupRadioButton.isChecked = group.isGroupSelected()
            groupNameText.text = group.text
            // Shows the plain item count, for example "4", not the selected count.
            groupDescriptionText.text = group.items.size.toString()
        }
    }

    //holder for music album item
    inner class MusicAlbumViewHolder(view: View) {
        private val musicItemCheckBox: CheckBox = view.findViewById<AppCompatCheckBox>(R.id.musicItemCheckBox)
        private val musicItemNameText: TextView = view.findViewById<TextView>(R.id.musicItemNameText)
        private val musicItemDescriptionText: TextView = view.findViewById<TextView>(R.id.musicItemDescriptionText)

        fun bind(group: GroupSelection, position: Int) {
            // The description pairs the selected count with items.size and adds the album_tracks
            // string.
            musicItemNameText.text = group.text
            //description
            musicItemDescriptionText.text = CountSpanBuilder.formatCountLabel(context, group.selectedItemsCount(), group.items.size,
                    context.getString(R.string.album_tracks))

            //remove previous listener and add new listener to the checkbox
            musicItemCheckBox.setOnCheckedChangeListener(null)
            // The old listener was already removed, so this programmatic change does not report
            // another row's position.
            musicItemCheckBox.isChecked = group.isGroupSelected()
            // position is captured at bind time; with a null listener a toggle has no effect
            // beyond the checkbox.
            musicItemCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (listener != null) {
                    listener.onSelectionChanged(position, isChecked)
                }
            }
        }
    }

    companion object {
        private val musicViewType = 1
        private val groupViewType = 0
        private val viewTypeCount = 2
    }
}
