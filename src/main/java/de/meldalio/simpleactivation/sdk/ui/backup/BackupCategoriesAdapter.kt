/*
 * Fills a list with one row per backup category, showing the category's icon, its title, a
 * description from BackupLocationFormatter and its progress state. getView keeps a CategoryHolder
 * in each row's tag, so the view lookups run once per inflated row and bind only updates contents.
 */
package de.meldalio.simpleactivation.sdk.ui.backup

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.showView
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.ui.util.BackupLocationFormatter

class BackupCategoriesAdapter(context: Context, data: List<CategoryInfo>) : ArrayAdapter<CategoryInfo>(context, R.layout.transfer_category_list_layout, data) {

    /**
     * A null convertView means there is no recycled row, so a new one is inflated and its holder
     * attached as the tag. A reused row already carries the holder from that earlier call.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.transfer_category_list_layout, parent, false)
            convertView!!.setTag(CategoryHolder(convertView))
        }

        val holder = convertView!!.getTag() as CategoryHolder
        holder.bind(context, getItem(position)!!)

        return convertView
    }

    class CategoryHolder(view: View) {
        private val titleView: TextView
        private val iconView: ImageView
        private val descriptionView: TextView
        private val progressBar: ProgressBar
        private val completeIcon: ImageView

        init {
            titleView = view.findViewById<TextView>(R.id.categoryTitle)
            iconView = view.findViewById<ImageView>(R.id.categoryImage)
            descriptionView = view.findViewById<TextView>(R.id.descriptionTextView)
            progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
            completeIcon = view.findViewById<ImageView>(R.id.transferCompleteImage)
        }

        /**
         * Every path sets the visibility of the progress views, because a recycled row still shows
         * the state of whatever item it displayed before.
         */
        fun bind(context: Context, categoryInfo: CategoryInfo) {
            iconView.setImageResource(categoryInfo.category.iconRes)
            titleView.setText(categoryInfo.category.textRes)
            descriptionView.setText(BackupLocationFormatter.formatCategorySelection(context, categoryInfo, true))

            // There are three cases: 0 percent hides both the bar and the tick, completed shows
            // only the tick, and any other value shows the bar and hides the tick. The zero check
            // runs first, so an item at 0 percent shows neither view even if isCompleted() is
            // true.
            val progress = categoryInfo.progressPercent()
            if (progress == 0) {
                progressBar.hideView()
            } else if (categoryInfo.isCompleted()) {
                progressBar.hideView()
                completeIcon.showView()

                // we don't need to continue from here
                return
            } else {
                progressBar.showView()
            }

            completeIcon.hideView()
        }
    }
}
