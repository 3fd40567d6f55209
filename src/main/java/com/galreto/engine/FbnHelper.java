package com.galreto.engine;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galreto.engine.google.FbnNativeActivity;

/**
 * Small helpers shared by the game activity's bridges: values kept in the game activity's default
 * shared preferences, a class lookup, and the native callback that hands native code the
 * advertising id.
 */
public class FbnHelper {

	private static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(FbnNativeActivity.getActivity());
	}

	/**
	 * Returns the stored string, or "" when nothing is stored under key.
	 */
	public static String getSharedPrefValue(String key) {
		return preferences().getString(key, "");
	}

	public static void setSharedPrefValue(String key, String value) {
		preferences().edit().putString(key, value).apply();
	}

	public static boolean checkClassExistence(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static native void reciveIDFAAsync(String idfa);
}
