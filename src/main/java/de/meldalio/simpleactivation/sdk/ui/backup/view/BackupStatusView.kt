/*
 * Compound view that inflates backup_status_layout into itself and shows backup progress on its
 * WaveLoadingView.
 */
package de.meldalio.simpleactivation.sdk.ui.backup.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import de.meldalio.simpleactivation.sdk.R

class BackupStatusView(context: Context?, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    init {
        inflateLayout()
    }

    fun inflateLayout() {
        inflate(getContext(), R.layout.backup_status_layout, this)
        this.setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * The same value sets the wave level and fills the save_progress_string format for the centre
     * title; no range is enforced here.
     */
    fun setBackupProgress(value: Int) {
        findViewById<WaveLoadingView>(R.id.waveLoadingView).setProgressValue(value)
        findViewById<WaveLoadingView>(R.id.waveLoadingView).setCenterTitle(
            java.lang.String.format(
                context.getString(R.string.save_progress_string), value
            )
        );
    }
}
