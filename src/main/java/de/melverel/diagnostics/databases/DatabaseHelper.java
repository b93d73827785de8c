/*
 * Stores rows in one SQLite table per helper instance, with database name, table name and column
 * list fixed by the constructor. generateTable turns the column list into a schema: the first
 * column becomes an autoincrement integer key and the rest are TEXT. insertData takes values for
 * every column except the key. The read methods return a raw cursor or one text block with one
 * "column: value" line per field.
 */
package de.melverel.diagnostics.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The table, database and column settings are held per instance, so each helper uses the values
 * it was constructed with.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private final String TAG = "Database Helper";
    /**
     * Schema values kept per instance, used to build every SQL string in this class.
     */
    private String DATABASE_NAME;
    private String TABLE_NAME;
    private String[] COLUMNS;
    private int COLUMNS_LENGTH;

    public DatabaseHelper(Context context, String database_name, String table_name, String[] columns) {
        // Database version is fixed at 1.
        super(context, database_name, null, 1);
        DATABASE_NAME = database_name;
        TABLE_NAME = table_name;
        COLUMNS = columns;
        COLUMNS_LENGTH = COLUMNS.length;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(generateTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        // An upgrade drops the table with all its rows and creates it empty from the current
        // column list.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public boolean insertData(String[] columns){
        SQLiteDatabase db = this.getWritableDatabase();
        // The key column is filled by SQLite, so with CLOCK_CYCLE_COLUMNS (3 names) exactly 2
        // values are accepted. The database is already opened before this check.
        if (columns.length != COLUMNS.length - 1) {
            Log.e(TAG, TABLE_NAME + " - Insertion Fail");
            return false;
        }

        ContentValues contentValues = new ContentValues();
        // Column i takes value i-1: values {"a","b"} go to STARTING_TIME and BATTERY_LEVEL.
        for (int i = 1; i < COLUMNS_LENGTH; i++) {
            contentValues.put(COLUMNS[i], columns[i-1]);
        }

        long result = db.insert(TABLE_NAME, null, contentValues);
        // SQLiteDatabase.insert returns -1 on failure, otherwise the new row id.
        return result != -1;
    }

    public Cursor getAllData() {
        SQLiteDatabase db = this.getReadableDatabase();
        // The caller owns the returned cursor and must close it.
        return db.rawQuery("select * from " + TABLE_NAME, null);
    }

    public String getAllDataAsString() {
        StringBuffer sb = new StringBuffer();
        Cursor res = getAllData();
        while (res.moveToNext()) {
            for(int i = 0; i < COLUMNS_LENGTH; i++){
                // Reads by index, which matches the declared column order because the table was
                // created from the same array.
                sb.append(COLUMNS[i] + ": " + res.getString(i) + "\n");
            }
            sb.append("\n");
        }
        res.close();
        return sb.toString();
    }

    public void wipeAllData() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes all rows but keeps the table and its schema.
        if (isTableExists(TABLE_NAME))
            db.execSQL("delete from " + TABLE_NAME);
    }

    @Override
    public void close() {
        SQLiteDatabase database = getReadableDatabase();
        database.close();
    }

    private String generateTable(){
        String query = "create table " + TABLE_NAME + " (";
        // With CLOCK_CYCLE_COLUMNS this yields "create table clock_cycle_table (ID INTEGER PRIMARY
        // KEY AUTOINCREMENT, STARTING_TIME TEXT, BATTERY_LEVEL TEXT)". The last column is written
        // separately to close the parenthesis without a trailing comma, so at least two columns
        // are needed.
        query += COLUMNS[0] + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        for(int i = 1; i < COLUMNS_LENGTH-1; i++){
            query += COLUMNS[i] + " TEXT, ";
        }
        query += COLUMNS[COLUMNS.length-1] + " TEXT)";
        return query;
    }

    public boolean isTableExists(String tableName) {
        SQLiteDatabase mDatabase = this.getReadableDatabase();
        // Passes the name as a bound argument and reports true when sqlite_master holds at least
        // one matching row.
        Cursor cursor = mDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
                new String[]{String.valueOf(tableName)});
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }
}
