package com.mirino.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the SharedPreferences of the given name.
 */
public class Prefs {
	SharedPreferences m_prefs;

	public Prefs(Context c, String name) {
		// MODE_PRIVATE keeps the file to this app.
		m_prefs = c.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void add(String key, String value) {
		// commit writes synchronously and its result is dropped, so a failed write goes unnoticed.
		m_prefs.edit().putString(key, value).commit();
	}

	/**
	 * Returns null when the key is absent.
	 */
	public String get(String key) {
		return m_prefs.getString(key, null);
	}
}
