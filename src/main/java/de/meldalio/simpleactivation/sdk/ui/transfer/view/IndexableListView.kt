package de.meldalio.simpleactivation.sdk.ui.transfer.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ListAdapter
import android.widget.ListView

/**
 * ListView that draws a FastScroller section index over its rows while fast scrolling is enabled
 * through setFastScrollEnabled.
 */
class IndexableListView : ListView {
    private var fastScroller: FastScroller? = null
    private var gestureDetector: GestureDetector? = null
    private var fastScrollEnabled = false

    constructor(paramContext: Context) : super(paramContext)

    constructor(paramContext: Context, paramAttributeSet: AttributeSet) : super(paramContext, paramAttributeSet)

    constructor(paramContext: Context, paramAttributeSet: AttributeSet, paramInt: Int) : super(paramContext, paramAttributeSet, paramInt)

    override fun draw(paramCanvas: Canvas) {
        // Drawn after the list so the index bar sits on top of the rows.
        super.draw(paramCanvas)
        if (fastScroller != null) fastScroller!!.draw(paramCanvas)
    }

    /**
     * Reports this view's own flag, not the platform's built-in fast scroll state.
     */
    override fun isFastScrollEnabled(): Boolean {
        return fastScrollEnabled
    }

    /**
     * Touches inside the index bar are claimed here so child rows never receive them.
     */
    override fun onInterceptTouchEvent(paramMotionEvent: MotionEvent): Boolean {
        return if (fastScroller != null && fastScroller!!.contains(paramMotionEvent.x, paramMotionEvent.y)) true else super.onInterceptTouchEvent(paramMotionEvent)
    }

    override fun onSizeChanged(paramInt1: Int, paramInt2: Int, paramInt3: Int, paramInt4: Int) {
        super.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4)
        if (fastScroller != null) fastScroller!!.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4)
    }

    override fun onTouchEvent(paramMotionEvent: MotionEvent): Boolean {
        // The scroller gets the first look, and a consumed event does not scroll the list.
        if (fastScroller != null && fastScroller!!.onTouchEvent(paramMotionEvent)) {
            return true
        }
        if (gestureDetector == null) {
            // Created once, on the first touch. A fling makes the index bar appear, and the event
            // still reaches the list for normal scrolling.
            gestureDetector = GestureDetector(getContext(), object : GestureDetector.SimpleOnGestureListener() {

                override fun onFling(paramAnonymousMotionEvent1: MotionEvent, paramAnonymousMotionEvent2: MotionEvent, paramAnonymousFloat1: Float, paramAnonymousFloat2: Float): Boolean {
                    if (fastScroller != null) {
                        var localFastScroller: FastScroller = fastScroller!!
                        localFastScroller.show()
                    }
                    return super.onFling(paramAnonymousMotionEvent1, paramAnonymousMotionEvent2, paramAnonymousFloat1, paramAnonymousFloat2)
                }
            })
        }
        gestureDetector!!.onTouchEvent(paramMotionEvent)
        return super.onTouchEvent(paramMotionEvent)
    }

    override fun setAdapter(paramListAdapter: ListAdapter) {
        super.setAdapter(paramListAdapter)
        // Labels come from the adapter's sections. A scroller created later reads the current
        // adapter itself.
        if (fastScroller != null) fastScroller!!.setAdapter(paramListAdapter)
    }

    /**
     * Enabling reuses an existing scroller. Disabling drops it, so nothing more is drawn or
     * intercepted.
     */
    override fun setFastScrollEnabled(paramBoolean: Boolean) {
        fastScrollEnabled = paramBoolean
        if (paramBoolean) {
            if (fastScroller == null)
                fastScroller = FastScroller(getContext(), this)
        } else if (fastScroller != null) {
            fastScroller!!.hide()
            fastScroller = null
        }
    }
}
