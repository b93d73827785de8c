package de.meldalio.simpleactivation.sdk.ui

import android.os.Bundle

/**
 * A presenter with on-prefixed hooks. The Mvp bases call the [Presenter] hooks, which are handed on
 * here. onCreate is not tied to the screen's onCreate: it needs the view, so the screen calls it
 * right after attachView.
 */
interface BasePresenter<in V : MvpView> : Presenter<V> {

    fun onCreate() {

    }

    fun onRestoreState(state: Bundle?) {

    }

    fun onStart() {

    }

    fun onResume() {

    }

    fun onPause() {

    }

    fun onStop() {

    }

    fun onDestroy() {

    }

    fun onSaveState(out: Bundle) {

    }

    fun detachView() {

    }


    override fun create(state: Bundle?) {
        onRestoreState(state)
    }

    override fun start() {
        onStart()
    }

    override fun resume() {
        onResume()
    }

    override fun pause() {
        onPause()
    }

    override fun stop() {
        onStop()
    }

    override fun destroy() {
        onDestroy()
    }

    override fun saveState(out: Bundle) {
        onSaveState(out)
    }
}
