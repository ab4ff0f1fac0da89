/*
 * Fetches the backend's config as a string map, or null on any failure.
 */
package com.mirino.api;

import java.util.Map;

public class AM {
	// the backend's config: ad, durl, stores
	public static Map<String, String> getConfig() {
		return util.getMap(L.CC_BASE + "/config");
	}
}
