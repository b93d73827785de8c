package de.meldalio.simpleactivation.sdk.core.navigation

import rx.Observer

/**
 * Completion is ignored; subclasses still implement onNext and onError.
 */
abstract class EmptyObserver<T> : Observer<T> {
    override fun onCompleted() {
        // This is intentional to provide default implementation
    }
}
