/*
 * Reads an Android system property, turning the empty string that SystemProperties.get gives for
 * an unset key into null.
 */
package com.mirino.api;

import android.content.Context;
import android.os.SystemProperties;

public class SystemPropertiesProxy {
	// the Android system property, null when it is unset
	public static String get(Context context, String key) {
		String value = SystemProperties.get(key);
		return value.isEmpty() ? null : value;
	}
}
