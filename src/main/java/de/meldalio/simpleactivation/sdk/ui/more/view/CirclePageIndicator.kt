package de.meldalio.simpleactivation.sdk.ui.more.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import de.meldalio.simpleactivation.sdk.R

/**
 * A row of circles, one per page of the pager it is bound to. The circle of the current page is
 * filled, the others are drawn as outlines.
 */
class CirclePageIndicator(context: Context?, attrs: AttributeSet?) : View(context, attrs),
    ViewPager.OnPageChangeListener {

    private var viewPager: ViewPager? = null
    private var currentPage = 0

    private val radius = 4 * resources.displayMetrics.density
    private val gap = 3 * radius

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(getContext(), R.color.colorPrimary)
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = radius / 3
        color = ContextCompat.getColor(getContext(), R.color.gray)
    }

    /**
     * Binds the indicator to the pager. The pager's adapter must be set before, because the
     * number of circles is read from it on every draw.
     */
    fun setViewPager(pager: ViewPager) {
        viewPager?.removeOnPageChangeListener(this)
        viewPager = pager
        pager.addOnPageChangeListener(this)
        currentPage = pager.currentItem
        // The wanted size depends on the page count, so the view is measured again.
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = viewPager?.adapter?.count ?: 0
        val wantedWidth = (paddingLeft + paddingRight + count * 2 * radius + Math.max(count - 1, 0) * (gap - 2 * radius)).toInt()
        val wantedHeight = (paddingTop + paddingBottom + 2 * radius + strokePaint.strokeWidth).toInt()
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = viewPager?.adapter?.count ?: return
        if (count == 0) {
            return
        }

        // The row is centred horizontally and vertically inside the padding.
        val rowWidth = (count - 1) * gap
        val startX = paddingLeft + (width - paddingLeft - paddingRight - rowWidth) / 2f
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f

        for (page in 0 until count) {
            val x = startX + page * gap
            canvas.drawCircle(x, centerY, radius, if (page == currentPage) fillPaint else strokePaint)
        }
    }

    override fun onPageSelected(position: Int) {
        currentPage = position
        invalidate()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
