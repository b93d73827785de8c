/*
 * Immutable value that pairs a category with a content URI and the text shown for it.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.net.Uri

data class OverviewItem(val category: Category, val uri: Uri, val displayText: String)
