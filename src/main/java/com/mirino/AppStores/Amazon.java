/*
 * An AppStore that scrapes the Amazon search page for a term.
 */
package com.mirino.AppStores;

// durl: the app's search key in the Amazon Appstore
public class Amazon extends AppStore {
	public Amazon() {
		super("http://amazon.example/search?q=");
	}
}
