/*
 * Gives asynchronous access to stored measurements. Loads return a Maybe that runs on the IO
 * scheduler when subscribed, while inserts and deletes start right away on that scheduler and
 * discard both their results and their errors.
 */
package de.meldalio.android.thc.usecase;

import android.content.Context;

import com.google.gson.Gson;

import de.meldalio.android.thc.speedtest.model.backend.Measurement;
import de.meldalio.android.thc.storage.repository.MeasurementEntry;
import de.meldalio.android.thc.storage.repository.SdkDatabase;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class DatabaseController {

    private Gson gson;
    private SdkDatabase mSdkDatabase;

    public DatabaseController(Context context) {
        // Passing the application context means the shared database never holds a shorter-lived
        // context such as an Activity.
        mSdkDatabase = SdkDatabase.getInstance(context.getApplicationContext());
        gson = new Gson();
    }

    public Maybe<List<MeasurementEntry>> findMeasurements() {
        return mSdkDatabase.getDao().loadMeasurements().subscribeOn(Schedulers.io());
    }

    /**
     * The Measurement is stored as its Gson JSON text in the entry's data; the method returns
     * before the write happens, and a failed write is silently dropped.
     */
    public void insertMeasurement(Measurement result) {
        Observable.fromCallable(() -> {
            MeasurementEntry measurementEntry = new MeasurementEntry();
            measurementEntry.setResultData(gson.toJson(result));
            mSdkDatabase.getDao().insertMeasurement(measurementEntry);
            return measurementEntry;
        }).subscribeOn(Schedulers.io()).subscribe(entry -> { }, error -> { });
    }

    /**
     * The method returns at once; the rows are deleted later on an IO thread, and any error there
     * is ignored.
     */
    public void deleteMeasurementEntries(List<MeasurementEntry> measurementEntries) {
        Observable.fromCallable(() -> {
            mSdkDatabase.getDao().deleteMeasurement(measurementEntries);
            return measurementEntries;
        }).subscribeOn(Schedulers.io()).subscribe(entries -> { }, error -> { });
    }
}
