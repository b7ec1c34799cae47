/*
 * Settings backed by an Android SharedPreferences file. Each instance registers itself for
 * preference changes so every changed key reaches notifyListeners, and it unregisters in finalize.
 * When a value was stored under another type, the getters fall back to reading it as text or
 * parsing a stored string.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceSettings extends BaseSettings implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private final SharedPreferences preferences;

	public PreferenceSettings(Context context, String name) {
		this(context, name, context.getSharedPreferences(name, Context.MODE_PRIVATE));
	}

	public PreferenceSettings(Context context, String name,
			SharedPreferences preferences) {
		super(context, name);
		this.preferences = preferences;
		this.preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void finalize() throws Throwable {
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		super.finalize();
	}

	@Override
	public String getString(String key, String defValue) {
		// If the key holds another type, its stored value is turned into text instead, e.g. an int
		// 5 gives "5".
		try {
			return preferences.getString(key, defValue);
		}
		catch (ClassCastException e) {
			// Value was stored with another type.
			return String.valueOf(preferences.getAll().get(key));
		}
	}

	@Override
	public int getInt(String key, int defValue) {
		try {
			return preferences.getInt(key, defValue);
		}
		catch (ClassCastException e) {

			// Value may have been stored as a string.
			try {
				// A stored string such as "42" parses to 42. If parsing fails, or the value is
				// neither an int nor a string, the original ClassCastException is rethrown.
				return Integer.parseInt(preferences.getString(key, String.valueOf(defValue)));
			}
			catch (Exception ignore) {
				throw e;
			}
		}
	}

	public long getLong(String key, long defValue) {

		try {
			return preferences.getLong(key, defValue);
		} catch (ClassCastException e) {

			// Value may have been stored as a string.
			try {
				// Same fallback as getInt: a stored string is parsed as a long, otherwise the
				// first ClassCastException is rethrown.
				return Long.parseLong(preferences.getString(key, String.valueOf(defValue)));
			}
			catch (Exception ignore) {
				throw e;
			}
		}
	}

	public boolean getBoolean(String key, boolean defValue) {
		try {
			// A stored string goes through Boolean.parseBoolean, so only "true" in any letter case
			// gives true. A value of another non-string type makes the fallback getString throw
			// ClassCastException out of this method.
			return preferences.getBoolean(key, defValue);
		} catch (ClassCastException e) {

			// Value may have been stored as a string.
			return Boolean.parseBoolean(preferences.getString(key, String.valueOf(defValue)));
		}
	}

	@Override
	public boolean contains(String key) {
		return preferences.contains(key);
	}

	/**
	 * Each call wraps a fresh SharedPreferences editor. Puts stay pending until commit, which
	 * returns whether the write succeeded.
	 */
	public Editor edit() {
		return new PreferenceEditor(preferences.edit());
	}

	class PreferenceEditor implements Editor {

		private final android.content.SharedPreferences.Editor editor;

		public PreferenceEditor(android.content.SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		@Override
		public Editor putString(String key, String value) {
			editor.putString(key, value);
			return this;
		}

		@Override
		public Editor putInt(String key, int value) {
			editor.putInt(key, value);
			return this;
		}

		@Override
		public Editor putLong(String key, long value) {
			editor.putLong(key, value);
			return this;
		}

		@Override
		public Editor putBoolean(String key, boolean value) {
			editor.putBoolean(key, value);
			return this;
		}

		@Override
		public boolean commit() {
			return editor.commit();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		notifyListeners(key);
	}



}
