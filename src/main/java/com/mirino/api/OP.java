/*
 * Fetches the backend's ads for a term, URL-encoded into the query, as a string map or null.
 */
package com.mirino.api;

import java.net.URLEncoder;
import java.util.Map;

public class OP {
	// the backend's ads for a term; info holds lines pkg;ver;durl;imgURL;name
	public static Map<String, String> getAds(String term) {
		return util.getMap(L.CC_BASE + "/ads?term=" + URLEncoder.encode(term));
	}
}
