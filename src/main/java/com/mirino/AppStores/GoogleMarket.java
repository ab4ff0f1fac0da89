/*
 * Scrapes Google Play. Searches go through its search page, and SearchPkgName reads the details
 * page of one package, taking its first div.app as the app.
 */
package com.mirino.AppStores;

import com.mirino.db.AppInfo;

import java.util.List;

// pkgName: what the market link opens
public class GoogleMarket extends AppStore {
	static final String HOST = "http://play.example";

	public GoogleMarket() {
		super(HOST + "/search?q=");
	}

	// The app of the package, or null when Google Play doesn't know it
	public static AppInfo SearchPkgName(String pkgName) {
		AppInfo ai = new AppInfo();
		ai.pkgName = pkgName;
		List<AppInfo> ail = scrapePkgInfo(ai);
		// This is null when scrape found nothing, which includes a failed fetch.
		return (ail == null) ? null : ail.get(0);
	}

	// The package's page: the app first, or null
	public static List<AppInfo> scrapePkgInfo(AppInfo ai) {
		// Only ai.pkgName is used, and it is not URL-encoded.
		List<AppInfo> ail = scrape(HOST + "/details?id=" + ai.pkgName);
		return ail.isEmpty() ? null : ail;
	}
}
