package de.meldalio.android.thc.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Installation id: a random UUID made on the first call and kept in private preferences, so it
 * stays the same until the app data is cleared.
 */
public class UUIDHandler {

    private static final String PREFS_NAME = "UUIDHandler";
    private static final String KEY_UUID = "uuid";

    public String getUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }
}
