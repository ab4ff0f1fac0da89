/*
 * Holds the per-store switches. initStores and initDD each replace a flag array in om, gj, az, gm
 * order; until they are called every flag is false, so AppStoreHelper searches no store.
 */
package com.mirino.AppStores;

public class L {
	public static final String TAG = "AppFinder.AppStores.";
	// by store, in AppStoreHelper.CODES' order: searched, and giving direct downloads
	static boolean[] s_use = new boolean[4];
	static boolean[] s_dd = new boolean[4];

	public static void initStores(boolean om, boolean gj, boolean az, boolean gm) {
		s_use = new boolean[] { om, gj, az, gm };
	}

	public static void initDD(boolean om, boolean gj, boolean az, boolean gm) {
		s_dd = new boolean[] { om, gj, az, gm };
	}
}
