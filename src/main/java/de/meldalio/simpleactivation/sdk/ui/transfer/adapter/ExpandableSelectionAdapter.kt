/*
 * Shows a mutable list of GroupSelection as a two-level expandable list. Each group row shows a
 * name, an icon, a selected-of-total count and a group checkbox. Each child row shows one
 * ItemSelection, either as a contact or as a setting; the adapter's single Category decides which,
 * for every child. All lookups go through getGroupSelection and getItemSelection, which index the
 * groups list and then each group's items directly. Row views are recycled through view tags:
 * items_view_tag_type marks a row as group or child, and a holder is cached under a separate key.
 * Group checkbox toggles are only forwarded to SelectionListener2 with the group position; the
 * adapter itself never changes selection state, so a checkbox shows the model's value again on the
 * next bind.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.squareup.picasso.Picasso
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.repository.model.SettingsType
import de.meldalio.simpleactivation.sdk.repository.model.VolumesData
import de.meldalio.simpleactivation.sdk.ui.util.BitmapResizeTransformation
import de.meldalio.simpleactivation.sdk.ui.util.CountSpanBuilder
import de.meldalio.simpleactivation.sdk.ui.finish.view.CircularImageView
import de.meldalio.simpleactivation.sdk.ui.finish.view.ReceiveFinishView
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.showView

/**
 * The adapter keeps a reference to the caller's groups list and mutates it in place through
 * clearGroups and addGroups, so the caller's list changes as well.
 */
internal class ExpandableSelectionAdapter(
    val context: Context,
    private val category: Category,
    private val groups: MutableList<GroupSelection>,
    val listener: SelectionListener2
) : BaseExpandableListAdapter() {

    /**
     * Returns the groupType of the group at this position; a position past the end throws
     * IndexOutOfBoundsException.
     */
    fun getGroupType2(position: Int) = groups[position].groupType

    fun getItemSelection(groupPosition: Int, childPosition: Int) : ItemSelection{
        //search for the correct group first
        try {
            // An out-of-range group or child index prints the stack trace and rethrows the same
            // exception, so getChild, getChildView and other callers still fail.
            return getGroupSelection(groupPosition).items[childPosition]
        }catch (e: IndexOutOfBoundsException){
            e.printStackTrace()
            throw e
        }

    }

    /**
     * Empties the list and redraws with zero groups; clearGroups followed by addGroups replaces
     * the content.
     */
    fun clearGroups() {
        groups.clear()
        notifyDataSetChanged()
    }

    /**
     * The parameter shadows the field, hence this.groups; new groups are appended after any
     * existing ones.
     */
    fun addGroups(groups: List<GroupSelection>) {
        this.groups.addAll(groups)
        notifyDataSetChanged()
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    fun getGroupSelection(position: Int): GroupSelection {
        // Every position resolves to its own group, even when several groups share a groupType.
        return groups[position]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return getItemSelection(groupPosition, childPosition)
    }

    /**
     * Ids are just positions, so after a list change the same id can refer to different data.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildType(groupPosition: Int, childPosition: Int): Int {
        // BaseExpandableListAdapter requires a child type in 0 until getChildTypeCount (2):
        // CONTACTS gives 0 and every other category gives 1.
        return if (category == Category.CONTACTS) contactViewType else settingsViewType
    }

    override fun getChildTypeCount(): Int {
        return childViewTypeCount
    }

    override fun getChildView(
        groupPosition: Int, childPosition: Int, isLastChild: Boolean,
        convertView: View?, parent: ViewGroup?
    ): View? {
        var view = convertView
        if (getChildType(groupPosition, childPosition) == contactViewType) {
            // A recycled view from a group row carries groupViewType (0) in this tag and is
            // rejected, so a header layout is never bound as a child row.
            if (view == null || view.getTag(R.id.items_view_tag_type) != childViewType) {
                view = LayoutInflater.from(context).inflate(R.layout.data_contact_row, parent, false)
                view.setTag(R.id.items_view_tag_type, childViewType)
                val childHolder = ContactItemViewHolder(view)
                view.setTag(R.id.items_view_tag_holder, childHolder)
            }
            (view!!.getTag(R.id.items_view_tag_holder) as ContactItemViewHolder).bind(getItemSelection(groupPosition, childPosition))
        } else {

            if (view == null || view.getTag(R.id.items_view_tag_type) != childViewType) {
                view = LayoutInflater.from(context).inflate(R.layout.data_setting_row, parent, false)
                view.setTag(R.id.items_view_tag_type, childViewType)
                val childHolder = SettingsItemViewHolder(view)
                view.setTag(R.id.items_view_tag_holder, childHolder)
            }
            (view!!.getTag(R.id.items_view_tag_holder) as SettingsItemViewHolder).bind(getItemSelection(groupPosition, childPosition))
        }
        // Every branch assigns or keeps a non-null view, so null is never returned despite the
        // nullable type.
        return view

    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // A group with an empty items list reports 0 children and expands to nothing.
        return getGroupSelection(groupPosition).items.size
    }

    override fun getGroup(groupPosition: Int): Any {
        return getGroupSelection(groupPosition)
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(
        groupPosition: Int, isExpanded: Boolean, convertView: View?,
        parent: ViewGroup?
    ): View? {
        var view = convertView
        // The header holder is stored under items_view_tag_header_holder, a key separate from the
        // child holders, so the two holder types never overwrite each other.
        if (view == null || view.getTag(R.id.items_view_tag_type) != groupViewType) {
            view = LayoutInflater.from(context).inflate(R.layout.parent_item_row, parent, false)
            view.setTag(R.id.items_view_tag_type, groupViewType)
            val groupHolder = GroupViewHolder(view)
            view.setTag(R.id.items_view_tag_header_holder, groupHolder)
        }

        (view!!.getTag(R.id.items_view_tag_header_holder) as GroupViewHolder).bind(getGroupSelection(groupPosition), groupPosition, isExpanded)
        return view
    }

    /**
     * Returning true tells the list that ids identify rows; here those ids are the positions from
     * getGroupId and getChildId.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    //holder for contact item
    inner class ContactItemViewHolder(view: View) {
        /**
         * Views are looked up once per inflated row and reused across binds.
         */
        private val contactCheckBox: CheckBox = view.findViewById<AppCompatCheckBox>(R.id.contactCheckBox)
        private val contactImage: ImageView = view.findViewById<CircularImageView>(R.id.contactImage)
        private val contactNameText: TextView = view.findViewById<TextView>(R.id.contactNameText)

        fun bind(data: ItemSelection) {
            contactCheckBox.isChecked = data.isSelected

            val contact = data.itemInfo.item
            contactNameText.text = contact.text

            // The placeholder stays visible until the load finishes; the image is scaled to a
            // square of ReceiveFinishView.imageSize, then fitted and center-cropped to the view's
            // bounds.
            Picasso.with(context)
                    .load(contact.path)
                    .placeholder(R.drawable.icon_cat_contacts)
                    .transform(BitmapResizeTransformation(ReceiveFinishView.imageSize,
                            ReceiveFinishView.imageSize))
                    .fit().centerCrop()
                    .into(contactImage)
        }
    }

    //holder for settings item
    inner class SettingsItemViewHolder(view: View) {
        private val itemCheckBox: CheckBox = view.findViewById<AppCompatCheckBox>(R.id.itemCheckBox)
        private val nameText: TextView = view.findViewById<TextView>(R.id.nameText)
        private val descriptionText: TextView = view.findViewById<TextView>(R.id.descriptionText)

        fun bind(data: ItemSelection) {
            itemCheckBox.isChecked = data.isSelected

            val group = data.itemInfo.item
            // Media settings show their text as the name; all other settings are treated as
            // volumes.
            if (SettingsType.isMedia(group.groupType)) {
                nameText.text = group.text
                // Hidden here and shown again below, because a recycled row may have gone through
                // the other branch.
                descriptionText.hideView()
            } else {
                // group.text must parse as an Int, or toInt throws NumberFormatException; text
                // "2", for example, is looked up through fromCode(2).
                val volumeType = VolumesData.VolumeType.fromCode(group.text.toInt())

                nameText.text = context.getString(volumeType.resId)
                descriptionText.showView()
                // additionalInfo is inserted into the volume_value format string.
                descriptionText.text = String.format(context.getString(R.string.volume_value),
                        group.additionalInfo)
            }

        }
    }

    //holder for group item
    inner class GroupViewHolder(view: View) {
        private val groupIndicator: ImageView = view.findViewById<ImageView>(R.id.groupIndicator)
        private val groupCheckBox: CheckBox = view.findViewById<AppCompatCheckBox>(R.id.groupCheckBox)
        private val groupIconImage: ImageView = view.findViewById<ImageView>(R.id.groupIconImage)
        private val groupNameText: TextView = view.findViewById<TextView>(R.id.groupNameText)
        private val groupDescriptionText: TextView = view.findViewById<TextView>(R.id.groupDescriptionText)

        fun bind(group: GroupSelection, groupPosition: Int, isExpanded: Boolean) {
            // The indicator's selected state follows expansion, so its drawable can switch between
            // open and closed.
            groupIndicator.isSelected = isExpanded
            groupNameText.text = group.text
            groupIconImage.setImageResource(group.iconRes)
            // The label pairs the selected count with the total, for example 2 selected out of 5.
            groupDescriptionText.text = CountSpanBuilder.formatCountLabel(context, group.selectedItemsCount(),
                    group.totalItemsCount())


            //remove previous listener and add new listener to the checkbox
            groupCheckBox.setOnCheckedChangeListener(null)
            // The old listener was removed first so that setting isChecked here does not fire a
            // recycled row's listener with another group's position.
            groupCheckBox.isChecked = group.isGroupSelected()
            // groupPosition is captured at bind time and reported together with the new checked
            // state.
            groupCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                listener.onSelectionChanged(groupPosition, isChecked)
            }
        }
    }

    companion object {
        /**
         * childViewType and groupViewType are the row-kind tag values for recycling, while
         * contactViewType and settingsViewType are the values returned by getChildType.
         */
        private val childViewType = 1
        private val groupViewType = 0
        private val contactViewType = 0
        private val settingsViewType = 1
        private val childViewTypeCount = 2
    }
}
