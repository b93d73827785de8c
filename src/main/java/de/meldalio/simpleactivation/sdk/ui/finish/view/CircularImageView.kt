package de.meldalio.simpleactivation.sdk.ui.finish.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * ImageView that shows its drawable clipped to the largest circle centred in the view, used for
 * contact photos.
 */
class CircularImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    private val clipPath = Path()

    override fun onDraw(canvas: Canvas) {
        val radius = Math.min(width, height) / 2f
        clipPath.reset()
        clipPath.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restore()
    }
}
