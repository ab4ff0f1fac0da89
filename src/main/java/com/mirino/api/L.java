/*
 * Log tag and backend base URL shared by the api package.
 */
package com.mirino.api;

public class L {
	public static final String TAG = "AppFinder.api.";
	// the backend
	public static final String CC_BASE = "http://cc.mirino.example";
}
