/*
 * An AppStore that scrapes the OneMobile search page for a term.
 */
package com.mirino.AppStores;

// durl: the APK
public class OneMobile extends AppStore {
	public OneMobile() {
		super("http://onemobile.example/search?q=");
	}
}
