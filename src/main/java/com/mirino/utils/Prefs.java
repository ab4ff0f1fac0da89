/*
 * Wraps one named, private SharedPreferences file. It stores string values by key, plus per-key
 * timestamps that tell whether a day has passed since the last update.
 */
package com.mirino.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
	/**
	 * 24 hours in milliseconds: 86,400,000.
	 */
	static final long UPDATE_INTERVAL = 24 * 60 * 60 * 1000L;
	SharedPreferences m_sp;

	public Prefs(Context context, String name) {
		m_sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String get(String key) {
		return m_sp.getString(key, null);
	}

	public void add(String key, String value) {
		// commit writes synchronously, so the value is stored by the time add returns.
		m_sp.edit().putString(key, value).commit();
	}

	public boolean isUpdateRequired(String key) {
		// A key never stamped reads 0, so it is due. A key stamped an hour ago has 3,600,000 ms
		// elapsed, which is below 86,400,000, so it is not due.
		return System.currentTimeMillis() - m_sp.getLong("lastUpdate." + key, 0) > UPDATE_INTERVAL;
	}

	public void setLastUpdate(String key) {
		m_sp.edit().putLong("lastUpdate." + key, System.currentTimeMillis()).commit();
	}
}
