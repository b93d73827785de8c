/*
 * Fills a list with one row per CategoryInfo, showing the category's icon, its label and a
 * formatted description of the selection. Each inflated row carries its CategoryHolder in its tag,
 * so child views are looked up once per row view and reused when the row is recycled.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.ui.util.BackupLocationFormatter

/**
 * List adapter which shows information about the performed operation
 */
class TransferOverviewAdapter(context: Context, data: List<CategoryInfo>) : ArrayAdapter<CategoryInfo>(context, R.layout.overview_category_list_item, data) {

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

		val holder: CategoryHolder

		// A convertView must come from this adapter, since its tag is cast to CategoryHolder
		// without a check.
		val view: View = convertView ?: LayoutInflater.from(context).inflate(R.layout.overview_category_list_item, parent,
				false).apply {

			this.tag = CategoryHolder(this)
		}

		holder = view.tag as CategoryHolder
		holder.bind(context, getItem(position))

		return view
	}

	internal class CategoryHolder(view: View) {

		private val categoryTextView: TextView = view.findViewById(R.id.categoryText)
		private val categoryImageView: ImageView = view.findViewById(R.id.categoryImage)
		private val descriptionView: TextView = view.findViewById(R.id.descriptionTextView)

		/**
		 * Icon and label come from the Category itself, and only the description depends on the
		 * chosen items.
		 */
		fun bind(context: Context, categoryInfo: CategoryInfo) {

			categoryImageView.setImageResource(categoryInfo.category.iconRes)
			categoryTextView.setText(categoryInfo.category.textRes)
			descriptionView.text = BackupLocationFormatter.formatCategorySelection(context, categoryInfo, true)
		}
	}
}
