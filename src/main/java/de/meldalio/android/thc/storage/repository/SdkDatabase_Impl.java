/*
 * Concrete Room database for the measurement schema. createOpenHelper wires up a RoomOpenHelper
 * delegate that creates the tables and runs the registered callbacks. It also records the opened
 * database and checks, after a migration, that MeasurementEntry has the expected columns. The
 * identity hash given to RoomOpenHelper is also written into room_master_table, so that later
 * opens can compare the two. The DAO is created lazily, once per database object, using
 * double-checked locking on a volatile field.
 */
package de.meldalio.android.thc.storage.repository;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class SdkDatabase_Impl extends SdkDatabase {
    private volatile MeasurementDao _measurementDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `MeasurementEntry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This value must equal the hash passed to RoomOpenHelper below, because Room
                // compares them when the database opens and refuses a mismatch.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f31f4240415b52f10e729f4dcf7fb712\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `MeasurementEntry`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The opened database is stored before invalidation tracking starts and before the
                // callbacks run, since both work through it.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Expected shape: id is a non-null INTEGER at primary-key position 1, and data is
                // a nullable TEXT that is not part of the key; there are no foreign keys or
                // indices.
                final HashMap<String, TableInfo.Column> _columnsMeasurementEntry = new HashMap<String, TableInfo.Column>(2);
                _columnsMeasurementEntry.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsMeasurementEntry.put("data", new TableInfo.Column("data", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMeasurementEntry = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMeasurementEntry = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoMeasurementEntry = new TableInfo("MeasurementEntry", _columnsMeasurementEntry, _foreignKeysMeasurementEntry, _indicesMeasurementEntry);
                final TableInfo _existingMeasurementEntry = TableInfo.read(_db, "MeasurementEntry");
                // TableInfo.equals compares columns, foreign keys and indices with what SQLite
                // reports; any difference fails the open, and the message shows both descriptions.
                if (! _infoMeasurementEntry.equals(_existingMeasurementEntry)) {
                    throw new IllegalStateException("Migration didn't properly handle MeasurementEntry(de.meldalio.android.thc.storage.repository.MeasurementEntry).\n"
                            + " Expected:\n" + _infoMeasurementEntry + "\n"
                            + " Found:\n" + _existingMeasurementEntry);
                }
            }
        }, "f31f4240415b52f10e729f4dcf7fb712");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Registers MeasurementEntry as the only table whose changes the tracker watches.
        return new InvalidationTracker(this, "MeasurementEntry");
    }

    // A plain DELETE outside a transaction removes every row but keeps the table and its
    // AUTOINCREMENT counter, so new ids continue from the old highest value.
    @Override
    public void clearAllTables() {
        // Abstract in room-runtime 2.6.1, which is newer than the generator of this file.
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `MeasurementEntry`");
    }

    @Override
    public MeasurementDao getDao() {
        // After the first call this read is the only step; because the field is volatile, a DAO
        // created on another thread is seen fully built.
        if (_measurementDao != null) {
            return _measurementDao;
        } else {
            synchronized(this) {
                // Checking again under the lock makes sure two threads that both passed the first
                // check still create only one DAO.
                if(_measurementDao == null) {
                    _measurementDao = new MeasurementDao_Impl(this);
                }
                return _measurementDao;
            }
        }
    }
}
