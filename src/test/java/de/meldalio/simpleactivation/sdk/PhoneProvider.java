package de.meldalio.simpleactivation.sdk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * One of the phone's content providers that Robolectric has none of (call log, SMS): rows held in
 * memory, a query answers all rows or those whose column equals the one selection argument
 * ("column = ?"), an insert stores the values under the next _id.
 */
final class PhoneProvider extends ContentProvider {

    final List<ContentValues> rows = new ArrayList<>();
    private final String[] columns;

    private PhoneProvider(String[] columns) {
        this.columns = columns;
    }

    /** Registers a provider for the authority whose rows have these columns (the first is _id). */
    static PhoneProvider register(String authority, String... columns) {
        PhoneProvider provider = new PhoneProvider(columns);
        ShadowContentResolver.registerProviderInternal(authority, provider);
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] names = projection == null ? columns : projection;
        MatrixCursor cursor = new MatrixCursor(names);
        for (ContentValues row : rows) {
            if (selection != null) {
                String column = selection.substring(0, selection.indexOf('=')).trim();
                if (!String.valueOf(row.get(column)).equals(args[0])) continue;
            }
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) values[i] = row.get(names[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = rows.size() + 1;
        row.put(columns[0], id);
        rows.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
