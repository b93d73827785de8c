/*
 * Extends ListView with an optional FastScroller overlay that is created when fast scroll is
 * enabled and dropped when it is disabled. The list forwards drawing, size changes, adapter
 * changes and touches to the scroller, and draws it after its own content so the bar sits on top.
 * A fling on the list makes the scroller visible.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ListAdapter
import android.widget.ListView

class IndexableListView : ListView {
    private var fastScroller: FastScroller? = null
    private var gestureDetector: GestureDetector? = null
    private var fastScrollEnabled = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (fastScroller != null) fastScroller!!.draw(canvas)
    }

    override fun isFastScrollEnabled(): Boolean {
        return fastScrollEnabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Touches inside the bar are taken from child views so the scroller receives the whole
        // gesture.
        return if (fastScroller != null && fastScroller!!.contains(ev.x, ev.y)) true else super.onInterceptTouchEvent(ev)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (fastScroller != null) fastScroller!!.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The scroller sees each event first; if it declines, a gesture detector created on first
        // use watches for flings before normal list handling.
        if (fastScroller != null && fastScroller!!.onTouchEvent(ev)) {
            return true
        }
        if (gestureDetector == null) {
            gestureDetector = GestureDetector(getContext(), object : GestureDetector.SimpleOnGestureListener() {

                override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                    if (fastScroller != null) {
                        fastScroller!!.show()
                    }
                    return super.onFling(e1, e2, velocityX, velocityY)
                }
            })
        }
        gestureDetector!!.onTouchEvent(ev)
        return super.onTouchEvent(ev)
    }

    override fun setAdapter(adapter: ListAdapter) {
        super.setAdapter(adapter)
        if (fastScroller != null) fastScroller!!.setAdapter(adapter)
    }

    override fun setFastScrollEnabled(enabled: Boolean) {
        fastScrollEnabled = enabled
        if (enabled) {
            // A new scroller reads the list's current adapter itself, so enabling after setAdapter
            // still picks up the sections. Disabling hides it only if a drag is in progress, then
            // drops the reference so no further events reach it.
            if (fastScroller == null)
                fastScroller = FastScroller(getContext(), this)
        } else if (fastScroller != null) {
            fastScroller!!.hide()
            fastScroller = null
        }
    }
}
