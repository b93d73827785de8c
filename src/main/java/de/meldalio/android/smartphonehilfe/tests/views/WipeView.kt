package de.meldalio.android.smartphonehilfe.tests.views

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import de.meldalio.android.smartphonehilfe.R
import timber.log.Timber

class WipeView : View {

    companion object {
        private const val THREAD_NAME_CALCULATION = "WipeView-Calculation-Thread"
        private const val WHAT_PIXEL_CALCULATION = 0
        private const val ARG_PIXEL_CALCULATION = 0
        private const val ARG_PIXEL_TIMEOUT = 1
        private const val RADIUS_CIRCLE = 100f
    }

    private val backgroundUseDrawable: Boolean by lazy {
        resources.getBoolean(R.bool.config_test_wipe_display_background_use_drawable)
    }
    private val backgroundColor : Int by lazy {
        ContextCompat.getColor(context, R.color.config_test_wipe_display_background_color)
    }
    private val backgroundBitmap: Bitmap? by lazy {
        val source = BitmapFactory.decodeResource(resources, R.drawable.config_test_wipe_display_background_drawable)
        val width = overlayBitmap?.width ?: 0
        val height= overlayBitmap?.height ?: 0
        if (width != 0 && height != 0) {
            // Scaled to the overlay width so the background lines up with the wipe overlay.
            Bitmap.createScaledBitmap(source, width, height, true)
        } else {
            source
        }
    }
    private val overlayColor : Int by lazy {
        ContextCompat.getColor(context, R.color.config_test_wipe_display_overlay_color)
    }
    private val delayCalculation : Long by lazy {
        resources.getInteger(R.integer.config_test_wipe_display_delay_calculation).toLong()
    }
    private val delayTimeout : Long by lazy {
        resources.getInteger(R.integer.config_test_wipe_display_delay_timeout).toLong()
    }
    private val thresholdSuccessPercentage : Int by lazy {
        resources.getInteger(R.integer.config_test_wipe_display_threshold_success_percentage)
    }

    private val overlayBitmap : Bitmap? by lazy {
        val config = Bitmap.Config.ARGB_8888
        var overlayBitmap: Bitmap? = null
        try {
            // This needs a laid-out view. createBitmap rejects a zero width or height, and that
            // failure is reported through onSetupFailure with a null result.
            overlayBitmap = Bitmap.createBitmap(width, height + getNavigationBarHeight(), config)
        } catch (error: OutOfMemoryError) {
            Timber.e(error, "OOM! Can not create bitmap of $width x $height with: $config")
            wipeListener?.onSetupFailure(error)
        } catch (exception: Exception) {
            Timber.e(exception, "Can not create bitmap of $width x $height with: $config")
            wipeListener?.onSetupFailure(exception)
        }
        overlayBitmap
    }
    private val overlayCanvas : Canvas by lazy {
        val overlayCanvas = Canvas(overlayBitmap)
        // The overlay is filled with the overlay colour once, at creation. Later draws only clear
        // parts of it.
        overlayCanvas.drawColor(overlayColor)
        overlayCanvas
    }
    private val overlayPaint: Paint by lazy {
        val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // SRC_OUT with a transparent source leaves every covered overlay pixel fully transparent.
        // That is what the calculation counts as wiped.
        overlayPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
        overlayPaint.maskFilter = BlurMaskFilter(5f, BlurMaskFilter.Blur.NORMAL)
        overlayPaint.color = Color.TRANSPARENT
        overlayPaint
    }

    private var hasWipeStarted: Boolean = false
    private var isTimeoutRunning: Boolean = false
    /**
     * MIN_VALUE marks "no touch yet", so onDraw stamps no circle before the first touch.
     */
    private var touchX: Int = Integer.MIN_VALUE
    private var touchY: Int = Integer.MIN_VALUE

    /**
     * [HandlerThread] whose looper backs the [calculationHandler].
     */
    private val handlerThread: HandlerThread by lazy {
        val handlerThread = HandlerThread(THREAD_NAME_CALCULATION)
        handlerThread.start()
        handlerThread
    }
    internal val calculationHandler: Handler = object : Handler(handlerThread.looper) {

        /**
         * Handles processing of [Message]'s.
         * It is responsible to calculate the percentage of wiped pixels and deliver it to the registered [wipeListener].
         * In case the percentage reaches the defined threshold [postOnWipeCompleted] is called.
         * If the [Message.arg1] is equal to [ARG_PIXEL_TIMEOUT] [postOnWipeTimeout] is called, otherwise [postOnWipeProgress] is called.
         * Nothing is done for any other situation.
         */
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (msg == null) {
                return
            }
            when (msg.what) {
                WHAT_PIXEL_CALCULATION -> {
                    var callCalculation = true
                    if (msg.obj != null && wipeListener != null) {
                        val pixels = msg.obj as IntArray
                        val pixelCount = pixels.size
                        var clearedCount = 0
                        for (color in pixels) {
                            // Only fully transparent pixels count, so the blurred, partly
                            // transparent rim of each wiped circle is not counted.
                            if (color == Color.TRANSPARENT) {
                                clearedCount += 1
                            }
                        }
                        // Integer division truncates, and pixelCount is never zero because
                        // getPixelsFromOverlay returns null for an empty overlay. For example,
                        // 1,079 of 2,000 transparent pixels gives 53.95, reported as 53.
                        val percentage = (100.0f * clearedCount / pixelCount).toInt()
                        // The threshold is checked before the timeout marker, so a timeout message
                        // whose overlay already meets the threshold reports completion instead of
                        // timeout.
                        if (percentage >= thresholdSuccessPercentage) {
                            postOnWipeCompleted(clearedCount, pixelCount, percentage)
                            callCalculation = false
                        } else if (msg.arg1 == ARG_PIXEL_TIMEOUT) /*TIMEOUT*/ {
                            postOnWipeTimeout(clearedCount, pixelCount, percentage)
                            callCalculation = false
                        } else /*PERCENTAGE*/ {
                            postOnWipeProgress(clearedCount, pixelCount, percentage)
                        }
                    } else {
                        if (msg.obj == null) {
                            Timber.e(RuntimeException("msg does not contain any valid data!"))
                        } else if (wipeListener == null) {
                            Timber.e(RuntimeException("No listener set up, calculation is useless!"))
                        }
                    }
                    // Rescheduling continues after progress and after missing data or listener. It
                    // stops only after completion or timeout.
                    if (callCalculation) {
                        this@WipeView.postDelayed(calculationStartRunnable, delayCalculation)
                    }
                }
            }
        }

        /**
         * Calls [WipeListener.onWipeCompleted] with the passed parameters on the main thread (UI).
         * Also removes all delayed [Runnable]'s.
         *
         * @param clearedPixels The number of cleared pixels (==bitmap.getColor == [Color.TRANSPARENT]).
         * @param totalPixels The number of total pixels of the bitmap.
         * @param percentageCleared The percentage of cleared pixels of the bitmap.
         */
        private fun postOnWipeCompleted(clearedPixels: Int, totalPixels: Int, percentageCleared: Int) {
            shouldNotDoAnything = true
            removeAllDelayedRunnables()
            this@WipeView.post {
                wipeListener?.onWipeCompleted(clearedPixels, totalPixels, percentageCleared)
            }
        }

        /**
         * Calls [WipeListener.onWipeTimeout] with the passed parameters on the main thread (UI).
         * Also removes all delayed [Runnable]'s.
         * Also sets the [shouldNotDoAnything] to true to block the process of unexpected [MotionEvent]'s after the timeout has been reached.
         *
         * @param clearedPixels The number of cleared pixels (==bitmap.getColor == [Color.TRANSPARENT]).
         * @param totalPixels The number of total pixels of the bitmap.
         * @param percentageCleared The percentage of cleared pixels of the bitmap.
         */
        private fun postOnWipeTimeout(clearedPixels: Int, totalPixels: Int, percentageCleared: Int) {
            // Set before posting, so touches arriving before the listener runs are already
            // ignored.
            shouldNotDoAnything = true
            removeAllDelayedRunnables()
            this@WipeView.post {
                wipeListener?.onWipeTimeout(clearedPixels, totalPixels, percentageCleared)
            }
        }

        /**
         * Calls [WipeListener.onWipeProgress] with the passed parameters on the main thread (UI).
         *
         * @param clearedPixels The number of cleared pixels (==bitmap.getColor == [Color.TRANSPARENT]).
         * @param totalPixels The number of total pixels of the bitmap.
         * @param percentageCleared The percentage of cleared pixels of the bitmap.
         */
        private fun postOnWipeProgress(clearedPixels: Int, totalPixels: Int, percentageCleared: Int) {
            this@WipeView.post {
                wipeListener?.onWipeProgress(clearedPixels, totalPixels, percentageCleared)
            }
        }
    }

    /**
     * [Runnable] which starts a pixel calculation.
     * Calls [getPixelsFromOverlay], where the bitmap information is collected and delivered to the [calculationHandler] if any is available.
     */
    internal val calculationStartRunnable = object: Runnable {
        override fun run() {
            getPixelsFromOverlay()?.let {
                val message = calculationHandler.obtainMessage(WHAT_PIXEL_CALCULATION, ARG_PIXEL_CALCULATION, 0, it)
                // dispatchMessage calls handleMessage directly on the thread running this
                // runnable, not through the handler's queue.
                calculationHandler.dispatchMessage(message)
            }
        }
    }
    /**
     * [Runnable] which is scheduled at the setup.
     * Calls [getPixelsFromOverlay], where the bitmap information is collected and delivered to the [calculationHandler] if any is available.
     * The [Message] is marked with [ARG_PIXEL_TIMEOUT], so the [calculationHandler] handles the result correctly (leads to [WipeListener.onWipeTimeout]).
     */
    private val timeoutRunnable = object: Runnable {
        override fun run() {
            getPixelsFromOverlay()?.let {
                // Both pending runnables are removed before the timeout result is handled, so no
                // progress calculation follows it.
                removeAllDelayedRunnables()
                val message = calculationHandler.obtainMessage(WHAT_PIXEL_CALCULATION, ARG_PIXEL_TIMEOUT, 0, it)
                calculationHandler.dispatchMessage(message)
            }

        }
    }
    /**
     * Registered [WipeListener] to get callbacks of processing states.
     */
    var wipeListener : WipeListener? = null
    /**
     * Internal flag, which prevents further processing in [onTouchEvent], since either [WipeListener.onWipeCompleted] or [WipeListener.onWipeTimeout] has been already called.
     */
    internal var shouldNotDoAnything: Boolean = false

    /**
     * Call this method to setup the [WipeView] for the next test process.
     * It also initializes the internal helper state.
     *
     * @param wipeListener optional [WipeListener] to listen to callbacks for progress and results.
     */
    fun setup(wipeListener: WipeListener? = null) {
        this.wipeListener = wipeListener
        post {
            // Creates the lazy overlay objects once the view has been laid out.
            Timber.d("Created overlayBitmap: $overlayBitmap")
            Timber.d("Created overlayCanvas: $overlayCanvas")
            Timber.d("Created overlayPaint: $overlayPaint")
            // process automatically in case of no interaction or not enough interaction from user
            postDelayed(calculationStartRunnable, delayCalculation * 2)
            postDelayed(timeoutRunnable, delayTimeout)
            // The timeout starts without any touch, so an idle user still gets onWipeTimeout.
            isTimeoutRunning = true
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Runnables are removed before the thread quits, so none fire against a stopped looper.
        removeAllDelayedRunnables()
        handlerThread.quit()
    }

    internal fun removeAllDelayedRunnables() {
        removeCallbacks(calculationStartRunnable)
        removeCallbacks(timeoutRunnable)
    }

    // region: device specific values for bitmap heights

    private fun hasNavBar(): Boolean {
        return try {
            val id = resources.getIdentifier("config_showNavigationBar", "bool", "android")
            id > 0 && resources.getBoolean(id)
        } catch (e: Exception) {
            // If the system flag cannot be read, a navigation bar is assumed.
            true
        }

    }

    internal fun getNavigationBarHeight(): Int {
        return try {
            val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            // The result is half the system navigation bar height, negative when the bar is shown
            // and positive when it is not. For example, a 48 px dimension gives -24 or +24, and 0
            // when the dimension is absent.
            if (id > 0) {
                if (hasNavBar()) {
                    -resources.getDimensionPixelSize(id) / 2
                } else {
                    resources.getDimensionPixelSize(id) / 2
                }
            } else {
                0
            }
        } catch (e: Exception) {
            0
        }

    }

    // endregion

    internal fun getPixelsFromOverlay(): IntArray? {
        val width = overlayBitmap?.width ?: 0
        val height = overlayBitmap?.height ?: 0
        val pixelsCount = width * height
        val pixels = if (pixelsCount != 0 && width != 0 && height != 0) {
            // The array holds one ARGB int per pixel. For example, 1080 x 2000 gives 2,160,000
            // ints, about 8.6 MB per calculation.
            IntArray(pixelsCount)
        } else {
            null
        }
        if (pixels != null) {
            overlayBitmap?.getPixels(pixels, 0, width, 0, 0, width, height)
        }
        return pixels
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            Timber.wtf("Event is null?!")
            return false
        }
        if (shouldNotDoAnything) {
            // Events are still consumed so nothing underneath reacts after the result.
            return true
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Cancelling only when the flag is set avoids repeated removeCallbacks on every
                // move event.
                if (isTimeoutRunning) {
                    removeCallbacks(timeoutRunnable)
                    isTimeoutRunning = false
                }
                // onWipeStarted is posted only once per view, on the first down or move.
                if (!hasWipeStarted) {
                    post {
                        wipeListener?.onWipeStarted()
                    }
                    hasWipeStarted = true
                }
                touchX = event.x.toInt()
                touchY = event.y.toInt()
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                // The timeout is restarted on every lift, so it counts from the user's last
                // interaction.
                postDelayed(timeoutRunnable, delayTimeout)
                isTimeoutRunning = true
            }
        }
        // Returning true for ACTION_DOWN is required to receive the following MOVE and UP events.
        return true
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (backgroundUseDrawable) {
            canvas?.drawBitmap(backgroundBitmap, 0f, 0f, null)
        } else {
            canvas?.drawColor(backgroundColor)
        }
        if (touchX != Integer.MIN_VALUE && touchY != Integer.MIN_VALUE) {
            // Circles are drawn into the persistent overlay bitmap, so wiped areas accumulate
            // across frames.
            overlayCanvas.drawCircle(touchX.toFloat(), touchY.toFloat(), RADIUS_CIRCLE, overlayPaint)
        }
        // The overlay is drawn over the background, and its transparent areas reveal the
        // background.
        canvas?.drawBitmap(overlayBitmap, 0f, 0f, null)
    }

    open class WipeListener {
        open fun onWipeStarted() { }
        open fun onWipeCompleted(clearedPixels: Int, totalPixels: Int, percentageCleared: Int) { }
        open fun onWipeTimeout(clearedPixels: Int, totalPixels: Int, percentageCleared: Int) { }
        open fun onWipeProgress(clearedPixels: Int, totalPixels: Int, percentageCleared: Int) { }
        open fun onSetupFailure(throwable: Throwable) { }
    }

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

}
