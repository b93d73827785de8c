package de.meldalio.simpleactivation.sdk.ui.transfer.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Adapter
import android.widget.ListView
import android.widget.SectionIndexer

/**
 * Index bar at the right edge of the list, with a large preview of the section under the finger.
 * State runs hidden, fade in, dragging (fully shown), fade out, hidden.
 */
class FastScroller(context: Context, paramListView: ListView) {
    private val fadeHandler: Handler
    private var indexBounds: RectF? = null
    private var overlayAlpha = 0.0f
    private val overlayWidth: Float
    private val listView: ListView
    private val padding: Float
    private val textPadding: Float
    private var sectionIndexer: SectionIndexer? = null
    private var scaledDensity = 0.0f
    private var sectionLabels: Array<String>? = null
    private var state = 0
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * -1 means no section is picked, and the preview box is drawn only for 0 or more.
     */
    private var selectedSection = -1
    private var dragging = false
    private var density = 0.0f

    companion object {
        private const val STATE_HIDDEN = 0
        private const val STATE_FADE_IN = 1
        private const val STATE_DRAGGING = 2
        private const val STATE_FADE_OUT = 3
    }

    // Maps a y coordinate inside the index bar to the section drawn there
    private fun sectionAt(paramFloat: Float): Int {
        val localObject = sectionLabels
        if (localObject == null || localObject.size == 0)
            return 0
        if (paramFloat < indexBounds!!.top + padding) {
            return 0
        }
        if (paramFloat >= indexBounds!!.top + indexBounds!!.height() - padding) {
            return localObject.size - 1
        }

        let {
            // Same equal slots that draw() uses. Example: top 20, height 400, padding 10, 26
            // labels gives slots of 380/26 ≈ 14.6, so y=100 becomes 70/14.6 = 4.79, which is
            // section 4.
            return ((paramFloat - indexBounds!!.top - padding) / ((indexBounds!!.height() - 2 * padding) / localObject.size)).toInt()
        }
    }

    /**
     * Out-of-range values are ignored. Fade-in restarts alpha at 0 and ticks at once. Fade-out
     * starts at full alpha and waits 3000 ms before its first step. Dragging and hidden cancel any
     * pending tick.
     */
    private fun setState(paramInt: Int) {
        if (paramInt < STATE_HIDDEN || paramInt > STATE_FADE_OUT) {
            return
        }
        state = paramInt
        if (state != STATE_HIDDEN) {
            if (state == STATE_FADE_IN) {
                overlayAlpha = 0.0f
                scheduleFade(0)
            } else if (state != STATE_DRAGGING) {
                if (state == STATE_FADE_OUT) {
                    overlayAlpha = 1.0f
                    scheduleFade(3000)
                    return
                }
            } else {
                fadeHandler.removeMessages(0)
            }
        } else {
            fadeHandler.removeMessages(0)
        }
    }

    private fun scheduleFade(paramInt: Long) {
        // Only one tick, message 0, is ever pending, and it replaces any earlier one.
        fadeHandler.removeMessages(0)
        fadeHandler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + paramInt)
    }

    fun draw(paramCanvas: Canvas) {
        if (state == STATE_HIDDEN) {
            return
        }
        val localPaint = Paint()
        localPaint.color = Color.BLACK
        // The bar background is black at up to 64 of 255 alpha, scaled by the fade.
        localPaint.alpha = (overlayAlpha * 64.0f).toInt()
        localPaint.isAntiAlias = true
        val localRectF = indexBounds
        paramCanvas.drawRoundRect(localRectF!!, 5.0f * density, 5.0f * density, localPaint)
        sectionLabels?.takeIf { it.isNotEmpty() }?.let {

            if (selectedSection >= 0) {
                val localPaint2 = Paint()
                localPaint2.color = Color.BLACK
                localPaint2.alpha = 96
                localPaint2.isAntiAlias = true
                localPaint2.setShadowLayer(3.0f, 0.0f, 0.0f, Color.argb(64, 0, 0, 0))

                val localPaint3 = Paint()
                localPaint3.color = Color.WHITE
                localPaint3.isAntiAlias = true
                localPaint3.textSize = 50.0f * scaledDensity
                val f1 = localPaint3.measureText(it[selectedSection])

                // A square preview box centred in the view, with side equal to text height plus
                // twice textPadding.
                val f2 = 2.0f * textPadding + (localPaint3.descent() - localPaint3.ascent())
                val localRectF2 = RectF((viewWidth.toFloat() - f2) / 2.0f, (viewHeight.toFloat() - f2) / 2.0f, (viewWidth.toFloat() - f2) / 2.0f + f2, (viewHeight.toFloat() - f2) / 2.0f + f2)
                paramCanvas.drawRoundRect(localRectF2, 5.0f * density, 5.0f * density, localPaint2)
                paramCanvas.drawText(
                    it[selectedSection],
                    localRectF2.left + (f2 - f1) / 2.0f - 1.0f,
                    localRectF2.top + textPadding - localPaint3.ascent() + 1.0f,
                    localPaint3
                )
            }
            val localPaint4 = Paint()
            localPaint4.color = Color.WHITE
            localPaint4.alpha = (255.0f * overlayAlpha).toInt()
            localPaint4.isAntiAlias = true
            localPaint4.textSize = 12.0f * scaledDensity
            // Each label gets an equal slot of the bar height minus padding, matching sectionAt so
            // drawing and touch line up. f2 centres the text vertically in its slot.
            var f1 = (localRectF!!.height() - 2.0f * padding) / it.size
            var f2 = (f1 - (localPaint4.descent() - localPaint4.ascent())) / 2.0f
            for (i in it.indices) {
                var f3 = (overlayWidth - localPaint4.measureText(it[i])) / 2.0f
                paramCanvas.drawText(it[i], localRectF.left + f3, localRectF.top + padding + f1 * i + f2 - localPaint4.ascent(), localPaint4)
            }
        }
    }

    /**
     * Acts only while fully shown. Any other state is left as is.
     */
    fun hide() {
        if (state == STATE_DRAGGING) setState(STATE_FADE_OUT)
    }

    fun onSizeChanged(paramInt1: Int, paramInt2: Int, paramInt3: Int, paramInt4: Int) {
        viewWidth = paramInt1
        viewHeight = paramInt2
        // Example: density 2 and width 1080 give overlayWidth 60 and padding 20, so the bar spans
        // x 1000 to 1060, inset 20 from top and bottom.
        indexBounds = RectF(paramInt1.toFloat() - padding - overlayWidth, padding, paramInt1.toFloat() - padding, paramInt2.toFloat() - padding)
    }

    fun setAdapter(paramListAdapter: Adapter) {
        if (paramListAdapter is SectionIndexer) {
            sectionIndexer = paramListAdapter
            // The sections must be a String array. Adapters that are not indexers keep the
            // previous labels.
            sectionLabels = paramListAdapter.sections as Array<String>
            return
        }
    }

    fun contains(paramFloat1: Float, paramFloat2: Float): Boolean {
        // The right edge is not checked, so touches between the bar and the view edge also count.
        return paramFloat1 >= indexBounds!!.left && paramFloat2 >= indexBounds!!.top && paramFloat2 <= indexBounds!!.top + indexBounds!!.height()
    }

    fun onTouchEvent(paramMotionEvent: MotionEvent): Boolean {
        when (paramMotionEvent.action) {
            // Grabs only while the bar is not hidden, and jumps the list to the first row of the
            // touched section.
            MotionEvent.ACTION_DOWN -> if (state != 0 && contains(paramMotionEvent.x, paramMotionEvent.y)) {
                setState(STATE_DRAGGING)
                dragging = true
                selectedSection = sectionAt(paramMotionEvent.y)
                listView.setSelection(sectionIndexer!!.getPositionForSection(selectedSection))
                return true
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                // A move outside the bar keeps the drag but leaves the section unchanged.
                if (contains(paramMotionEvent.x, paramMotionEvent.y)) {
                    selectedSection = sectionAt(paramMotionEvent.y)
                    listView.setSelection(sectionIndexer!!.getPositionForSection(selectedSection))
                }
                return true
            }
            // Clears the preview and starts fade-out. It returns false so the list also gets the
            // up event.
            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    dragging = false
                    selectedSection = -1
                }
                if (state == STATE_DRAGGING) {
                    setState(STATE_FADE_OUT)
                    return false
                }
            }
        }
        return false
    }

    /**
     * Hidden starts a fade-in, and fading out restarts the 3000 ms hold at full alpha. Other
     * states are unchanged.
     */
    fun show() {
        if (state == STATE_HIDDEN) {
            setState(STATE_FADE_IN)
            return
        }
        if (state == STATE_FADE_OUT) {
            setState(STATE_FADE_OUT)
            return
        }
    }

    init {
        listView = paramListView
        var localResources = context.resources
        density = localResources.displayMetrics.density
        localResources = context.resources
        scaledDensity = localResources.displayMetrics.scaledDensity
        // Picks up the adapter already set when the scroller is created.
        paramListView.adapter?.let { setAdapter(it) }

        overlayWidth = 30.0f * density
        padding = 10.0f * density
        textPadding = 5.0f * density

        // Steps the overlay alpha while fading in and out and advances the state
        fadeHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (state) {
                    FastScroller.STATE_FADE_IN -> {
                        // Closes 20% of the gap to 1 every 10 ms: 0.2, 0.36, 0.488 and so on,
                        // passing 0.9 after 11 ticks (about 110 ms).
                        overlayAlpha += ((1.0f - overlayAlpha) * 0.2).toFloat()
                        if (overlayAlpha > 0.9f) {
                            overlayAlpha = 1.0f
                            setState(FastScroller.STATE_DRAGGING)
                        }
                        listView.invalidate()
                        super.handleMessage(msg)
                        scheduleFade(10)
                    }
                    FastScroller.STATE_DRAGGING -> {
                        // A tick while fully shown starts fade-out, which holds full alpha for
                        // 3000 ms.
                        super.handleMessage(msg)
                        setState(FastScroller.STATE_FADE_OUT)
                    }
                    FastScroller.STATE_FADE_OUT -> {
                        // Loses 20% per tick and falls below 0.1 after 11 ticks (0.8^11 ≈ 0.086),
                        // then snaps to hidden.
                        overlayAlpha -= (overlayAlpha * 0.2).toFloat()
                        if (overlayAlpha < 0.1f) {
                            overlayAlpha = 0.0f
                            setState(FastScroller.STATE_HIDDEN)
                        }
                        listView.invalidate()
                        super.handleMessage(msg)
                        scheduleFade(10)
                    }
                    else -> {
                        super.handleMessage(msg)
                    }
                }
            }
        }
    }
}
