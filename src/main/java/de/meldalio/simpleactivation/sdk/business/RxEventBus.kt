package de.meldalio.simpleactivation.sdk.business

import java.util.concurrent.TimeUnit
import rx.Observable
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject

/**
 *
 * Reactive implementation of an EventBus that is backed by a combination of
 * BehaviorSubjects and PublishSubjects
 */
internal class RxEventBus : EventBus {

    /**
     * Held in the companion, so every RxEventBus instance shares the same subjects and the same
     * stream.
     */
    companion object {

        private val eventSubject: PublishSubject<BusEvent> = PublishSubject.create()
        private val stateSubject: BehaviorSubject<BusEvent> = BehaviorSubject.create()
        private val bufferedSubject: PublishSubject<BusEvent> = PublishSubject.create()

        /**
         * A late subscriber gets only the last error event. A window with no protocol events still
         * emits, as an EmptyEvent every 400 ms. Events that arrive while downstream lags are
         * dropped and logged.
         */
        private val events: Observable<BusEvent> = eventSubject
            .mergeWith(stateSubject)
            .mergeWith(
                bufferedSubject
                .buffer(400, TimeUnit.MILLISECONDS)
                .map(LastEventSelector.Companion.instance)
                .onBackpressureDrop(DropEventLogger.Companion.instance))
    }

    override val events: Observable<BusEvent>
        get() = Companion.events

    /**
     *
     * Posts an event to the [EventBus]. [ProtocolEvent]s are buffered and only the latest one of
     * each 400 ms window is emitted, [ErrorEvent]s are replayed to new subscribers and all other
     * events are published directly.
     */
    override fun postEvent(event: BusEvent) {

        when (event) {
            is ProtocolEvent -> bufferedSubject.onNext(event)
            is ErrorEvent -> stateSubject.onNext(event)
            else -> eventSubject.onNext(event)
        }
    }
}
