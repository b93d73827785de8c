package de.meldalio.simpleactivation.sdk.ui.backup.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import de.meldalio.simpleactivation.sdk.R

/**
 * Keeps a gap of R.dimen.BU1 around the backup rows, so the elevation shadow of each row stays
 * visible between them.
 */
class BackupItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val space = context.resources.getDimensionPixelSize(R.dimen.BU1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only the first row gets a top gap; every row gets the gap below it, so two rows are
        // never more than one gap apart.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = space
        }
        outRect.left = space
        outRect.right = space
        outRect.bottom = space
    }
}
