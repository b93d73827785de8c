/*
 * Shows one row per DownloadData entry, in the map's sorted order, with the file's name, a state
 * label, an icon or thumbnail and a progress bar. The fragment feeds it whole data through setData
 * or single changes through updateItem, and both change the DownloadData instance the adapter
 * holds. Each bound row gets a click listener that calls DownloadActionListener with its file, so
 * taps flow back to the fragment.
 */
package de.meldalio.simpleactivation.sdk.ui.cloud

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.setClickListenerSafe
import de.meldalio.simpleactivation.sdk.repository.model.CloudFile

class DownloadListAdapter(
    private val context: Context,
    private val inflater: LayoutInflater,
    private var info: DownloadData,
    private val callback: DownloadActionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private fun createViewHolder(parent: ViewGroup): DownloadViewHolder =
        DownloadViewHolder(inflater.inflate(R.layout.download_list_item, parent, false))

    /**
     * Walks the sorted entry set to the given index, so adapter positions match the map's
     * iteration order.
     */
    private fun getEntryAt(position: Int): MutableMap.MutableEntry<CloudFile, DownloadState> =
        info.map.entries.elementAt(position)

    /**
     * Stores the new state in the held DownloadData, then redraws each row whose file has the same
     * id.
     */
    fun updateItem(cloudFile: CloudFile, status: DownloadState) {
        info.putStatus(cloudFile, status)

        // find the right position
        for (i in 0 until info.map.entries.size) {
            if (cloudFile.id == info.map.entries.elementAt(i).key.id) {
                notifyItemChanged(i)
            }
        }
    }

    fun setData(downloadData: DownloadData) {
        // Keeps the passed instance itself, so later updateItem calls change that same object, and
        // every row is redrawn.
        this.info = downloadData
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = info.map.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only one holder type is ever created, so this check passes for every holder that
        // onCreateViewHolder builds.
        if (holder is DownloadViewHolder) {
            holder.bind(getEntryAt(position), context, callback)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createViewHolder(parent)
    }

    class DownloadViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val fileNameView: TextView = itemView.findViewById(R.id.fileName)
        private val fileImageView: ImageView = itemView.findViewById(R.id.fileImage)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.downloadProgress)
        private val statusView: TextView = itemView.findViewById(R.id.downloadStatus)

        /**
         * Sets every widget in every branch, because holders are recycled and a reused row would
         * otherwise keep the previous file's progress bar, icon or click listener.
         */
        fun bind(entry: Map.Entry<CloudFile, DownloadState>, context: Context, callback: DownloadActionListener) {
            val file = entry.key

            fileNameView.text = file.originalFileName

            // Only INITIALIZED, FAILED and WRITTEN_ON_DISK rows react to taps, with start, retry
            // and open, and the progress bar shows only while STARTED.
            when (entry.value) {
                DownloadState.INITIALIZED -> {
                    progressBar.visibility = View.GONE
                    statusView.text = context.getString(R.string.status_initialized)
                    Picasso.with(context).load(R.drawable.download_file).into(fileImageView)
                    fileImageView.setClickListenerSafe(StartClickListener(callback, file))
                }
                DownloadState.STARTED -> {
                    progressBar.visibility = View.VISIBLE
                    statusView.text = context.getString(R.string.status_started)
                    Picasso.with(context).load(R.drawable.download_file).into(fileImageView)
                    fileImageView.setOnClickListener(null)
                }
                DownloadState.COMPLETED -> {
                    progressBar.visibility = View.GONE
                    statusView.text = context.getString(R.string.status_completed)
                    Picasso.with(context).load(R.drawable.download_complete).into(fileImageView)
                    fileImageView.setOnClickListener(null)
                }
                DownloadState.FAILED -> {
                    progressBar.visibility = View.GONE
                    statusView.text = context.getString(R.string.status_failed)
                    Picasso.with(context).load(R.drawable.download_failed).into(fileImageView)
                    fileImageView.setClickListenerSafe(RetryClickListener(callback, file))
                }
                DownloadState.WRITTEN_ON_DISK -> {
                    progressBar.visibility = View.GONE
                    statusView.text = context.getString(R.string.status_written_on_disk)
                    // Uses the downloaded file itself as the thumbnail, shrunk to fit BU7 on both
                    // sides but never enlarged, with the completed icon shown while it loads.
                    Picasso.with(context).load(file.uri).resizeDimen(R.dimen.BU7, R.dimen.BU7).onlyScaleDown().
                            placeholder(R.drawable.download_complete).into(fileImageView)
                    fileImageView.setClickListenerSafe(OpenFileClickListener(callback, file))
                }
                else -> {
                    progressBar.visibility = View.GONE
                    statusView.text = context.getString(R.string.status_unknown)
                    Picasso.with(context).load(R.drawable.download_file).into(fileImageView)
                    fileImageView.setOnClickListener(null)
                }
            }
        }

        /**
         * Each listener keeps the callback and the file from the bind that created it.
         */
        private class StartClickListener(
            private val callback: DownloadActionListener,
            private val file: CloudFile) : View.OnClickListener {

            override fun onClick(view: View) {
                callback.startDownload(file)
            }
        }

        private class RetryClickListener(
            private val callback: DownloadActionListener,
            private val file: CloudFile) : View.OnClickListener {

            override fun onClick(view: View) {
                callback.retryDownload(file)
            }
        }

        private class OpenFileClickListener(
            private val callback: DownloadActionListener,
            private val file: CloudFile) : View.OnClickListener {

            override fun onClick(view: View) {
                callback.openFile(file)
            }
        }
    }
}
