/*
 * Package helpers: installAPK hands an APK file to the system installer, and isPackageInstalled
 * asks PackageManager whether a package is present.
 */
package com.mirino.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

public class Misc {
	// Opens the package installer on the APK; a null path throws
	public static void installAPK(String path, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		activity.startActivity(intent);
	}

	public static boolean isPackageInstalled(Context context, String pkg) {
		try {
			// getPackageInfo throws NameNotFoundException for an absent package, which is the
			// not-installed answer.
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
