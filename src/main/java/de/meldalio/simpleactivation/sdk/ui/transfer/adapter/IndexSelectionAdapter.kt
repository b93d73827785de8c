/*
 * Adapts a list of selectable items into list rows and lets a fast-scroll index jump to rows by
 * first letter. getView reuses row views and keeps an ItemHolder in each view's tag, and that
 * holder fills the row from an ItemSelection. The section letters come from alphabet, whose first
 * entry "&" stands for entries starting with a digit. getPositionForSection maps a chosen letter
 * to the first matching row, while getSectionForPosition reports section 0 for every row.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.ui.util.HangulChosungMatcher
import de.meldalio.simpleactivation.sdk.core.navigation.hideView

class IndexSelectionAdapter(context: Context, private val category: Category, private val items: List<ItemSelection>) : ArrayAdapter<ItemSelection>(context, R.layout.data_music_row, items), SectionIndexer {

    /**
     * Section index i is the character at position i: 0 is "&", 1 is "A", and so on up to 26 for
     * "Z", so there are 27 sections.
     */
    private val alphabet = "&ABCDEFGHIJKLMNOPQRSTUVWXYZ"

    fun getItemSelection(position: Int) = items[position]

    fun getSectionLetters(): Array<out String> = Array(alphabet.length) { alphabet[it].toString() }

    override fun getItem(position: Int): ItemSelection? {
        return getItemSelection(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Tries the requested section first and scans rows from the top, returning the first row whose
     * first character matches. If no row matches, it falls back to each earlier section in turn.
     * For example, asking for "C" (3) when no text starts with C but some start with B returns the
     * first B row. It returns 0 if no section down to "&" matches. A single call can scan every
     * row once per section.
     */
    override fun getPositionForSection(position: Int): Int {
        (position downTo 0).forEach { i ->
            (0..count - 1).forEach { j ->
                // The first section ("&") stands for entries starting with a digit
                if (i == 0) {
                    // Section 0 counts as a match if the row's first character matches any of the
                    // digits 0 to 9.
                    val matches = (0..9).filter {
                        HangulChosungMatcher.matchesInitials(getItemSelection(j).itemInfo.item.text.get(0).toString(), it.toString())
                    }
                    if (matches.isNotEmpty()) {
                        return j
                    }
                } else if (HangulChosungMatcher.matchesInitials(getItemSelection(j).itemInfo.item.text.get(0).toString(), alphabet.get(i).toString())) {
                    return j
                }
            }
        }
        return 0
    }

    override fun getSectionForPosition(position: Int): Int {
        return 0
    }

    override fun getSections(): Array<out Any> {
        return getSectionLetters()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.data_music_row, parent, false)
            convertView.tag = ItemHolder(convertView)
        }
        // Recycled views already carry the ItemHolder set when they were inflated, so the
        // findViewById lookups run once per view.
        val itemHolder = convertView!!.tag as ItemHolder
        val data = getItemSelection(position)
        itemHolder.bind(data)

        return convertView
    }

    inner class ItemHolder(view: View) {
        private val checkBox: CheckBox
        private val nameText: TextView
        private val descriptionText: TextView
        private val indicator: ImageView

        init {
            this.checkBox = view.findViewById(R.id.musicItemCheckBox) as AppCompatCheckBox
            this.nameText = view.findViewById(R.id.musicItemNameText) as TextView
            this.descriptionText = view.findViewById(R.id.musicItemDescriptionText) as TextView
            this.indicator = view.findViewById(R.id.musicItemIndicator) as ImageView
        }

        fun bind(data: ItemSelection) {
            // The checkbox only shows the selection state and does not take clicks itself.
            checkBox.isClickable = false
            checkBox.isChecked = data.isSelected
            val item = data.itemInfo.item
            nameText.text = FileUtils.getFileNameFromPath(item.path)
            descriptionText.text = item.additionalInfo
            // The indicator is hidden on every bind, so recycled rows never show it.
            indicator.hideView()
        }
    }
}
