package de.meldalio.simpleactivation.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.meldalio.simpleactivation.sdk.business.EmptyEvent;
import de.meldalio.simpleactivation.sdk.business.ErrorEvent;
import de.meldalio.simpleactivation.sdk.business.BusEvent;
import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.RxEventBus;
import de.meldalio.simpleactivation.sdk.repository.model.EventAppFinished;
import de.meldalio.simpleactivation.sdk.repository.model.EventDataCleared;
import de.meldalio.simpleactivation.sdk.repository.model.EventProtocolInitialized;
import de.meldalio.simpleactivation.sdk.repository.model.EventTransferProgress;
import de.meldalio.simpleactivation.sdk.repository.model.InfoData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rx.Subscription;

/**
 * The bus rules: protocol events are buffered in 400 ms windows keeping the last one, error events
 * are replayed to late subscribers, all others are published at once. The subjects are static and
 * the buffer runs on the computation scheduler the bus takes, so the windows run in real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RxEventBusTest {

    private final EventBus bus = new RxEventBus();
    private final BlockingQueue<BusEvent> seen = new LinkedBlockingQueue<>();
    private Subscription subscription;

    @After
    public void unsubscribe() {
        subscription.unsubscribe();
    }

    @Test
    public void protocolEventsKeepTheLastOfTheirWindow() throws Exception {
        subscription = bus.getEvents().filter(event -> !(event instanceof ErrorEvent)).subscribe(seen::add);
        EventTransferProgress first = new EventTransferProgress(new InfoData(Collections.emptyList()));
        EventTransferProgress last = new EventTransferProgress(new InfoData(Collections.emptyList()));

        // a window without protocol events emits an EmptyEvent; posting right after one puts both
        // events into the next window
        assertTrue(seen.poll(2, TimeUnit.SECONDS) instanceof EmptyEvent);
        bus.postEvent(first);
        bus.postEvent(last);

        assertSame(last, seen.poll(2, TimeUnit.SECONDS));
        assertTrue(seen.poll(2, TimeUnit.SECONDS) instanceof EmptyEvent);
    }

    @Test
    public void lateSubscriberGetsTheLastErrorEventOnlyAndLaterEventsAtOnce() {
        EventDataCleared lastError = new EventDataCleared();
        bus.postEvent(new EventAppFinished());
        bus.postEvent(lastError);
        bus.postEvent(new EventProtocolInitialized());

        subscription = bus.getEvents().filter(event -> !(event instanceof EmptyEvent)).subscribe(seen::add);
        EventProtocolInitialized later = new EventProtocolInitialized();
        bus.postEvent(later);

        assertEquals(Arrays.<BusEvent>asList(lastError, later), new ArrayList<>(seen));
    }
}
