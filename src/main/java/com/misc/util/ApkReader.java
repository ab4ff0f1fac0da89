/*
 * Opens an APK with ApkFile, keeps the package name from its manifest, and closes the file in
 * every case. getPackage gives null until init has succeeded.
 */
package com.misc.util;

import net.dongliu.apk.parser.ApkFile;

import java.io.IOException;

// Reads the package that an APK's manifest names
public class ApkReader {
	String m_pkg;

	public void init(String path) throws IOException {
		ApkFile apk = new ApkFile(path);
		try {
			m_pkg = apk.getApkMeta().getPackageName();
		} finally {
			apk.close();
		}
	}

	public String getPackage() {
		return m_pkg;
	}
}
