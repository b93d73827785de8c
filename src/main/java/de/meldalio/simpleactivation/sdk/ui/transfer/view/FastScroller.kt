/*
 * Draws a section-index bar along the right edge of a ListView and lets the user drag on it to
 * jump to the first item of a section, with labels and positions taken from an adapter that
 * implements SectionIndexer. A four-value state (hidden, fading in, dragging, fading out) drives a
 * Handler that steps the overlay alpha every 10 ms and waits 3 seconds before fading out. The
 * owning list must forward size changes, touches and draw calls, and onSizeChanged has to run
 * before contains, sectionAt or draw, since they read indexBounds.
 */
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

class FastScroller(context: Context, listView: ListView) {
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
     * Index of the section under the finger while dragging, or -1 when no preview box should be
     * drawn.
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
    private fun sectionAt(y: Float): Int {
        // Each section gets an equal slot of the bar height less top and bottom padding; for a 220
        // px bar, 10 px padding and 4 labels the slot is 50 px, so y 130 px below the bar top
        // gives (130 - 10) / 50 = 2.4, section 2. Touches inside the padding clamp to the first or
        // last section.
        val labels = sectionLabels
        if (labels == null || labels.size == 0)
            return 0
        if (y < indexBounds!!.top + padding) {
            return 0
        }
        if (y >= indexBounds!!.top + indexBounds!!.height() - padding) {
            return labels.size - 1
        }

        let {
            return ((y - indexBounds!!.top - padding) / ((indexBounds!!.height() - 2 * padding) / labels.size)).toInt()
        }
    }

    /**
     * Out-of-range values are ignored. Entering fade-in starts from transparent and fires the
     * handler at once; entering dragging or hidden cancels any pending fade step; entering
     * fade-out sets full opacity and delays the first fade step by 3000 ms.
     */
    private fun setState(newState: Int) {
        if (newState < STATE_HIDDEN || newState > STATE_FADE_OUT) {
            return
        }
        state = newState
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

    /**
     * Earlier pending fade messages are dropped first, so at most one is queued at a time.
     */
    private fun scheduleFade(delayMillis: Long) {
        fadeHandler.removeMessages(0)
        fadeHandler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delayMillis)
    }

    /**
     * Nothing is drawn while hidden. The bar background alpha peaks at 64 of 255, so it stays
     * translucent even at full overlay opacity.
     */
    fun draw(canvas: Canvas) {
        if (state == STATE_HIDDEN) {
            return
        }
        val barPaint = Paint()
        barPaint.color = Color.BLACK
        barPaint.alpha = (overlayAlpha * 64.0f).toInt()
        barPaint.isAntiAlias = true
        val bounds = indexBounds
        canvas.drawRoundRect(bounds!!, 5.0f * density, 5.0f * density, barPaint)
        sectionLabels?.takeIf { it.isNotEmpty() }?.let {

            // The preview is a square centred in the view whose side is the 50 sp text height plus
            // textPadding on both sides, showing the selected label large in the middle of the
            // list.
            if (selectedSection >= 0) {
                val previewBoxPaint = Paint()
                previewBoxPaint.color = Color.BLACK
                previewBoxPaint.alpha = 96
                previewBoxPaint.isAntiAlias = true
                previewBoxPaint.setShadowLayer(3.0f, 0.0f, 0.0f, Color.argb(64, 0, 0, 0))

                val previewTextPaint = Paint()
                previewTextPaint.color = Color.WHITE
                previewTextPaint.isAntiAlias = true
                previewTextPaint.textSize = 50.0f * scaledDensity
                val previewTextWidth = previewTextPaint.measureText(it[selectedSection])

                val previewBoxSize = 2.0f * textPadding + (previewTextPaint.descent() - previewTextPaint.ascent())
                val previewBox = RectF((viewWidth.toFloat() - previewBoxSize) / 2.0f, (viewHeight.toFloat() - previewBoxSize) / 2.0f, (viewWidth.toFloat() - previewBoxSize) / 2.0f + previewBoxSize, (viewHeight.toFloat() - previewBoxSize) / 2.0f + previewBoxSize)
                canvas.drawRoundRect(previewBox, 5.0f * density, 5.0f * density, previewBoxPaint)
                canvas.drawText(
                    it[selectedSection],
                    previewBox.left + (previewBoxSize - previewTextWidth) / 2.0f - 1.0f,
                    previewBox.top + textPadding - previewTextPaint.ascent() + 1.0f,
                    previewTextPaint
                )
            }
            val labelPaint = Paint()
            labelPaint.color = Color.WHITE
            labelPaint.alpha = (255.0f * overlayAlpha).toInt()
            labelPaint.isAntiAlias = true
            labelPaint.textSize = 12.0f * scaledDensity
            // Each label gets an equal slot of the bar height minus padding, matching sectionAt so
            // drawing and touch line up. labelTop centres the text vertically in its slot.
            var slotHeight = (bounds!!.height() - 2.0f * padding) / it.size
            var labelTop = (slotHeight - (labelPaint.descent() - labelPaint.ascent())) / 2.0f
            for (i in it.indices) {
                var labelLeft = (overlayWidth - labelPaint.measureText(it[i])) / 2.0f
                canvas.drawText(it[i], bounds.left + labelLeft, bounds.top + padding + slotHeight * i + labelTop - labelPaint.ascent(), labelPaint)
            }
        }
    }

    fun hide() {
        if (state == STATE_DRAGGING) setState(STATE_FADE_OUT)
    }

    fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        viewWidth = w
        viewHeight = h
        // The bar is overlayWidth wide and sits flush right, inset by padding on its right, top
        // and bottom; at density 2 that is 60 px wide with a 20 px inset.
        indexBounds = RectF(w.toFloat() - padding - overlayWidth, padding, w.toFloat() - padding, h.toFloat() - padding)
    }

    fun setAdapter(adapter: Adapter) {
        // Adapters that do not implement SectionIndexer leave the previous indexer and labels
        // untouched.
        if (adapter is SectionIndexer) {
            sectionIndexer = adapter
            sectionLabels = adapter.sections as Array<String>
            return
        }
    }

    fun contains(x: Float, y: Float): Boolean {
        // Only the bar's left edge bounds x, so touches to its right, within the padding, still
        // count; y must lie between the bar's top and bottom.
        return x >= indexBounds!!.left && y >= indexBounds!!.top && y <= indexBounds!!.top + indexBounds!!.height()
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // A touch starts dragging only when the bar is in some visible state, and jumps the
            // list at once to the section under the finger.
            MotionEvent.ACTION_DOWN -> if (state != STATE_HIDDEN && contains(event.x, event.y)) {
                setState(STATE_DRAGGING)
                dragging = true
                selectedSection = sectionAt(event.y)
                listView.setSelection(sectionIndexer!!.getPositionForSection(selectedSection))
                return true
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                if (contains(event.x, event.y)) {
                    selectedSection = sectionAt(event.y)
                    listView.setSelection(sectionIndexer!!.getPositionForSection(selectedSection))
                }
                return true
            }
            // Release ends the drag and starts the 3-second wait before fading; false is returned
            // so the list also handles the up event.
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
     * Calling this while fading out re-enters that state, which restores full opacity and restarts
     * the 3-second wait; during fade-in or dragging nothing changes.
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
        this.listView = listView
        density = context.resources.displayMetrics.density
        scaledDensity = context.resources.displayMetrics.scaledDensity
        listView.adapter?.let { setAdapter(it) }

        overlayWidth = 30.0f * density
        padding = 10.0f * density
        textPadding = 5.0f * density

        // Steps the overlay alpha while fading in and out and advances the state
        fadeHandler = object : Handler() {
            // Fade-in moves alpha 20% of the remaining way to 1 every 10 ms (0.2, 0.36, 0.49, ...)
            // and passes 0.9 on the 11th step; dragging is then entered, and the step queued right
            // after arrives in that state and switches to fade-out. Fade-out multiplies alpha by
            // 0.8 each step until it drops below 0.1, also after 11 steps, then hides.
            override fun handleMessage(msg: Message) {
                when (state) {
                    FastScroller.STATE_FADE_IN -> {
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
                        super.handleMessage(msg)
                        setState(FastScroller.STATE_FADE_OUT)
                    }
                    FastScroller.STATE_FADE_OUT -> {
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
