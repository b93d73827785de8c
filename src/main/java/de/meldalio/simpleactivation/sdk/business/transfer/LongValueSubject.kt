/*
 * Holds the latest Long value for observers. It starts at -1, so a new subscriber gets -1 until
 * the first publish.
 */
package de.meldalio.simpleactivation.sdk.business.transfer

import javax.inject.Inject
import rx.Observable
import rx.subjects.BehaviorSubject

class LongValueSubject @Inject constructor() {

    private val subject: BehaviorSubject<Long> = BehaviorSubject.create(-1L)

    fun observe(): Observable<Long> {
        return subject
    }

    /**
     * Each published value replaces the stored one and is pushed to every current subscriber.
     */
    fun publish(value: Long) {
        subject.onNext(value)
    }

}
