/*
 * Lifecycle hooks a presenter may override, each a no-op by default; only attachView must be
 * implemented.
 */
package de.meldalio.simpleactivation.sdk.ui

import android.os.Bundle

interface Presenter<in T : MvpView> {

    fun create(state: Bundle?) {

    }

    fun start() {

    }

    fun resume() {

    }

    fun pause() {

    }

    fun stop() {

    }

    fun destroy() {

    }

    fun attachView(view: T)

    fun saveState(out: Bundle) {

    }

}
