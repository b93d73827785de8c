/*
 * Room access contract for MeasurementEntry rows: insert one entry, delete a list of entries, and
 * load every row whose data isn't the text 'null' as one Maybe.
 */
package de.meldalio.android.thc.storage.repository;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface MeasurementDao {
    @Insert
    void insertMeasurement(MeasurementEntry entryData);

    @Delete
    void deleteMeasurement(List<MeasurementEntry> entries);

    @Query("SELECT * from MeasurementEntry where data != \'null\'")
    Maybe<List<MeasurementEntry>>loadMeasurements();
}
