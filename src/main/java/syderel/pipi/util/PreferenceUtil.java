/*
 * Reads and writes strings and booleans in the app's default SharedPreferences and logs each
 * write. The get and set methods handle a null context by logging it and returning the default: ""
 * for strings, and the given value or false for booleans. In that case they do not touch storage.
 * Writes use commit, so they finish before returning.
 */
package syderel.pipi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;

public class PreferenceUtil {
	/**
	 * Removes every key from the default preferences file synchronously.
	 */
	public static void clear(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefs.edit().clear().commit();
	}

	public static String getString(final Context context, final String key) {
		String tmpRet = "";
		if (context == null) {
			trace("App.context() null");
		} else {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			tmpRet = sharedPrefs.getString(key, "");
		}
		return tmpRet;
	}

	public static void setString(final Context context, final String key, final String value) {
		trace("setString", key, value);
		if (context == null) {
			trace("App.context() null");
		} else {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(key.toString(), value);
			editor.commit();
		}
	}

	public static boolean getBoolean(final Context context, final String key) {
		return getBoolean(context, key, false);
	}

	public static boolean getBoolean(final Context context, final String key, boolean $DefValue) {
		boolean tmpRet = $DefValue;
		if (context == null) {
			trace("App.context() null");
		} else {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			tmpRet = sharedPrefs.getBoolean(key, $DefValue);
		}
		return tmpRet;
	}

	/**
	 * Returns the stored value, and stores true when that value was false or absent. The first
	 * call for a key therefore returns false and every later call returns true, which makes it a
	 * run-once flag.
	 */
	public static boolean getBooleanIfFalseThanSetTrue(final Context context, final String key) {
		boolean tmpRet = false;
		if (context == null) {
			trace("App.context() null");
		} else {
			tmpRet = getBoolean(context, key, false);
			if (tmpRet == false) {
				setBoolean(context, key, true);
			}

		}
		return tmpRet;
	}

	public static void setBoolean(final Context context, final String key, final boolean value) {
		trace("setBoolean", key, value);
		if (context == null) {
			trace("App.context() null");
		} else {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean(key.toString(), value);
			editor.commit();
		}
	}

	protected static void trace(Object... objects) {
		Log.d("PreferenceUtil", Arrays.toString(objects));
	}
}
