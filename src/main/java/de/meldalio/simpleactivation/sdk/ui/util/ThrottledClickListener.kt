package de.meldalio.simpleactivation.sdk.ui.util

import android.os.SystemClock
import android.view.View

abstract class ThrottledClickListener : View.OnClickListener {

    companion object {
        /**
         * Minimum interval between two clicks in milliseconds
         */
        private var minIntervalMillis = 1_000L

        /**
         * Each call returns a new listener with its own last-click time, so throttling applies per
         * returned listener.
         */
        fun throttle(onClickListener: View.OnClickListener): View.OnClickListener {
            return object : ThrottledClickListener() {
                override fun onThrottledClick(v: View) {
                    onClickListener.onClick(v)
                }
            }
        }
    }

    private var lastClickTime = 0L

    override fun onClick(v: View) {
        val ms = SystemClock.uptimeMillis()
        // lastClickTime is updated even for suppressed clicks, so taps spaced closer than the
        // interval keep being dropped.
        val lastClick = ms - lastClickTime
        lastClickTime = ms
        if (lastClick <= minIntervalMillis) {
            return
        }

        onThrottledClick(v)
    }

    /**
     * Called for a click that comes more than the minimum interval after the previous one
     */
    abstract fun onThrottledClick(v: View)

}
