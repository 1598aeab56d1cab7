/*
 * Stores and reads typed values in the app's default shared preferences through one shared
 * instance. It picks the matching SharedPreferences put or get call from the runtime type of the
 * value or the default.
 */
package com.milevel.applibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * A helper class for shared preferences
 */

public class PreferenceHelper {

	private static Context ctx;
	private static PreferenceHelper ourInstance;

	private PreferenceHelper(Context context){
		ctx = context;
	}

	/**
	 * Only the first context is kept; each getSharedPreferences call goes through that context's
	 * application context.
	 */
	public static PreferenceHelper with(Context context){

		if (ourInstance == null){
			ourInstance = new PreferenceHelper(context);
		}

		return ourInstance;
	}

	public SharedPreferences getSharedPreferences(){
		return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
	}

	/**
	 * A null value matches no branch and throws IllegalArgumentException. A Set is cast unchecked,
	 * so its elements must be Strings. apply updates memory at once and writes to disk
	 * asynchronously.
	 */
	public void save(String key, Object value){

		final SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences().edit();
		if (value instanceof String){
			sharedPreferenceEditor.putString(key, (String)value);
		} else if (value instanceof Boolean){
			sharedPreferenceEditor.putBoolean(key, (Boolean)value);
		} else if (value instanceof Integer){
			sharedPreferenceEditor.putInt(key, (Integer)value);
		} else if (value instanceof Long){
			sharedPreferenceEditor.putLong(key, (Long)value);
		} else if (value instanceof Float){
			sharedPreferenceEditor.putFloat(key, (Float)value);
		} else if (value instanceof Set){
			sharedPreferenceEditor.putStringSet(key, (Set<String>)value);
		} else {
			throw new IllegalArgumentException("Must be one of String, Boolean, Integer, Long, Float or Set<String>");
		}
		sharedPreferenceEditor.apply();
	}

	/**
	 * The getter is chosen from defaultValue's type, so a null default throws, and the default
	 * must match the stored type. tClass must match as well: get(key, 5, Long.class) reads an
	 * Integer and then fails in cast with ClassCastException.
	 */
	public <T> T get(String key, Object defaultValue, Class<T> tClass){
		Object result;
		SharedPreferences sharedPreferenceEditor = getSharedPreferences();
		if (defaultValue instanceof String){
			result = sharedPreferenceEditor.getString(key, (String)defaultValue);
		} else if (defaultValue instanceof Boolean){
			result = sharedPreferenceEditor.getBoolean(key, (Boolean)defaultValue);
		} else if (defaultValue instanceof Integer){
			result = sharedPreferenceEditor.getInt(key, (Integer)defaultValue);
		} else if (defaultValue instanceof Long){
			result = sharedPreferenceEditor.getLong(key, (Long)defaultValue);
		} else if (defaultValue instanceof Float){
			result = sharedPreferenceEditor.getFloat(key, (Float)defaultValue);
		} else if (defaultValue instanceof Set){
			result = sharedPreferenceEditor.getStringSet(key, (Set<String> )defaultValue);
		} else {
			throw new IllegalArgumentException("Must be one of String, Boolean, Integer, Long, Float or Set<String>");
		}
		return tClass.cast(result);
	}
}
