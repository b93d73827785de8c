/*
 * Fills list rows with the ItemSelection entries of one Category, reusing row views through an
 * ItemHolder kept in each view's tag. APPS rows show the app name, its installed state and a
 * placeholder icon, then load the real icon from an APK file under external storage. Rows of other
 * categories show the item's own icon resource. Loaded bitmaps go into one LruCache for all rows,
 * keyed by file path and sized to an eighth of the heap. Background ImageLoadTasks fill that cache
 * and set the image only if the row still shows the same item.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import android.content.Context
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.os.Environment
import android.provider.MediaStore
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.showView
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection
import de.meldalio.simpleactivation.sdk.ui.util.AppIconLoader
import java.io.File
import java.lang.ref.WeakReference

internal class OverviewItemsAdapter(context: Context, val category: Category, data: List<ItemSelection>)
    : ArrayAdapter<ItemSelection>(context, R.layout.overview_category_list_item, data) {

    val imageCache: LruCache<String, Bitmap>

    init {

        /**
         * Cache init
         */
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        // Sized in kilobytes: with a 256 MB heap, maxMemory is 262144 KB, so the cache holds 32768
        // KB.
        val cacheSize = maxMemory / 8
        imageCache = object : LruCache<String, Bitmap>(cacheSize) {
            // Measures entries in kilobytes to match cacheSize. A 96x96 ARGB_8888 icon of 36864
            // bytes counts as 36, and integer division makes a bitmap under 1 KB count as 0.
            override fun sizeOf(key: String?, bitmap: Bitmap?): Int {
                return bitmap!!.byteCount / 1024
            }
        }
    }

    /**
     * Drops every cached bitmap, so rows load their icons again on the next bind.
     */
    fun clearImageCache() {
        imageCache.evictAll()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val res: View

        val holder: ItemHolder
        // A new row stores its holder in the tag, so a recycled row skips the findViewById
        // lookups.
        if (convertView == null) {
            val view = LayoutInflater.from(context).inflate(R.layout.overview_category_list_item, parent, false)

            holder = ItemHolder(view)

            view.tag = holder

            res = view
        } else {
            holder = convertView.tag as ItemHolder

            res = convertView
        }

        // Binds on every call because a recycled row still shows its previous item.
        holder.bind(getItem(position))

        return res
    }

    inner class ItemHolder(view: View) {

        private val titleText: TextView
        private val iconImage: ImageView
        private val descriptionText: TextView
        private val indicatorImage: ImageView

        init {
            titleText = view.findViewById(R.id.categoryText)
            iconImage = view.findViewById(R.id.categoryImage)
            descriptionText = view.findViewById(R.id.descriptionTextView)
            indicatorImage = view.findViewById(R.id.itemsIndicator)
        }

        fun bind(itemSelection: ItemSelection) {
            val item = itemSelection.itemInfo.item

            if (category == Category.APPS) {
                titleText.text = item.text
                // The placeholder stays until the loaded icon arrives, and it remains if loading
                // yields nothing.
                iconImage.setImageResource(R.drawable.icon_cat_apps)
                // ImageLoadTask captures this text as the row's identity and later checks it to
                // see whether the row was rebound.
                iconImage.tag = item.text

                descriptionText.text = context.getString(if (itemSelection.isRestored) R.string.app_installed else R.string.app_not_installed)
                descriptionText.showView()

                val sdcard = Environment.getExternalStorageDirectory()
                // item.path is treated as relative to external storage. For example, apps/x.apk
                // under /storage/emulated/0 gives the key /storage/emulated/0/apps/x.apk.
                val completePath = sdcard.path + "/" + item.path
                val packageInfoFile = File(completePath)
                loadImage(true, iconImage, packageInfoFile.absolutePath)
            } else {
                iconImage.setImageResource(item.iconRes)
                titleText.text = item.text
                descriptionText.hideView()
            }

            // The indicator is hidden for every category.
            indicatorImage.hideView()
        }

        /**
         * loadImage shows a cached image or creates a task to load it.
         */
        fun loadImage(isApk: Boolean, imageView: ImageView, imageKey: String) {
            // A cache hit sets the bitmap at once. A miss starts a new task on every bind, so
            // rebinding before a load ends can start several loads for the same key.
            val bitmap = imageCache.get(imageKey)
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
            } else {
                val task = ImageLoadTask(isApk, imageView)
                task.execute(imageKey)
            }
        }

    }

    /**
     * Loads either an APK icon or a video micro thumbnail off the main thread, then hands the
     * result to the row the task was started for.
     */
    inner class ImageLoadTask(private val isApk: Boolean, private val imageView: ImageView) : AsyncTask<String, Void, Bitmap>() {

        /**
         * Held weakly so a pending task does not keep a discarded row alive.
         */
        private val imageRef: WeakReference<ImageView?> = WeakReference(imageView)
        // Compared after loading so a recycled view does not get another item's image
        private val imageTag: String = imageView.tag.toString()

        override fun doInBackground(vararg params: String): Bitmap? {
            val pm = context.packageManager
            var bitmap: Bitmap? = null
            val imageKey = params[0]
            if (isApk) {
                // sourceDir and publicSourceDir must point at the archive so that loadIcon can
                // read resources from an APK that is not installed.
                val packageInfo = pm.getPackageArchiveInfo(imageKey, 0)
                if (packageInfo != null) {
                    val appInfo = packageInfo.applicationInfo
                    if (appInfo != null) {
                        appInfo.sourceDir = imageKey
                        appInfo.publicSourceDir = imageKey
                        val iconDrawable = appInfo.loadIcon(pm)
                        if (iconDrawable != null) {
                            bitmap = AppIconLoader.loadIcon(pm, iconDrawable)
                        }
                    }
                }
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(imageKey, MediaStore.Video.Thumbnails.MICRO_KIND)
            }

            // Skips the put if an overlapping load for the same path has already cached a bitmap,
            // and never caches a failed load.
            if (imageCache.get(imageKey) == null && bitmap != null) {
                imageCache.put(imageKey, bitmap)
            }

            return bitmap
        }

        override fun onPostExecute(bitmap: Bitmap?) {
            super.onPostExecute(bitmap)

            val imageView: ImageView? = imageRef.get()
            if (imageView != null) {
                // A rebound row carries a different tag and keeps its current image, while the
                // bitmap stays in the cache for the next bind. A null bitmap leaves the
                // placeholder in place.
                if (imageView.tag == imageTag && bitmap != null) {
                    imageView.setImageBitmap(bitmap)
                }
            }
        }
    }

}
