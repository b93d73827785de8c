/*
 * Runs an interactive display wipe test. runTest shows instructions, and Continue inflates a
 * custom layout with a WipeView and an animated hand hint. The WipeView reports back through
 * wipeListener. The first touch hides the hint. Completion shows an OK message and passes the test
 * two seconds later. A timeout fails the test, and a setup failure posts an error message.
 * onActivityResult handles results for REQUEST_CODE, and hasWipeCompleted is the state it shares
 * with the completion callback.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import de.meldalio.android.smartphonehilfe.R
import de.meldalio.android.smartphonehilfe.tests.views.WipeView
import de.melverel.diagnostics.engine.DiagMessageType
import de.melverel.diagnostics.engine.Diagnostics
import de.melverel.diagnostics.engine.HardwareTestProcedure

import org.xml.sax.Attributes

import timber.log.Timber

class WipeTestProcedureV2 : HardwareTestProcedure()
{
    /**
     * Only onWipeCompleted sets this. onActivityResult reads it to choose between passing the test
     * and asking the user.
     */
    private var hasWipeCompleted = false

    override fun runTest()
    {
        showInstructions(R.string.WIPE_DISPLAY_INSTRUCTIONS_MESSAGE, testImgIconId, R.string.CONTINUE, View.OnClickListener { startInteractiveTest() })
    }

    private fun startInteractiveTest() {
        val di = Diagnostics.get()
        // Sends a REQUESTFEATURE message with id 339 and empty texts to the current listener
        // before the custom layout goes up.
        di.currentListener.onMessageToListener(test,
                339L,
                DiagMessageType.REQUESTFEATURE, "", "", "", "", 0)
        val mInflater = LayoutInflater.from(gui)
        val wipeView = mInflater.inflate(R.layout.test_wipe_display, test.testContainer, false) as RelativeLayout
        setUpGUIForCustomLayout(wipeView)
        // The !! throws if the inflated layout has no wipe_view. setup hands over wipeListener,
        // and every wipe callback below depends on this call.
        gui.findViewById<WipeView>(R.id.wipe_view)!!.setup(wipeListener)
        // The hand moves from 0.29 to -0.1 of the parent's width and from 0.4 to 0.7 of its
        // height. On a 1000 px wide parent, x runs from 290 to -100.
        val animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT,
            0.29f,
            Animation.RELATIVE_TO_PARENT,
            -0.1f,
            Animation.RELATIVE_TO_PARENT,
            0.4f,
            Animation.RELATIVE_TO_PARENT,
            0.7f)
        animation.duration = ANIMATION_DURATION
        // A repeatCount of -1 repeats forever. With REVERSE, the hand swings back and forth, one
        // second per leg, until onWipeStarted clears the animation.
        animation.repeatCount = -1
        animation.repeatMode = Animation.REVERSE
        animation.interpolator = LinearInterpolator()
        val swipeHand = gui.findViewById<ImageView>(R.id.img_wipe_display_cover_hand)
        swipeHand.animation = animation
    }

    override fun onActivityResult(requestCode: Int, data: Intent)
    {
        // Results with any other request code are ignored.
        if (requestCode == REQUEST_CODE)
        {
            if (isResultImpossible)
            {
                this.onResultImpossible(sWhyImpossible)
                Timber.w(sWhyImpossible)
            }

            else
            {
                // If the user has not finished a wipe, asks whether to skip the test or mark it as
                // bad instead of deciding automatically.
                if (!hasWipeCompleted)
                {
                    askUserFeedbackSkipOrBad(R.string.WIPE_DISPLAY_TIMEOUT_Q, R.string.APPS_PERMISSIONS_READABLE_RESULT_N, R.string.YES)
                }

                else
                {
                    resetGUIAfterCustomLayout()
                    completeTest(true)
                }
            }
        }
    }

    override fun verify()
    {
    }

    private val wipeListener: WipeView.WipeListener = object : WipeView.WipeListener() {
        override fun onWipeStarted()
        {
            // On the first touch, stops and hides the hand, the cover and the instruction text so
            // the whole wipe area is free.
            gui.findViewById<ImageView>(R.id.img_wipe_display_cover_hand).clearAnimation()
            gui.findViewById<ImageView>(R.id.img_wipe_display_cover_hand).visibility = View.GONE
            gui.findViewById<ImageView>(R.id.img_wipe_display_cover).visibility = View.GONE
            gui.findViewById<TextView>(R.id.txt_hw_wipe_test).visibility = View.GONE
        }

        // Progress is only logged and does not affect the result.
        override fun onWipeProgress(xAxis: Int, width: Int, height: Int)
        {
            Timber.v("onWipeProgress($xAxis, $width, $height)")
        }

        // The coordinates are ignored, and completion goes through the outer onWipeCompleted.
        override fun onWipeCompleted(w: Int, width: Int, height: Int)
        {
            onWipeCompleted()
        }

        override fun onWipeTimeout(w: Int, width: Int, height: Int)
        {
            onTimeout()
        }

        override fun onSetupFailure(throwable: Throwable)
        {
            Timber.e(throwable, "Failed to set up wipe display test!")
            this@WipeTestProcedureV2.onSetupFailure(throwable)
        }
    }

    
    private fun onTimeout()
    {
        cleanUp()
        // When all diagnostics have finished, returns after cleanup without resetting the GUI or
        // completing this test.
        if (Diagnostics.get().allTestsFinished)
        {
            return
        }
        resetGUIAfterCustomLayout()
        completeTest(false)
    }

    
    private fun onWipeCompleted()
    {
        // The flag is set before the delay, so an activity result arriving within the two-second
        // window passes the test.
        hasWipeCompleted = true
        Diagnostics.get().currentListener
            .onMessageToListener(
                test,
                MSG_ID_WIPE_TEST_OK,
                DiagMessageType.INFOWITHTIMEOUT,
                "",
                Diagnostics.get().ctx.getString(R.string.WIPE_DISPLAY_OK_MESSAGE),
                Diagnostics.get().ctx.getString(R.string.OK),
                "",
                Diagnostics.img_status_ok
            )
        // The post runs on the WipeView's UI thread after DELAY_TEST_COMPLETE (2000 ms), which
        // leaves the OK message on screen before cleanup and completion.
        gui.findViewById<WipeView>(R.id.wipe_view).postDelayed({
            cleanUp()
            resetGUIAfterCustomLayout()
            completeTest(true)
        }, DELAY_TEST_COMPLETE)
    }

    
    private fun onSetupFailure(e: Throwable)
    {
        // Only reports the error to the listener; the GUI is not reset and the test is not
        // completed here.
        Diagnostics.get().currentListener
            .onMessageToListener(
                test,
                MSG_ID_WIPE_TEST_ERROR,
                DiagMessageType.ERROR,
                Diagnostics.get().ctx.getString(R.string.ERROR),
                "Error: ${e.message}",
                Diagnostics.get().ctx.getString(R.string.OK),
                "",
                0
            )
    }
    
    override fun onNestedXMLElementStarted(name: String?, attributes: Attributes?)
    {
    }

    override fun onNestedXMLElementEnded(name: String?)
    {
    }

    override fun getTestImgIconId(): Int
    {
        return R.drawable.hardware_tile_display
    }

    override fun initializeTransientFields()
    {
    }

    override fun isConfigurationObligatory(): Boolean
    {
        return false
    }

    companion object
    {
        // These ids tag the success and error messages sent to the diagnostics listener.
        private const val MSG_ID_WIPE_TEST_OK = 54645L
        private const val MSG_ID_WIPE_TEST_ERROR = 34534L
        private const val DELAY_TEST_COMPLETE = 2000L
        private const val ANIMATION_DURATION = 1000L
        private const val REQUEST_CODE = 4238
    }
}
