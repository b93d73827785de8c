/*
 * DatabaseController whose find, insert and delete calls do nothing, although its constructor
 * still opens the shared database through the parent.
 */
package de.meldalio.android.thc.usecase;

import android.content.Context;

import de.meldalio.android.thc.speedtest.model.backend.Measurement;
import de.meldalio.android.thc.storage.repository.MeasurementEntry;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;

import java.util.List;

/**
 * Controller whose operations do nothing; findMeasurements never emits.
 */
public class DatabaseControllerStub extends DatabaseController {

    public DatabaseControllerStub(Context context) {
        super(context);
    }

    @Override
    public Maybe<List<MeasurementEntry>> findMeasurements(){
        // subscribeActual never touches the observer, not even onSubscribe, so anything waiting
        // for success or completion waits forever.
        return new Maybe<List<MeasurementEntry>>() {
            @Override
            protected void subscribeActual(MaybeObserver<? super List<MeasurementEntry>> observer) {

            }
        };
    }

    @Override
    public void deleteMeasurementEntries(List<MeasurementEntry> measurementEntries){}

    @Override
    public void insertMeasurement(Measurement result) {}

}
