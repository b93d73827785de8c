/*
 * Shows backup entries in a RecyclerView and tracks which one is selected in a map holding one
 * flag per backup. A row click reads the flag captured at bind time. If it was false, every flag
 * is reset so that only the clicked backup is true, all rows are rebound, and the callback
 * receives the backup's uri. If it was true, only that flag and row are cleared, and the callback
 * is told the selection is gone. setBackups swaps the list and rebuilds the map with all flags
 * false.
 */
package de.meldalio.simpleactivation.sdk.ui.restore

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.repository.model.BackupInfo
import de.meldalio.simpleactivation.sdk.repository.model.Size

class BackupListAdapter(private val context: Context?, backupList: List<BackupInfo>, val backupSelectionCallback: BackupSelectionCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var backups: List<BackupInfo> = backupList

    /**
     * Keyed by BackupInfo through HashMap, so list entries that compare equal share one flag.
     */
    private val selectionMap = HashMap<BackupInfo, Boolean>()

    init {
        selectionMap.clear()
        backups.forEach { backup ->
            selectionMap[backup] = false
        }
    }

    private fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.backup_item_row, parent, false)
        // Requires a non-null context here, since the elevation is read from its resources.
        ViewCompat.setElevation(view, context!!.resources.getDimension(R.dimen.BU1))
        return BackupViewHolder(context, view)
    }

    private fun getBackupAt(position: Int): BackupInfo = backups[position]

    /**
     * Sets each flag by comparing its key with the backup at position. For example, with three
     * backups and the first selected, clicking the third leaves false, false, true. The full
     * refresh is needed so the previously selected row also drops its selected state.
     */
    private fun selectBackup(position: Int) {
        selectionMap.entries.forEach { backup ->
            val selected = backup.key == getBackupAt(position)
            selectionMap[backup.key] = selected
        }
        notifyDataSetChanged()
    }

    /**
     * Rebinds only this row, which is enough because no other flag changes.
     */
    fun clearSelection(position: Int) {
        selectionMap[getBackupAt(position)] = false
        notifyItemChanged(position)
    }

    fun setBackups(backups: List<BackupInfo>) {
        this.backups = backups
        selectionMap.clear()
        this.backups.forEach { backup ->
            selectionMap[backup] = false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
            = createViewHolder(parent)

    override fun getItemCount(): Int = backups.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val backupInfo = getBackupAt(position)
        (holder as BackupViewHolder).bindBackupInfo(backupInfo)
    }

    /**
     * View holder
     */

    inner class BackupViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val nameView: TextView = itemView.findViewById(R.id.backupInfoName)
        private val pathView: TextView = itemView.findViewById(R.id.backupInfoPath)
        private val sizeView: TextView = itemView.findViewById(R.id.backupInfoSize)

        fun bindBackupInfo(backupInfo: BackupInfo) {
            nameView.text = backupInfo.name
            pathView.text = backupInfo.path
            sizeView.text = Size.print(backupInfo.size)

            // Safe to unwrap only while every bound backup is a key of the map, which holds
            // because the map is filled from the same list that is bound.
            val selected = selectionMap[backupInfo]!!
            itemView.isSelected = selected
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Drops clicks while the row has no adapter position, for example after it was
                    // removed and before relayout.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    // This is the value captured at bind time. It stays current because every
                    // change to the selection notifies the adapter and rebinds the affected rows.
                    if (selected) {
                        clearSelection(adapterPosition)
                        backupSelectionCallback.onSelectionCleared()
                    } else {
                        selectBackup(adapterPosition)
                        backupSelectionCallback.onBackupSelected(backupInfo.uri)
                    }
                }
            })
        }
    }
}
