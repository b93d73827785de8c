/*
 * Turns a backup Uri into a readable path and builds the count and size text for a category
 * selection, each filled into a string resource. formatBackupLocation resolves the Uri to a file
 * path through FileUtils.helper, splits it on "/" and joins the segments with " > ".
 * formatCategorySelection picks one of four templates, chosen by the category group and by whether
 * only part of the items is selected. Both functions keep no state between calls.
 */
package de.meldalio.simpleactivation.sdk.ui.util

import android.content.Context
import android.net.Uri

import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.Size

class BackupLocationFormatter {
    companion object {
        /**
         * @param context Context
         * @param backupUri The backup location
         * @return The formatted backup path
         */
        fun formatBackupLocation(context: Context, backupUri: Uri): String {
            // The result is nullable; when it is null, splitPath is null too, the loop is skipped
            // and the path argument is an empty string.
            val backupLocation = FileUtils.helper.getPathFromUri(context, backupUri)
            val splitPath = backupLocation?.split("/")
            val formattedPath = StringBuilder()

            // Empty segments, such as the one before a leading slash, are dropped, so
            // "/storage/emulated/0/Backup" becomes "storage > emulated > 0 > Backup".
            splitPath?.forEachIndexed { index, it ->
                if (it.isNotEmpty()) {
                    formattedPath.append(it)
                    // The separator check compares against the last index of the split list, not
                    // the last non-empty segment.
                    if (index != splitPath.size - 1) {
                        formattedPath.append(" > ")
                    }
                }
            }

            return String.format(context.resources.getString(R.string.backup_location), formattedPath.toString())
        }

        fun formatCategorySelection(context: Context, categoryInfo: CategoryInfo, isSummaryScreen: Boolean): String {
            var text = ""

            when (categoryInfo.category) {
                // These four categories show item counts only; every other category also appends
                // the selected size through Size.print.
                Category.CONTACTS, Category.CALENDAR, Category.CALL_LOG, Category.SMS -> {
                    // The short summary is used when nothing is selected, when everything is
                    // selected, or on the summary screen; otherwise the text reads as "selected of
                    // all".
                    if (categoryInfo.selectedItemsCount() == 0 || categoryInfo.allItemsSelected() || isSummaryScreen) {
                        // Show summary
                        text = String.format(context.resources.getString(R.string.category_item_selection_text), categoryInfo.selectedItemsCount(),
                                context.resources.getQuantityString(R.plurals.items, categoryInfo.selectedItemsCount())
                        )
                    } else {
                        // Here the plural form follows allItemsCount, while the summary branch
                        // uses selectedItemsCount.
                        text =  String.format(context.resources.getString(R.string.category_partially_item_selection_text), categoryInfo.selectedItemsCount(),
                                categoryInfo.allItemsCount(),
                                context.resources.getQuantityString(R.plurals.items, categoryInfo.allItemsCount())
                        )
                    }
                }
                else -> {
                    if (categoryInfo.selectedItemsCount() == 0 || categoryInfo.allItemsSelected() || isSummaryScreen) {
                        // Show summary
                        text = String.format(context.resources.getString(R.string.category_selection_text), categoryInfo.selectedItemsCount(),
                                context.resources.getQuantityString(R.plurals.items, categoryInfo.selectedItemsCount()),
                                Size.print(categoryInfo.selectedItemsSize())
                        )
                    } else {
                        text =  String.format(context.resources.getString(R.string.category_partially_selection_text), categoryInfo.selectedItemsCount(),
                                categoryInfo.allItemsCount(),
                                context.resources.getQuantityString(R.plurals.items, categoryInfo.allItemsCount()),
                                Size.print(categoryInfo.selectedItemsSize())
                        )
                    }
                }
            }
            return text
        }
    }
}
