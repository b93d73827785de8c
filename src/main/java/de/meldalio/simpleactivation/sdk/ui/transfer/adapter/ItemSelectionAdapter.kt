/*
 * Backs a grid of selectable items: getView inflates gallery_item_row or reuses a recycled row,
 * and its ItemViewHolder binds the checkbox state and a thumbnail. Thumbnails load through
 * Picasso, from uri for images and additionalUri for videos, resized to WIDTH by HEIGHT, with no
 * bitmap cache of its own. addItems and clear change the backing list and notify the view.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView

import com.squareup.picasso.Picasso

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.ui.util.BitmapResizeTransformation
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.AlbumSelectionListener

class ItemSelectionAdapter(
        private val context: Context,
        private val category: Category,
       private val items: MutableList<ItemSelection>,
        private val callback: AlbumSelectionListener,
        private var selectedId: Long) : BaseAdapter() {

    companion object {
        /**
         * Dimensions handed to BitmapResizeTransformation for every thumbnail.
         */
        const val WIDTH = 200
        const val HEIGHT = 200
    }

    inner class ItemViewHolder(view: View) {
        private val itemView =
                view
        private val image = itemView.findViewById<ImageView>(R.id.itemImage)
        private val checkBox = itemView.findViewById<CheckBox>(R.id.itemCheckbox)

        fun bind(data: ItemSelection) {
                // The checkbox only mirrors isSelected; this adapter attaches no change listener
                // to it.
                checkBox.isChecked = data.isSelected
            val item = data.itemInfo.item
            var url: String? = null
            if (category == Category.IMAGES) {
                url = item.uri
            } else if (category == Category.VIDEOS) {
                url = item.additionalUri
            }
            Picasso.with(context).load(url)
                    .placeholder(R.color.gray)
                    .transform(BitmapResizeTransformation(WIDTH, HEIGHT))
                    .fit()
                    .centerCrop().into(image)
        }
    }

    fun getItemSelection(position: Int) = items[position]

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun setSelectedId(selectedId: Long) {
        this.selectedId = selectedId
    }

    fun addItems(items: List<ItemSelection>) {
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun getContext(): Context {
        return context
    }

    fun getCategory(): Category {
        return category
    }

    override fun getCount() = items.size
    override fun getItem(position: Int) = getItemSelection(position)
    /**
     * Row ids are the item's id converted to Long, not the position.
     */
    override fun getItemId(position: Int) = items[position].itemInfo.item.id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

        val itemView: View = if (convertView == null) {
            val layoutInflater = LayoutInflater.from(context)
            val newView = layoutInflater.inflate(R.layout.gallery_item_row, parent, false)
            newView.tag = ItemViewHolder(newView)
            newView
        } else convertView
        // The holder stored in tag at inflation is reused, so a recycled row skips the
        // findViewById calls.
        val holder = itemView.tag as ItemViewHolder
        holder.bind(getItemSelection(position))

        return itemView
    }

}
