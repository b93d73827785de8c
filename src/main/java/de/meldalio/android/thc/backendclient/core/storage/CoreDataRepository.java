/*
 * Persists the backend client's core state. A JWT token is kept encrypted through
 * SecurePreferences. The registration type, a device record with its save time, and a speed test
 * configuration go into a plain private preferences file, with the two objects serialized as JSON
 * by Gson. Each store method writes asynchronously with apply, and each getter supplies a fallback
 * when its key is absent.
 */
package de.meldalio.android.thc.backendclient.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import de.meldalio.android.thc.backendclient.core.model.DeviceRecord;
import de.meldalio.android.thc.backendclient.core.model.SpeedTestConfiguration;

public class CoreDataRepository {

    /**
     * Specify the registration type
     */
    public static final int REGISTER_BY_CLIENT_DATA = 0;
    public static final int REGISTER_BY_HS_TOKEN = 1;

    
    private final SecurePreferences mSecurePrefs;
    private final SharedPreferences mPrefs;
    private Gson mGson;

    private static final String PREFS_NAME = "CoreInfo";
    /**
     * Passed to SecurePreferences as the same static array on every call, which matters because
     * its cache looks keys up by array identity.
     */
    private static final char[] KEY_JWT_TOKEN = "jwtToken".toCharArray();
    private static final String KEY_REGISTRATION_TYPE = "registrationType";
    private static final String KEY_DEVICE_INFO = "deviceInfo";
    private static final String KEY_DEVICE_INFO_TIME = "deviceInfoTime";
    private static final String KEY_SPEEDTEST_CONFIG = "speedTestConfig";

    public CoreDataRepository(Context context) {
        mSecurePrefs = new SecurePreferences(context);
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mGson = new Gson();
    }

    public void storeJwtToken(String jwtToken) {
        // Null is ignored rather than clearing the token; clearJwtToken does the removal.
        if (jwtToken != null) {
            mSecurePrefs.put(KEY_JWT_TOKEN, jwtToken.toCharArray());
        }
    }

    public String getJwtToken() {
        // Yields an empty string, not null, when no token has been stored.
        return mSecurePrefs.getString(KEY_JWT_TOKEN, "");
    }

    public void clearJwtToken() {
        mSecurePrefs.removeValue(KEY_JWT_TOKEN);
    }

    public void storeRegistrationType(int registrationType) {
        mPrefs.edit().putInt(KEY_REGISTRATION_TYPE, registrationType).apply();
    }

    public boolean isRegisteredByClientData() {
        // The default of -1 matches neither constant, so before any registration type is stored
        // both checks return false.
        int type = mPrefs.getInt(KEY_REGISTRATION_TYPE, -1);
        return type == REGISTER_BY_CLIENT_DATA;
    }


    public boolean isRegisteredByHsToken() {
        int type = mPrefs.getInt(KEY_REGISTRATION_TYPE, -1);
        return type == REGISTER_BY_HS_TOKEN;
    }

    public void storeDeviceInfo(DeviceRecord info) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // Record and save time go through one editor so they are committed together;
        // getDeviceInfoTimestamp returns 0 until this has run.
        editor.putString(KEY_DEVICE_INFO, mGson.toJson(info));
        editor.putLong(KEY_DEVICE_INFO_TIME, System.currentTimeMillis());
        editor.apply();
    }

    public void removeDeviceInfo() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(KEY_DEVICE_INFO);
        editor.remove(KEY_DEVICE_INFO_TIME);
        editor.apply();
    }

    public DeviceRecord getDeviceInfo() {
        String info = mPrefs.getString(KEY_DEVICE_INFO, null);
        return info != null ? mGson.fromJson(info, DeviceRecord.class) : null;
    }

    public long getDeviceInfoTimestamp() {
        return mPrefs.getLong(KEY_DEVICE_INFO_TIME, 0);
    }

    public void storeSpeedTestConfig(SpeedTestConfiguration config) {
        mPrefs.edit().putString(KEY_SPEEDTEST_CONFIG, mGson.toJson(config)).apply();
    }

    public String getSpeedTestConfig() {
        String config = mPrefs.getString(KEY_SPEEDTEST_CONFIG, null);
        // Returns JSON text rather than an object; when nothing is stored, the default
        // configuration is serialized again on each call.
        return config != null ? config : mGson.toJson(new SpeedTestConfiguration().getDefaultConfig());
    }

}
