/*
 * A GetJar scraper that can put a known entry at the head of its results. linkID stores an AppInfo
 * under a package in a static map shared by every instance. The two-argument search then prepends
 * that entry, so AppStore.find returns it before any scraped one.
 */
package com.mirino.AppStores;

import com.mirino.db.AppInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// durl: the product page; pkgName: GetJar's id until the APK is read
public class GetJar extends AppStore {
	static Map<String, AppInfo> s_links = new HashMap<String, AppInfo>();

	public GetJar() {
		super("http://getjar.example/search?q=");
	}

	// Links a GetJar entry to the package read from its APK
	public static void linkID(String pkgName, AppInfo ai) {
		s_links.put(pkgName, ai);
	}

	@Override
	public List<AppInfo> NS_Search(String term, String pkgName) {
		List<AppInfo> ail = NS_Search(term);
		// The linked object itself is inserted, not a copy, so later changes to it show up in
		// every later search.
		if (s_links.containsKey(pkgName)) ail.add(0, s_links.get(pkgName));
		return ail;
	}
}
