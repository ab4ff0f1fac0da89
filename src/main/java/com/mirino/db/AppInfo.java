/*
 * A mutable record of one app as a store lists it. AppStore.scrape fills pkgName, ver, name,
 * imgURL and durl; the other fields keep their defaults until a caller sets them.
 */
package com.mirino.db;

import android.graphics.Bitmap;

public class AppInfo {
	public String pkgName;
	public String name;
	public int ver;
	public String durl;
	public String imgURL;
	public Bitmap imageRaw;
	public String store;
	public Object tag;
}
