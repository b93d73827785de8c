package de.meldalio.simpleactivation.sdk.network

/**
 * Opens the system apps that show received data. The overview screens call one member per
 * category: onStart images and videos, onStop music, onPause documents, onResume contacts,
 * onFinish calendar, onError call log, onSuccess messages, onReset settings. The *WithMessage
 * members act on one received item: onStartWithMessage plays a video, onStopWithMessage installs
 * an APK (both take a path relative to the storage root), onPauseWithMessage opens an installed
 * app by package name.
 */
interface StatusCallback {
    fun onStart()
    fun onStop()
    fun onPause()
    fun onResume()
    fun onFinish()
    fun onError()
    fun onSuccess()
    fun onReset()
    fun onStartWithMessage(message: String)
    fun onStopWithMessage(message: String)
    fun onPauseWithMessage(message: String)
}
