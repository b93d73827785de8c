/*
 * Backs a list of album groups for selection. getView inflates or reuses a row, and its
 * GroupViewHolder binds the checkbox, name, count label and thumbnail. Checkbox changes go to the
 * AlbumSelectionListener with the group and its position. Loaded thumbnails go into an LruCache
 * keyed by row position, so a later bind at that position shows the bitmap without a new request.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.collection.LruCache

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.GroupSelection
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.ui.util.BitmapResizeTransformation
import de.meldalio.simpleactivation.sdk.ui.util.CountSpanBuilder
import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.AlbumSelectionListener

class GroupSelectionAdapter(
        private val context: Context,
        private val category: Category,
       private val groups: MutableList<GroupSelection>,
        private val callback: AlbumSelectionListener ) : BaseAdapter() {

    /**
     * Keys are the row position passed to bind, not groupId, so an entry holds whatever group sat
     * at that position when it loaded.
     */
    private val cache: LruCache<Int, Bitmap>

    fun getCache() = cache


    inner class GroupViewHolder(view: View) {
        private val checkBox = view.findViewById<CheckBox>(R.id.albumCheckbox)
        private val image = view.findViewById<ImageView>(R.id.albumImage)
        private val name = view.findViewById<TextView>(R.id.albumName)
        private val description = view.findViewById<TextView>(R.id.albumDescription)

        fun getImage(): ImageView {
            return image
        }

        // Tries the group's items in turn until one thumbnail loads, then caches it under the group's position
        private fun loadImage(position: Int, items: List<ItemSelection>, key: Int) {
            val bitmap = getCache()[key]
            if (bitmap != null) {
                image.setImageBitmap(bitmap)
            } else if (position < items.size) {
                val picasso = Picasso.with(context)
                val item = items[position].itemInfo.item
                var uri: String? = null
                // Images load from uri and videos from additionalUri; any other category leaves
                // uri null.
                if (getCategory() == Category.IMAGES) {
                    uri = item.uri
                } else if (getCategory() == Category.VIDEOS) {
                    uri = item.additionalUri
                }
                picasso.load(uri)
                        .placeholder(R.color.gray)
                        .transform(BitmapResizeTransformation(200, 200))
                        .fit()
                        .centerCrop().into(image, object : Callback {
                    override fun onSuccess() {
                        // The bitmap is read back from the ImageView so the next bind at this
                        // position hits the cache.
                        val bitmapDrawable = image.drawable as BitmapDrawable
                        getCache().put(key, bitmapDrawable.bitmap)
                    }

                    override fun onError() {
                        // Keeps the same cache key, e.g. if item 0 fails and item 1 loads, item
                        // 1's bitmap is cached for the group; past the last item no further
                        // request is made.
                        loadImage(position + 1, items, key)
                    }
                })
            }
        }

        fun bind(data: GroupSelection, position: Int) {
            // The listener is removed first so restoring a recycled row's state does not fire
            // onAlbumChecked.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = data.isGroupSelected()
            // The lambda captures this bind's data and position, so a recycled row reports the
            // group it now shows.
            checkBox.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> callback.onAlbumChecked(data, isChecked, position) }
            name.text = data.text
            description.text = CountSpanBuilder.formatCountLabel(
                    context,
                    data.selectedItemsCount(),
                    data.totalItemsCount()
            )
            loadImage(0, data.items, position)
        }
    }

    init {
        // Heap limit in kilobytes, of which the cache gets an eighth, e.g. a 256 MB heap gives
        // 262144 KB and a 32768 KB budget.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        cache = object : LruCache<Int, Bitmap>(maxMemory / 8) {
            override fun sizeOf(key: Int, bitmap: Bitmap): Int {
                return sizeOfBitmap(key, bitmap)
            }

            private fun sizeOfBitmap(key: Int, bitmap: Bitmap): Int {
                // Sizes are in kilobytes to match the budget, e.g. a 160000-byte bitmap counts as
                // 156 after integer division.
                return bitmap.byteCount / 1024
            }
        }
    }

    fun getGroup(position: Int) = groups[position]

    fun addGroups(groups: List<GroupSelection>) {
        this.groups.addAll(groups)
        notifyDataSetChanged()
    }

    fun clear() {
        groups.clear()
        notifyDataSetChanged()
    }

    fun clearCache() {
        cache.evictAll()
    }

    fun getContext(): Context {
        return context
    }

    fun getCategory(): Category {
        return category
    }

    fun getCallback(): AlbumSelectionListener {
        return callback
    }

    override fun getCount() = groups.size
    override fun getItem(position: Int) = getGroup(position)
    override fun getItemId(position: Int) = groups[position].groupId

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

        // A recycled row already carries its holder in tag, so views are looked up only when a row
        // is first inflated.
        val itemView: View = if (convertView == null) {
            val layoutInflater = LayoutInflater.from(context)
            val newView = layoutInflater.inflate(R.layout.gallery_album_row, parent, false)
            newView.tag = this.GroupViewHolder(newView)
            newView
        } else convertView

        val holder = itemView.tag as GroupViewHolder
        holder.bind(getGroup(position), position)

        return itemView
    }
}
