package de.melverel.diagnostics.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <code>GmailAttachmentProvider</code> is a content provider
 * which makes files accessible via a <code>content://</code> scheme Uri.
 * Gmail (and some other mail clients) requires a <code>contact://</code>
 * or <code>file://</code> Uri.
 */
public class MailAttacher extends ContentProvider {

    /**
     * Each provider must have a unique authority name
     * (typically, the packages name + .provider).
     */
    public static final String AUTHORITY = ".gmailattach.provider";

    private UriMatcher uriMatcher;

    /**
     * Initialize local vars when the content provider is created.
     */
    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // The authority is the app's package name plus AUTHORITY, so it must match the authority
        // this provider is registered under.
        final String authority = getContext().getPackageName() + AUTHORITY;
        // "*" matches exactly one path segment, so Uris with nested paths get no match and
        // openFile rejects them.
        uriMatcher.addURI(authority, "*", 1);

        return true;
    }

    /**
     * Opens the file in the app's files directory named by the last path segment of the uri.
     *
     * @return a read-only file descriptor to the file in question
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    	
        // Only code 1 is registered; any other authority or path shape is refused.
        if (uriMatcher.match(uri) != 1) {
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }

        // try to extract a path from the uri

        final File filesDir = this.getContext().getFilesDir();
        // Only the last segment is used, appended to the app's private files directory.
        final String filePath = filesDir + File.separator + uri.getLastPathSegment();
        final File file = new File(filePath);

        // Comparing canonical paths keeps the opened file inside the files directory, so ".."
        // segments or symlinks that resolve elsewhere are refused.
        try {
            final String basePath = filesDir.getCanonicalPath();
            final String canonicalPath = file.getCanonicalPath();
            // The trailing separator stops a sibling directory that shares the prefix, such as
            // "files2", from passing, and it also refuses the directory itself.
            if (!canonicalPath.startsWith(basePath + File.separator)) {
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // pass it through unchanged.
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }

        // The requested mode is ignored, so callers always get a read-only descriptor.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * This method is here to fulfill the Content Provider API and will not be used here.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * This method is here to fulfill the Content Provider API and will not be used here.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * This method is here to fulfill the Content Provider API and will not be used here.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * This method is here to fulfill the Content Provider API and will not be used here.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * This method is here to fulfill the Content Provider API and will not be used here.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

}
