/*
 * Gathers app-wide constants and the backend config in one place. CACHE_DIR is computed once, when
 * G is first loaded, from the external storage folder. Config is a mutable static that stays null
 * until something assigns it.
 */
package com.mirino.appfinder;

import android.os.Environment;

import java.util.Map;

public class G {
	public static final String TAG = "AppFinder.";
	// downloaded APKs and icons
	public static final String CACHE_DIR = Environment.getExternalStorageDirectory() + "/appfinder";
	public static final String PREFS = "appfinder";
	/**
	 * A fixed Android 2.3.3 browser User-Agent, for requests that should look like they come from
	 * an Android browser.
	 */
	public static final String ANDROID_UA = "Mozilla/5.0 (Linux; U; Android 2.3.3; en-us) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	// the backend's config: ad, durl, stores
	public static Map<String, String> Config;
}
