/*
 * Shows each CategoryInfo as a list row with its icon, title, a formatted selection description
 * and a progress state. getView reuses recycled rows and keeps their child views in a
 * CategoryHolder stored in the row's tag, so findViewById runs only once for each inflated row.
 * bind then sets the text and picks one of three progress states.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.ui.util.BackupLocationFormatter
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.showView

class TransferCategoriesAdapter(
    context: Context,
    data: List<CategoryInfo>
) : ArrayAdapter<CategoryInfo>(context, R.layout.transfer_category_list_layout, data) {

    override fun getView(position: Int, root: View?, parent: ViewGroup?): View {
        var layout = root
        // A null root means no recycled row; the new one is inflated against parent but not
        // attached, and the list attaches it.
        if (layout == null) {
            layout = LayoutInflater.from(context).inflate(
                R.layout.transfer_category_list_layout,
                parent,
                false
            )!!
            layout.tag = CategoryHolder(layout)
        }

        // Any row reaching here carries a holder set when it was inflated.
        val holder = layout.tag as CategoryHolder
        holder.bind(context, getItem(position) as CategoryInfo)

        return layout
    }

    class CategoryHolder(view: View) {
        private val titleView = view.findViewById<TextView>(R.id.categoryTitle)
        private val iconView = view.findViewById<ImageView>(R.id.categoryImage)
        private val descriptionView = view.findViewById<TextView>(R.id.descriptionTextView)
        private val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        private val completeView = view.findViewById<ImageView>(R.id.transferCompleteImage)

        fun bind(context: Context, categoryInfo: CategoryInfo) {
            iconView.setImageResource(categoryInfo.category.iconRes)
            titleView.setText(categoryInfo.category.textRes)
            descriptionView.text = BackupLocationFormatter.formatCategorySelection(context, categoryInfo, true)

            // Zero is tested first: at 0 percent both the bar and the check are hidden, even if
            // the category reports completed. When it is completed the check is shown, and the
            // early return keeps it visible. Otherwise the bar is shown.
            if (categoryInfo.progressPercent() == 0) {
                progressBar.hideView()
            } else if (categoryInfo.isCompleted()) {
                progressBar.hideView()
                completeView.showView()
                return
            } else {
                progressBar.showView()
            }

            // Recycled rows may still show a check from an earlier completed category, so both
            // non-complete branches clear it here.
            completeView.hideView()
        }
    }
}
