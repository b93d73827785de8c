package de.meldalio.simpleactivation.sdk.ui.backup.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import de.meldalio.simpleactivation.sdk.R

/**
 * A circle that fills from the bottom like a glass of water, with a wavy surface, and a title in
 * its centre. The fill level is the progress in percent.
 */
class WaveLoadingView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    private var progressValue = 0
    private var centerTitle: String = ""

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
        color = ContextCompat.getColor(getContext(), R.color.colorPrimary)
    }

    private val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(getContext(), R.color.colorPrimary)
        alpha = 160
    }

    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(getContext(), R.color.gray)
        textAlign = Paint.Align.CENTER
        textSize = 20 * resources.displayMetrics.scaledDensity
    }

    private val circlePath = Path()
    private val wavePath = Path()

    /**
     * Sets the fill level in percent; values outside 0 to 100 are clamped.
     */
    fun setProgressValue(progress: Int) {
        progressValue = Math.max(0, Math.min(100, progress))
        invalidate()
    }

    fun setCenterTitle(title: String) {
        centerTitle = title
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = width / 2f
        val centerY = height / 2f
        val radius = Math.min(width, height) / 2f - borderPaint.strokeWidth
        if (radius <= 0) {
            return
        }

        circlePath.reset()
        circlePath.addCircle(centerX, centerY, radius, Path.Direction.CW)

        // The water line rises from the bottom of the circle to its top as progress goes 0 to
        // 100. The surface is one sine period wide with a small amplitude.
        val waterLine = centerY + radius - 2 * radius * progressValue / 100f
        val amplitude = radius / 12
        val left = centerX - radius
        val right = centerX + radius
        wavePath.reset()
        wavePath.moveTo(left, waterLine)
        var x = left
        while (x <= right) {
            val y = waterLine + amplitude * Math.sin(2 * Math.PI * (x - left) / (right - left)).toFloat()
            wavePath.lineTo(x, y)
            x += 2f
        }
        wavePath.lineTo(right, centerY + radius)
        wavePath.lineTo(left, centerY + radius)
        wavePath.close()

        if (progressValue > 0) {
            canvas.save()
            canvas.clipPath(circlePath)
            canvas.drawPath(wavePath, wavePaint)
            canvas.restore()
        }
        canvas.drawPath(circlePath, borderPaint)

        // Baseline moved down by half the text height so the title sits in the vertical centre.
        val baseline = centerY - (titlePaint.descent() + titlePaint.ascent()) / 2
        canvas.drawText(centerTitle, centerX, baseline, titlePaint)
    }
}
