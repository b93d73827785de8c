package de.meldalio.simpleactivation.sdk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * One of the phone's content providers that Robolectric has none of (call log, SMS, calendar,
 * media, contacts): rows held in memory, one table per URI path (a last segment that is a number
 * selects that _id, a contact's lookup key is passed over); a query answers the rows of the table whose columns match every "column = ?",
 * "column = value", "column in (?, ...)", "column LIKE ?" or bracketed OR of these of the selection
 * joined by AND; an insert (also in a
 * batch) stores the values under the next _id.
 */
final class PhoneProvider extends ContentProvider {

    final List<ContentValues> rows = new ArrayList<>();
    private final List<String> tables = new ArrayList<>();
    private final String[] columns;

    private PhoneProvider(String[] columns) {
        this.columns = columns;
    }

    /**
     * Registers a provider for the authority whose rows have these columns (the first is _id); with
     * none, a query without projection answers the columns its rows hold.
     */
    static PhoneProvider register(String authority, String... columns) {
        PhoneProvider provider = new PhoneProvider(columns);
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
        return provider;
    }

    /** A row of these column and value pairs. */
    static ContentValues row(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.putObject((String) pairs[i], pairs[i + 1]);
        return values;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<ContentValues> found = rows(uri);
        if (selection != null) found.removeIf(row -> !matches(row, selection, args));
        String[] names = projection != null ? projection : columns.length > 0 ? columns
                : found.stream().flatMap(row -> row.keySet().stream()).distinct().toArray(String[]::new);
        // text read as a number is 0, as SQLite reads it
        MatrixCursor cursor = new MatrixCursor(names) {
            @Override
            public long getLong(int column) {
                try {
                    return super.getLong(column);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }

            @Override
            public int getInt(int column) {
                return (int) getLong(column);
            }
        };
        for (ContentValues row : found) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) values[i] = row.get(names[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /** The rows of the URI's table, or the one row of its _id. */
    synchronized List<ContentValues> rows(Uri uri) {
        String table = table(uri);
        String id = uri.getLastPathSegment();
        boolean one = id != null && id.matches("\\d+");
        List<ContentValues> found = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            ContentValues row = rows.get(i);
            if (tables.get(i).equals(table) && (!one || id.equals(row.getAsString(idColumn())))) found.add(row);
        }
        return found;
    }

    private static boolean matches(ContentValues row, String selection, String[] args) {
        int[] arg = {0};
        boolean all = true;
        for (String term : selection.split("(?i)\\s+AND\\s+")) {
            // a bracketed "a OR b ..." matches when any of its terms does
            String or = term.trim().startsWith("(") && term.trim().endsWith(")")
                    ? term.trim().substring(1, term.trim().length() - 1) : term;
            boolean any = false;
            for (String one : or.split("(?i)\\s+OR\\s+")) any |= matches(row, one, args, arg);
            all &= any;
        }
        return all;
    }

    private static boolean matches(ContentValues row, String term, String[] args, int[] arg) {
        String[] in = term.split("(?i)\\s+in\\s*\\(");
        String[] like = term.split("(?i)\\s+LIKE\\s+");
        String column = (in.length == 2 ? in[0] : like.length == 2 ? like[0] : term.substring(0, term.indexOf('='))).trim();
        String value = String.valueOf(row.get(column));
        if (in.length == 2) {
            List<String> any = new ArrayList<>();
            for (char c : in[1].toCharArray()) if (c == '?') any.add(args[arg[0]++]);
            return any.contains(value);
        }
        if (like.length == 2) {
            // % is any text, _ one character, letters in any case
            String pattern = like[1].trim().equals("?") ? args[arg[0]++] : like[1].trim().replace("'", "");
            StringBuilder regex = new StringBuilder("(?is)");
            for (char c : pattern.toCharArray()) {
                regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
            }
            return value.matches(regex.toString());
        }
        String wanted = term.substring(term.indexOf('=') + 1).trim();
        wanted = wanted.equals("?") ? String.valueOf(args[arg[0]++]) : wanted.replace("'", "");
        return value.equals(wanted);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = rows.size() + 1;
        row.put(idColumn(), id);
        rows.add(row);
        tables.add(table(uri));
        return ContentUris.withAppendedId(uri, id);
    }

    private String idColumn() {
        return columns.length > 0 ? columns[0] : "_id";
    }

    /** The URI's path without a trailing _id or slash, or a contact's lookup key. */
    private static String table(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        return path.replaceAll("/lookup/[^/]+", "").replaceAll("(/\\d+)?/?$", "");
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
