/*
 * Shows a list of CategoryInfo rows in a RecyclerView, followed by one progress row while loading
 * is true. getItemCount and getItemViewType both read loading, so the extra row is always the last
 * position. onCreateViewHolder inflates either a category layout or a progress layout by view
 * type, and onBindViewHolder fills only category rows. Row clicks and checkbox changes go to the
 * CategorySelectionListener together with that row's CategoryInfo.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.hideView
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.core.navigation.showView
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.ui.util.BackupLocationFormatter

class CategoryAdapter(
    val context: Context,
    var categories: List<CategoryInfo>,
    val listener: CategorySelectionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When true, one progress row is added after the categories; for example, 3 categories give 4
     * items, with the progress row at position 3.
     */
    var loading = false

    override fun getItemCount(): Int {
        return if (loading) categories.size + 1
        else categories.size
    }

    override fun getItemViewType(position: Int): Int {
        // Only the last position is the progress row, and only while loading; with loading false
        // every position maps to a category.
        return if (loading && position == itemCount - 1) PROGRESS_VIEW_TYPE
        else CATEGORY_VIEW_TYPE
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Progress rows have nothing to bind, and this check keeps the extra last position from
        // indexing past the end of categories.
        if (holder is CategoryViewHolder) {
            holder.bind(categories[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == CATEGORY_VIEW_TYPE) {
            val view = LayoutInflater.from(context).inflate(R.layout.data_category_row, parent, false)
            CategoryViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.progress_list_item, parent, false)
            ProgressViewHolder(view)
        }
    }

    inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val rootView = view
        private var checkBox: CheckBox = itemView.findViewById<AppCompatCheckBox>(R.id.categoryCheckBox)

        private var categoryImage: ImageView = itemView.findViewById<ImageView>(R.id.categoryImage)
        private var categoryText: TextView = itemView.findViewById<TextView>(R.id.categoryText)
        private var descriptionText: TextView = itemView.findViewById<TextView>(R.id.descriptionTextView)
        private var itemsIndicator: View = itemView.findViewById<ImageView>(R.id.itemsIndicator)

        fun bind(data: CategoryInfo) {

            // The click listener is set again on every bind, so a recycled row reports the
            // category it currently shows.
            rootView.setClickListenerSafe {
                listener.onCategoryClick(data)
            }

            bindHeader(data)
            bindCheckBox(data)
        }

        fun bindHeader(data: CategoryInfo) {

            categoryImage.setImageResource(data.category.iconRes)

            categoryText.setText(data.category.textRes)

            // Items indicator is not visible if selection is empty
            if (data.itemsInfoSelection.isEmpty()) {
                itemsIndicator.hideView()
            } else {
                itemsIndicator.showView()
            }

            descriptionText.text = BackupLocationFormatter.formatCategorySelection(context, data, false)
        }

        fun bindCheckBox(data: CategoryInfo) {
            // Clearing the listener first keeps the isChecked assignments below from being
            // reported to the listener as user changes.
            checkBox.setOnCheckedChangeListener(null)

            // A category with zero items is shown unchecked and disabled whatever its selection;
            // otherwise the box mirrors isCategorySelected().
            val enabled = if (data.itemsCount == 0) {
                checkBox.isChecked = false
                false
            } else {
                checkBox.isChecked = data.isCategorySelected()
                true
            }

            checkBox.isEnabled = enabled
            // Attached last, so only changes made after binding, such as a user tap, reach
            // onCategoryChecked.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                listener.onCategoryChecked(data, isChecked)
            }
        }
    }

    inner class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view)

    companion object {
        private const val CATEGORY_VIEW_TYPE = 0
        private var PROGRESS_VIEW_TYPE = 1
    }
}
