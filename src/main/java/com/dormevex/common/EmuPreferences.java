/*
 * Reads and writes typed settings in the app's default shared preferences. The getters look a key
 * up from a string resource and fall back to the caller's default on any failure. Each setDef
 * method writes only when the key is absent, so a value the user chose survives later calls.
 * Writes use commit, so they are stored before the method returns.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the default SharedPreferences, keyed by a string resource id. Numbers are
 * stored as strings, as the settings screen's list preferences hold them; a number stored as a
 * number is read too.
 */
public class EmuPreferences {

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, int keyId, boolean defValue) {
		return getPrefs(context).getBoolean(context.getString(keyId), defValue);
	}

	public static int getInt(Context context, int keyId, int defValue) {
		// A missing key gives null, and parseInt(null) throws, so it returns defValue. "12" gives
		// 12, a stored 2.7f truncates to 2, and a Boolean causes a caught ClassCastException.
		Object value = getPrefs(context).getAll().get(context.getString(keyId));
		try {
			return value instanceof Number ? ((Number) value).intValue()
					: Integer.parseInt((String) value);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static float getFloat(Context context, int keyId, float defValue) {
		Object value = getPrefs(context).getAll().get(context.getString(keyId));
		try {
			return value instanceof Number ? ((Number) value).floatValue()
					: Float.parseFloat((String) value);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static void setFloat(Context context, int keyId, float value) {
		// 1.5f is stored as "1.5", which getFloat parses back.
		getPrefs(context).edit().putString(context.getString(keyId), String.valueOf(value)).commit();
	}

	public static void setDefBoolean(Context context, int keyId, boolean value) {
		String key = context.getString(keyId);
		// Any existing value under the key is kept, even one of another type.
		if (!getPrefs(context).contains(key)) {
			getPrefs(context).edit().putBoolean(key, value).commit();
		}
	}

	public static void setDefInt(Context context, int keyId, int value) {
		setDefString(context, keyId, String.valueOf(value));
	}

	public static void setDefFloat(Context context, int keyId, float value) {
		setDefString(context, keyId, String.valueOf(value));
	}

	private static void setDefString(Context context, int keyId, String value) {
		String key = context.getString(keyId);
		if (!getPrefs(context).contains(key)) {
			getPrefs(context).edit().putString(key, value).commit();
		}
	}
}
