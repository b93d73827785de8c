package de.meldalio.simpleactivation.sdk.ui.preview.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import de.meldalio.simpleactivation.sdk.R

/**
 * A ring whose filled arc shows the progress. [progress] is the arc in degrees, 0 to 360,
 * starting at the top and running clockwise.
 */
class ProgressWheel(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    private val barWidth = 8 * resources.displayMetrics.density

    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = barWidth
        color = ContextCompat.getColor(getContext(), R.color.gray)
    }

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = barWidth
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(getContext(), R.color.colorPrimary)
    }

    private val bounds = RectF()

    /**
     * Degrees of the ring that are filled; values outside 0 to 360 are clamped.
     */
    var progress: Int = 0
        set(value) {
            field = Math.max(0, Math.min(360, value))
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = Math.min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom)
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2f + barWidth / 2
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2f + barWidth / 2
        bounds.set(left, top, left + size - barWidth, top + size - barWidth)

        canvas.drawArc(bounds, 0f, 360f, false, rimPaint)
        canvas.drawArc(bounds, -90f, progress.toFloat(), false, barPaint)
    }
}
