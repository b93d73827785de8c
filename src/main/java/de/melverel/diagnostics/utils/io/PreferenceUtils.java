package de.melverel.diagnostics.utils.io;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

	/**
	 * Tells whether the user has seen the data privacy statement.
	 */
	public final static String DATA_PRIVACY_SEEN = "data_privacy_seen";
	public final static String PREFS = "PREFS";
	
	/***************************************************************************
	* Stores a key-value - pair permantly in the app's shared preferences.
	*/
	public static void writeToPrefs(Context ctx, String sKey, String sValue)
	{
			SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(sKey, sValue);
			editor.commit();
	}
	
	/***************************************************************************
	 * Stores a key-value - pair permantly in the app's shared preferences.
	 */
	public static void writeToPrefs(Context ctx, String sKey, boolean sValue)
	{
		SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(sKey, sValue);
		editor.commit();
	}
	
	/***************************************************************************
	 * Returns the content for a key from the app's shared preferences.
	 */
	public static String getPrefs(Context ctx, String sKey)
	{
		SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return settings.getString(sKey, "");
	}
	
	/***************************************************************************
	 * Returns the content for a key from the app's shared preferences.
	 */
	public static boolean getBooleanPrefs(Context ctx, String sKey)
	{
		SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return settings.getBoolean(sKey, false);
	}


}
