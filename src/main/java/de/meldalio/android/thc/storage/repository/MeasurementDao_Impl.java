/*
 * Implements the measurement DAO on a RoomDatabase, using two statement adapters built once in the
 * constructor, one to insert an entry and one to delete rows by id. Inserts and deletes run
 * synchronously inside a transaction that is kept only if the adapter call returns normally. The
 * load builds its query at once but runs it only when the returned Maybe is subscribed, turning
 * each cursor row into a new MeasurementEntry.
 */
package de.meldalio.android.thc.storage.repository;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public class MeasurementDao_Impl implements MeasurementDao {
    private final RoomDatabase db;

    private final EntityInsertionAdapter __insertionAdapterOfMeasurementEntry;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMeasurementEntry;

    public MeasurementDao_Impl(RoomDatabase db) {
        this.db = db;
        this.__insertionAdapterOfMeasurementEntry = new EntityInsertionAdapter<MeasurementEntry>(db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh AUTOINCREMENT
                // key; any other id is inserted as given, and a clash with an existing row aborts
                // the insert.
                return "INSERT OR ABORT INTO `MeasurementEntry`(`id`,`data`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MeasurementEntry value) {
                stmt.bindLong(1, value.getId());
                // Null result data is stored as SQL NULL; loadMeasurements never returns such
                // rows, because NULL != 'null' is not true in SQL.
                if (value.getResultData() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getResultData());
                }
            }
        };
        this.__deletionAdapterOfMeasurementEntry = new EntityDeletionOrUpdateAdapter<MeasurementEntry>(db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `MeasurementEntry` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MeasurementEntry value) {
                stmt.bindLong(1, value.getId());
            }
        };
    }

    @Override
    public void insertMeasurement(MeasurementEntry entryData) {
        db.beginTransaction();
        try {
            __insertionAdapterOfMeasurementEntry.insert(entryData);
            // Without this mark, endTransaction rolls the insert back; an exception from insert
            // skips this line, so nothing is kept.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteMeasurement(List<MeasurementEntry> entries) {
        db.beginTransaction();
        try {
            // handleMultiple binds the id and runs the DELETE once for each entry, and all of them
            // share this one transaction.
            __deletionAdapterOfMeasurementEntry.handleMultiple(entries);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Maybe<List<MeasurementEntry>> loadMeasurements() {
        final String _sql = "SELECT * from MeasurementEntry where data != \'null\'";
        // The statement has no bound arguments and goes back to Room's pool in the finally block
        // after the cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Maybe.fromCallable(new Callable<List<MeasurementEntry>>() {
            @Override
            public List<MeasurementEntry> call() throws Exception {
                final Cursor _cursor = db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfResultData = _cursor.getColumnIndexOrThrow("data");
                    // The cursor's row count sets the list's initial size; with no matching rows
                    // the list is empty but not null, so Maybe.fromCallable emits it as a success
                    // instead of completing empty.
                    final List<MeasurementEntry> _result = new ArrayList<MeasurementEntry>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final MeasurementEntry _item;
                        _item = new MeasurementEntry();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final String _tmpResultData;
                        _tmpResultData = _cursor.getString(_cursorIndexOfResultData);
                        _item.setResultData(_tmpResultData);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        });
    }
}
