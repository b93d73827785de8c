/*
 * Adapts a list of selectable items into list rows whose layout depends on the adapter's category:
 * contacts, music, or a default row for everything else. getView picks the layout through
 * getItemViewType, inflates it only when no recycled view is given, and keeps a matching holder in
 * the view's tag to bind each ItemSelection. Contact pictures load through Picasso. App icons go
 * through an in-memory LruCache that the whole adapter shares, and ImageLoadTask fills that cache
 * on a background thread. Each loading row tags its icon view with the item text, so a late result
 * is not shown on a view reused for another item.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.adapter

import android.content.Context
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.AsyncTask
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.collection.LruCache

import com.squareup.picasso.Picasso

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.ui.util.AppIconLoader
import de.meldalio.simpleactivation.sdk.ui.util.BitmapResizeTransformation
import de.meldalio.simpleactivation.sdk.ui.finish.view.CircularImageView
import de.meldalio.simpleactivation.sdk.ui.finish.view.ReceiveFinishView

import java.io.File
import java.lang.ref.WeakReference
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.showView

class ItemSelectionAdapter2(context: Context, val category: Category, private val items: List<ItemSelection>) : ArrayAdapter<ItemSelection>(context, R.layout.data_item_row, items) {

    /**
     * Bitmap cache keyed by the string passed to ImageLoadTask; all rows share it and only
     * clearCache empties it explicitly.
     */
    val cache: LruCache<String, Bitmap>

    init {
        // Both the budget and sizeOf are in kilobytes, so the cap is one eighth of the heap limit.
        // For example, a 256 MB limit gives 262144 KB and a cap of 32768 KB.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        cache = object : LruCache<String, Bitmap>(maxMemory / 8) {
            override fun sizeOf(key: String, bitmap: Bitmap): Int {
                return bitmap.byteCount / 1024
            }
        }
    }

    fun getItemSelection(position: Int) = items[position]

    fun clearCache() {
        cache.evictAll()
    }

    override fun getItem(position: Int): ItemSelection? {
        return getItemSelection(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The type depends only on category, not on position, so every row of one adapter gets the
     * same type. ListView expects each returned type to be below getViewTypeCount.
     */
    override fun getItemViewType(position: Int): Int {
        when (category) {
            Category.CONTACTS -> return TYPE_CONTACT
            Category.MUSIC -> return TYPE_MUSIC
            else -> return TYPE_DEFAULT
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val type = getItemViewType(position)
        var convertView = convertView
        // Each branch inflates its own layout and holder. The cast below relies on ListView
        // handing back only views of the same view type.
        if (type == TYPE_CONTACT) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.data_contact_row, parent, false)
                convertView.tag = ContactItemHolder(convertView)
            }
            val itemHolder = convertView!!.tag as ContactItemHolder
            val data = getItemSelection(position)
            itemHolder.bind(data)
        } else if (type == TYPE_MUSIC) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.data_music_row, parent, false)
                convertView.tag = MusicItemHolder(convertView)
            }
            val itemHolder = convertView!!.tag as MusicItemHolder
            val data = getItemSelection(position)
            itemHolder.bind(data)
        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.data_item_row, parent, false)
                convertView.tag = DefaultItemHolder(convertView)
            }
            val itemHolder = convertView!!.tag as DefaultItemHolder
            val data = getItemSelection(position)
            itemHolder.bind(data)
        }
        return convertView
    }

    override fun getViewTypeCount(): Int {
        return VIEW_TYPE_COUNT
    }

    inner class DefaultItemHolder(view: View) {
        private val checkBox: CheckBox
        private val iconView: ImageView
        private val nameText: TextView
        private val descriptionText: TextView

        init {
            this.checkBox = view.findViewById(R.id.itemCheckBox) as AppCompatCheckBox
            this.iconView = view.findViewById(R.id.iconImage) as ImageView
            this.nameText = view.findViewById(R.id.itemNameText) as TextView
            this.descriptionText = view.findViewById(R.id.itemDescriptionText) as TextView
        }

        /**
         * A cache hit is shown at once. On a miss the view keeps its current image, and a
         * background task may replace it later.
         */
        private fun loadIcon(cache: LruCache<String, Bitmap>, isApp: Boolean, imageView: ImageView, key: String) {
            val bitmap = cache.get(key)
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
            } else {
                ImageLoadTask(isApp, imageView).execute(key)
            }
        }

        fun bind(data: ItemSelection) {
            checkBox.isChecked = data.isSelected
            val item = data.itemInfo.item
            when (category) {
                Category.DOCUMENTS -> {
                    nameText.text = item.text
                    iconView.setImageResource(item.iconRes)
                    descriptionText.hideView()
                }
                Category.APPS -> {
                    nameText.text = item.text
                    iconView.setImageResource(R.drawable.icon_cat_apps)
                    // The tag records which item this view shows now; ImageLoadTask compares
                    // against it before setting its result.
                    iconView.tag = item.text
                    descriptionText.hideView()

                    // The base file name of the path in the item's URI is both the cache key and
                    // the name handed to AppIconLoader.
                    val path = Uri.parse(item.uri).path
                    val file = File(path)
                    loadIcon(cache, true, iconView, FileUtils.getBaseFileName(file))
                }
                Category.CALENDAR -> {
                    nameText.text = item.text
                    iconView.setImageResource(item.iconRes)
                    // additionalInfo is inserted into the calendar_events format string, and the
                    // description is shown again because other categories hide it on recycled
                    // rows.
                    descriptionText.text = String.format(context.getString(R.string.calendar_events), item.additionalInfo)
                    descriptionText.showView()
                }
                else -> {
                    nameText.text = item.text
                    iconView.setImageResource(item.iconRes)
                    descriptionText.hideView()
                }
            }
        }
    }

    inner class ContactItemHolder(view: View) {
        private val checkBox: CheckBox
        private val iconView: ImageView
        private val nameText: TextView

        init {
            this.checkBox = view.findViewById(R.id.contactCheckBox) as AppCompatCheckBox
            this.iconView = view.findViewById(R.id.contactImage) as CircularImageView
            this.nameText = view.findViewById(R.id.contactNameText) as TextView
        }

        fun bind(data: ItemSelection) {
            checkBox.isChecked = data.isSelected
            val item = data.itemInfo.item
            nameText.text = item.text

            // Shows iconRes until item.path is loaded, applies BitmapResizeTransformation with
            // ReceiveFinishView.imageSize for both dimensions, then fits and center-crops into the
            // view.
            Picasso.with(context).load(item.path).placeholder(item.iconRes)
                    .transform(BitmapResizeTransformation(ReceiveFinishView.imageSize, ReceiveFinishView.imageSize))
                    .fit().centerCrop().into(iconView)
        }
    }

    inner class MusicItemHolder(view: View) {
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
            // Same binding as the row holder in IndexSelectionAdapter: the checkbox only displays
            // the selection, and the indicator is always hidden.
            checkBox.isClickable = false
            checkBox.isChecked = data.isSelected
            val item = data.itemInfo.item
            nameText.text = FileUtils.getFileNameFromPath(item.path)
            descriptionText.text = item.additionalInfo
            indicator.hideView()
        }
    }

    /**
     * Loads one bitmap off the main thread: an app icon when isApp is true, otherwise a micro-size
     * video thumbnail for the given path.
     */
    inner class ImageLoadTask(private val isApp: Boolean, private val imageView: ImageView) : AsyncTask<String, Void, Bitmap>() {

        private val imageRef: WeakReference<ImageView>
        private val tag: String

        init {
            this.imageRef = WeakReference(imageView)
            // The tag is captured when the task is created, so it names the item the view showed
            // when loading started.
            this.tag = imageView.tag.toString()
        }

        override fun doInBackground(vararg params: String): Bitmap? {
            val ctx = context
            val pm = ctx.packageManager
            val name = params[0]

            var bitmap: Bitmap? = null
            if (isApp) {
                bitmap = AppIconLoader.loadIcon(pm, name)
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(name, MediaStore.Video.Thumbnails.MICRO_KIND)
            }

            // Stores the bitmap only if no entry exists yet, so a parallel load for the same key
            // does not replace the cached one. A null result is never cached, so a later bind
            // tries again.
            val imageFromCache = cache.get(name)
            if (imageFromCache == null && bitmap != null) {
                cache.put(name, bitmap)
            }
            return bitmap
        }

        override fun onPostExecute(bitmap: Bitmap?) {
            super.onPostExecute(bitmap)
            if (imageRef != null) {
                val imageView = imageRef.get()
                // Skip views that have been recycled for another item meanwhile
                if (imageView != null && imageView.tag == tag) {
                    // A failed load leaves the placeholder icon set during bind.
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * ListView uses the three TYPE_ values below as indices starting at 0, so this count has
         * to cover all of them.
         */
        private val VIEW_TYPE_COUNT = 3

        private val TYPE_DEFAULT = 0
        private val TYPE_CONTACT = 1
        private val TYPE_MUSIC = 2
    }
}
