/*
 * Tells whether the Play Store package, com.android.vending, is installed on the device.
 */
package com.mirino.utils;

import android.content.Context;

public class GoogleMarketHelper {
	Context m_context;

	public GoogleMarketHelper(Context context) {
		m_context = context;
	}

	public boolean isMarketInstalled() {
		return Misc.isPackageInstalled(m_context, "com.android.vending");
	}
}
