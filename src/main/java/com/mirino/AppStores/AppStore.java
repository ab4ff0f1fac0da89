/*
 * Base of the store scrapers. A search appends the URL-encoded term to the store's search URL,
 * fetches the page through util.getResponse, and turns each div.app element into an AppInfo.
 * NS_SearchPkgName narrows a search to the entry whose pkgName equals the term, using find.
 */
package com.mirino.AppStores;

import android.util.Log;

import com.mirino.api.util;
import com.mirino.db.AppInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public abstract class AppStore {
	String m_searchURL; // the term goes at its end

	public AppStore() {
	}

	AppStore(String searchURL) {
		m_searchURL = searchURL;
	}

	public List<AppInfo> NS_Search(String term) {
		// URLEncoder.encode(String) uses the platform's default charset and turns spaces into plus
		// signs, so "chess club" is sent as chess+club.
		return scrape(m_searchURL + URLEncoder.encode(term));
	}

	/**
	 * The package is ignored here; GetJar overrides this method to put its linked entry first.
	 */
	public List<AppInfo> NS_Search(String term, String pkgName) {
		return NS_Search(term);
	}

	// the store's entry for the package, or null
	public AppInfo NS_SearchPkgName(String term) {
		// The term is also the package, so only an entry whose pkgName equals it exactly is
		// returned.
		return find(NS_Search(term, term), term);
	}

	/**
	 * The first match in list order wins; a null pkgName argument throws NullPointerException.
	 */
	static AppInfo find(List<AppInfo> ail, String pkgName) {
		for (AppInfo ai : ail) {
			if (pkgName.equals(ai.pkgName)) return ai;
		}
		return null;
	}

	// A store's page lists its apps as div.app elements; empty when the page can't be had
	static List<AppInfo> scrape(String url) {
		List<AppInfo> ail = new ArrayList<AppInfo>();
		try {
			for (Element e : Jsoup.parse(util.getResponse(url)).select("div.app")) {
				AppInfo ai = new AppInfo();
				ai.pkgName = e.attr("data-pkg");
				// A missing or non-numeric data-ver throws here, and the catch below ends the
				// loop, so only the apps before it are returned.
				ai.ver = Integer.parseInt(e.attr("data-ver"));
				ai.name = e.text();
				ai.imgURL = e.select("img").attr("src");
				String durl = e.select("a").attr("href");
				// An empty or absent href becomes null, which AppStoreHelper.GetPkgInfo reads as
				// no download.
				ai.durl = durl.isEmpty() ? null : durl;
				ail.add(ai);
			}
		} catch (Exception e) {
			Log.d(L.TAG, "Scraping " + url + " failed: " + e);
		}
		return ail;
	}
}
