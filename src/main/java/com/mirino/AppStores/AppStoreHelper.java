/*
 * Runs the stores that L enables. SearchPackage queries each store flagged in L.s_use for a
 * package and keeps the result lists of those that carry it. GetPkgInfo walks the stores flagged
 * in L.s_dd for the first entry that has a download URL. Index i ties CODES[i], store(i) and both
 * flag arrays together.
 */
package com.mirino.AppStores;

import com.mirino.db.AppInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppStoreHelper {
	static final String[] CODES = { "om", "gj", "az", "gm" };

	static AppStore store(int i) {
		switch (i) {
		case 0: return new OneMobile();
		case 1: return new GetJar();
		case 2: return new Amazon();
		// Every index past 2 gives GoogleMarket.
		default: return new GoogleMarket();
		}
	}

	// The lists of the searched stores that know ai.pkgName, by store code, or null when none does; fills ai.name
	public Map<String, List<AppInfo>> SearchPackage(AppInfo ai) {
		Map<String, List<AppInfo>> M = new HashMap<String, List<AppInfo>>();
		for (int i = 0; i < CODES.length; i++) {
			if (!L.s_use[i]) continue;
			List<AppInfo> ail = store(i).NS_Search(ai.pkgName, ai.pkgName);
			AppInfo found = AppStore.find(ail, ai.pkgName);
			if (found != null) {
				// The name comes from the first store, in CODES order, that finds the package; a
				// name already set is kept.
				if (ai.name == null) ai.name = found.name;
				M.put(CODES[i], ail);
			}
		}
		return M.isEmpty() ? null : M;
	}

	// The package with a download URL from a store that gives direct downloads, or null
	public AppInfo GetPkgInfo(String pkgName) {
		// Stores are tried in CODES order, so OneMobile wins over GetJar, Amazon and Google Play
		// when several qualify.
		for (int i = 0; i < CODES.length; i++) {
			if (!L.s_dd[i]) continue;
			AppInfo ai = store(i).NS_SearchPkgName(pkgName);
			if (ai != null && ai.durl != null) return ai;
		}
		return null;
	}
}
