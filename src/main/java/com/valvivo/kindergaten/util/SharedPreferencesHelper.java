/*
 * Reads and writes settings in the app's private "kindergaten" SharedPreferences file through one
 * shared helper. Each getter returns the given default when the key is missing, and each setter
 * writes one key with apply. Reading a key with a getter of a different type than it was stored
 * with throws ClassCastException.
 */
package com.valvivo.kindergaten.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置存储
 */
public class SharedPreferencesHelper {
	public static final String NAME = "kindergaten";
	private static SharedPreferencesHelper instance;
	/**
	 * The application context the helper was built from; getInstance compares against it to tell
	 * whether the cached helper belongs to the current application.
	 */
	private final Context owner;
	private final SharedPreferences sp;

	private SharedPreferencesHelper(Context context) {
		owner = context;
		sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SharedPreferencesHelper getInstance(Context context) {
		// A new helper is made on the first call, or when the caller's application context is a
		// different object, such as after a new Application has been created in the same process.
		// Because the method is synchronized, two threads cannot build two helpers at once.
		if (instance == null || context.getApplicationContext() != instance.owner) {
			// Only the application context is stored, so the helper does not hold on to an
			// activity passed in by a caller.
			instance = new SharedPreferencesHelper(context.getApplicationContext());
		}
		return instance;
	}

	public int getInt(String key, int def) {
		return sp.getInt(key, def);
	}

	public void setInt(String key, int value) {
		// apply updates the in-memory values at once, so a get right after sees the new value, and
		// then writes to disk in the background without reporting failure.
		sp.edit().putInt(key, value).apply();
	}

	public long getLong(String key, long def) {
		return sp.getLong(key, def);
	}

	public void setLong(String key, long value) {
		sp.edit().putLong(key, value).apply();
	}

	public float getFloat(String key, float def) {
		return sp.getFloat(key, def);
	}

	public void setFloat(String key, float value) {
		sp.edit().putFloat(key, value).apply();
	}

	public String getString(String key, String def) {
		return sp.getString(key, def);
	}

	public void setString(String key, String value) {
		sp.edit().putString(key, value).apply();
	}
}
