package de.meldalio.simpleactivation.sdk.ui

import android.content.Context
import android.content.Intent
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.debug.base.DebugActivity
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * This class simply [wraps context][attachBaseContext] with the (custom font) calligraphy-wrapper
 * By extending your Activities with this class, you can use Fonts in all your fragment-layout.xml files.
 */
abstract class CoreActivity : DebugActivity() {

    /**
     * Wraps the given [context] with the calligraphy-wrapper before it is attached.
     *
     * @param context the android-context we have handed over
     */
    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context))
    }

    /**
     * Plays the fade transition used when an activity is started.
     */
    fun playStartTransition() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Plays the fade transition used when an activity is finished.
     */
    fun playFinishTransition() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * {@see #playFinishTransition}
     */
    override fun finish() {
        // The transition is set after finish() because overridePendingTransition only affects the
        // transition that finish() has just requested.
        super.finish()
        playFinishTransition()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * {@see #playStartTransition}
     */
    override fun startActivity(intent: Intent) {
        // As in finish(), the fade must follow the start call to apply to it.
        super.startActivity(intent)
        playStartTransition()
    }

}
