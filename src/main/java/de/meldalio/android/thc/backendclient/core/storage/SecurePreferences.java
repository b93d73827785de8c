/*
 * Stores string values in a private preferences file, with both the preference name and the value
 * AES-encrypted and then Base64-encoded. The constructor derives one AES key by hashing a built-in
 * password joined with the device's ANDROID_ID. It sets up three ciphers from that key: a CBC
 * writer and reader sharing an IV taken from the password, and an ECB cipher used only to turn key
 * names into preference names. Reads check an in-memory cache before decrypting from the file, and
 * put, removeValue and clear update both the cache and the file.
 */
package de.meldalio.android.thc.backendclient.core.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePreferences {

    private static final String PREFERENCES_NAME = "SecuredPrefs";
    private static final String CHARSET = "UTF-8";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String SECRET_KEY_HASH_TRANSFORMATION = "SHA-256";

    private static final char[] STORAGE_PASSWORD = "STORAGE_PASSWORD_PLACEHOLDER".toCharArray();

    private final SharedPreferences mPreferences;
    /**
     * Keyed by char[] with array identity equality, so a cached entry is found only when callers
     * pass the very same array instance; otherwise getString decrypts from the file again.
     */
    private final Map<char[], char[]> mCache = Maps.newHashMap();

    private final Cipher mWriter;
    private final Cipher mReader;
    private final Cipher mKeyWriter;


    public static class SecurePreferencesException extends RuntimeException {
        SecurePreferencesException(Throwable e) {
            super(e);
        }
    }

    public SecurePreferences(Context context) throws SecurePreferencesException {
        try {
            mWriter = Cipher.getInstance(TRANSFORMATION);
            mReader = Cipher.getInstance(TRANSFORMATION);
            mKeyWriter = Cipher.getInstance(KEY_TRANSFORMATION);
            // The ciphers are initialised before the preferences are opened; any setup failure is
            // rethrown wrapped in SecurePreferencesException.
            initCiphers(getDevicePassword(context));
            mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }
    }

    public void put(char[] key, char[] value) {
        String prefKey = toKey(new String(key));

        // A null value deletes the entry, the same as removeValue.
        if (value == null) {
            mCache.remove(key);
            mPreferences.edit().remove(prefKey).apply();
        } else {
            mCache.put(key, value);
            putValue(prefKey, new String(value));
        }
    }

    public void removeValue(char[] key) {
        mCache.remove(key);
        mPreferences.edit().remove(toKey(new String(key))).apply();
    }


    public String getString(char[] key, String defaultValueString) throws SecurePreferencesException {
        final char[] res = mCache.get(key);
        if (res != null) {
            return new String(res);
        }

        final String prefKey = toKey(new String(key));
        if (mPreferences.contains(prefKey)) {
            final String response = mPreferences.getString(prefKey, "");
            // If the stored text cannot be decrypted, for example because it was written under a
            // different derived key, convert throws SecurePreferencesException.
            final String value = decrypt(response);
            mCache.put(key, value.toCharArray());
            return value;
        }

        return defaultValueString;
    }

    public void clear() {
        mCache.clear();
        mPreferences.edit().clear().apply();
    }

    @SuppressLint("HardwareIds")
    private char[] getDevicePassword(final Context context) {
        // Combine STORAGE_PASSWORD with android_id to make this device's encryption unique
        return (new String(STORAGE_PASSWORD) + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID)).toCharArray();
    }

    private void initCiphers(char[] secretKey) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        // Writer and reader get the same key and IV, so every value round-trips. doFinal returns
        // each cipher to this initialised state, which lets one instance serve repeated calls.
        IvParameterSpec ivParameterSpec = getIv();
        SecretKeySpec secretKeySpec = getSecretKey(secretKey);

        mWriter.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        mReader.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        mKeyWriter.init(Cipher.ENCRYPT_MODE, secretKeySpec);
    }

    private IvParameterSpec getIv() {
        byte[] iv = new byte[mWriter.getBlockSize()];
        // Copies the first block-size bytes (16 for AES) of the password's default-charset bytes,
        // so the password must encode to at least that many bytes or arraycopy throws.
        System.arraycopy(new String(STORAGE_PASSWORD).getBytes(), 0, iv, 0, mWriter.getBlockSize());
        return new IvParameterSpec(iv);
    }

    private SecretKeySpec getSecretKey(char[] secretKey) throws
            UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] keyBytes = createKeyBytes(secretKey);
        return new SecretKeySpec(keyBytes, TRANSFORMATION);
    }

    private byte[] createKeyBytes(char[] secretKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(SECRET_KEY_HASH_TRANSFORMATION);
        md.reset();
        // SHA-256 yields 32 bytes, giving a 256-bit AES key.
        return md.digest(new String(secretKey).getBytes(CHARSET));
    }

    private String toKey(String key) {
        // ECB without an IV makes this mapping deterministic, so the same key name always becomes
        // the same preference name and lookups find it. For example, the 8-byte name jwtToken pads
        // to one 16-byte block, stored as 24 Base64 characters.
        return encrypt(key, mKeyWriter);
    }

    private void putValue(String key, String value) throws SecurePreferencesException {
        String secureValueEncoded = encrypt(value, mWriter);
        mPreferences.edit().putString(key, secureValueEncoded).apply();
    }

    private String encrypt(String value, Cipher writer) throws SecurePreferencesException {
        byte[] secureValue;
        try {
            secureValue = convert(writer, value.getBytes(CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }
        // NO_WRAP keeps the text on one line, and decrypt decodes with the same flag.
        return Base64.encodeToString(secureValue, Base64.NO_WRAP);
    }

    private String decrypt(String securedEncodedValue) {
        String result;
        try {
            byte[] securedValue = Base64.decode(securedEncodedValue, Base64.NO_WRAP);
            byte[] value = convert(mReader, securedValue);
            result = new String(value, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }

        return result;
    }

    /**
     * Every cipher failure, including bad padding on corrupt input, is rethrown unchecked as
     * SecurePreferencesException.
     */
    private static byte[] convert(Cipher cipher, byte[] bs) throws SecurePreferencesException {
        byte[] result;

        try {
            result = cipher.doFinal(bs);
        } catch (Exception e) {
            throw new SecurePreferencesException(e);
        }

        return result;
    }
}
