/*
 * Provides Android UI helpers: intent filter setup, a Wi-Fi P2P action and device label, activity
 * restarts, toasts, view visibility and enabling, action bar and toolbar setup, and fragment
 * transactions on supportFragmentManager. Most calls act directly on their receiver and return
 * nothing, while addActions returns its filter for chaining. UiExtensions forwards three of them
 * for callers that do not use extension syntax.
 */
package de.meldalio.simpleactivation.sdk.core.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.ui.util.ThrottledClickListener.Companion.throttle

fun IntentFilter.addActions(vararg actions: String): IntentFilter {
    for (action in actions) {
        addAction(action)
    }
    return this
}

/**
 * Below API 16 the framework constant is unavailable, so the literal UNDEFINED is returned in its
 * place.
 */
fun getDiscoveryStateChangeAction(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION else "UNDEFINED"
}

fun WifiP2pDevice.describeDevice(): String {
    return "$deviceName [address:$deviceAddress type:$primaryDeviceType]"
}

/**
 * finishAffinity closes this activity and those below it in the task with the same affinity before
 * the implicit intent starts; if nothing handles the action, startActivity throws
 * ActivityNotFoundException.
 */
fun Activity.restartToHelpApp() {
    val restartIntent = Intent("de.meldalio.smartphonehilfe")
    finishAffinity()
    startActivity(restartIntent)
}

fun <T> Activity.startActivityOfClass(activityClass: Class<T>) {
    val applicationIntent = Intent(this, activityClass)
    startActivity(applicationIntent)
}

fun <T> Activity.restartActivityOfClass(activityClass: Class<T>) {
    val applicationIntent = Intent(this, activityClass)
    finishAffinity()
    startActivity(applicationIntent)
}

fun Context.showToastResource(resId: Int) {
    Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show()
}


fun Context.showToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

/**
 * A null token removes every pending callback and message posted to this handler.
 */
fun Handler.removeAllCallbacks() {
    removeCallbacksAndMessages(null)
}

fun View.enableView() {
    isEnabled = true
}

fun View.disableView() {
    isEnabled = false
}

fun View.setClickListenerSafe(listener: View.OnClickListener) {
    setOnClickListener(throttle(listener))
}

fun AppCompatActivity.showActionBar() {
    supportActionBar?.show()
}

fun AppCompatActivity.hideActionBar() {
    supportActionBar?.hide()
}

/**
 * The layout must contain R.id.toolbarTitle; otherwise findViewById returns null and setting the
 * text throws.
 */
fun AppCompatActivity.setToolbarTitle(titleResId: Int) {
    val header = findViewById<TextView>(R.id.toolbarTitle)
    header.text = getString(titleResId)
}

fun AppCompatActivity.addFragment(
        containerViewId: Int,
        fragment: Fragment,
        addToBackStack: Boolean = false,
        backStackTag: String? = null
)  {
    // backStackTag serves as both the fragment tag and the back stack name; commit runs
    // asynchronously and throws IllegalStateException once the activity state is saved.
    var transaction = supportFragmentManager
            .beginTransaction()
            .add(containerViewId, fragment, backStackTag)

    if (addToBackStack) {
        transaction = transaction.addToBackStack(backStackTag)
    }

    transaction.commit()
}
fun AppCompatActivity.replaceFragment(
        containerViewId: Int,
        fragment: Fragment,
        addToBackStack: Boolean = false,
        backStackTag: String? = null
)  {
    // Replace removes the fragments already in the container before adding this one; tagging and
    // commit behave as in addFragment.
    var transaction = supportFragmentManager
            .beginTransaction()
            .replace(containerViewId, fragment, backStackTag)

    if (addToBackStack) {
        transaction = transaction.addToBackStack(backStackTag)
    }

    transaction.commit()
}

fun AppCompatActivity.setupToolbar(toolbar: Toolbar) {
    setSupportActionBar(toolbar)
    // Hides the action bar's own title; setToolbarTitle writes the title into a separate view
    // instead.
    supportActionBar?.setDisplayShowTitleEnabled(false)
}

fun AppCompatActivity.showDialogFragment(dialogFragment: DialogFragment, tag: String) {
    dialogFragment.show(supportFragmentManager, tag)
}

fun AppCompatActivity.showHomeAsUp() {
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
}

fun AppCompatActivity.hideHomeAsUp() {
    supportActionBar?.setDisplayHomeAsUpEnabled(false)
}

fun View.showView() {
    visibility = View.VISIBLE
}

/**
 * GONE also frees the view's layout space, unlike INVISIBLE.
 */
fun View.hideView() {
    visibility = View.GONE
}

/**
 * The functions above for callers that name them through UiExtensions, with the receiver as the
 * first argument.
 */
object UiExtensions {
    fun addActions(filter: IntentFilter, vararg actions: String): IntentFilter = filter.addActions(*actions)

    /**
     * Fully qualified so the call reaches the top-level function instead of recursing into this
     * member.
     */
    fun getDiscoveryStateChangeAction(): String =
        de.meldalio.simpleactivation.sdk.core.navigation.getDiscoveryStateChangeAction()

    fun removeAllCallbacks(handler: Handler) = handler.removeAllCallbacks()
}
