/*
 * Room database with one table, MeasurementEntry, at schema version 1, kept in the file
 * sdk_data.db and shared as a single lazily built instance.
 */
package de.meldalio.android.thc.storage.repository;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {MeasurementEntry.class}, version = 1, exportSchema = false)
public abstract class SdkDatabase extends RoomDatabase {

    private static SdkDatabase INSTANCE;

    public abstract MeasurementDao getDao();

    // Synchronized so that concurrent first calls build only one database; later calls ignore
    // their context.
    public static synchronized SdkDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context, SdkDatabase.class, "sdk_data.db")
                    .build();
        }
        return INSTANCE;
    }
}
