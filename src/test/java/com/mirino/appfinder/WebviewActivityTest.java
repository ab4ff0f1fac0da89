/*
 * Checks how WebviewActivity loads its page and handles links. It loads the bundled
 * download_kkami.html. A link its WebViewClient intercepts is downloaded and handed to the
 * installer, and a link whose download fails gives the failed-install toast.
 */
package com.mirino.appfinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.mirino.utils.Prefs;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WebviewActivityTest extends StandInTest {

	@Test
	public void offersThePlayStoreInstallerAndInstallsATappedAPK() throws Exception {
		WebviewActivity a = Robolectric.buildActivity(WebviewActivity.class).setup().get();
		WebView wv = a.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/download_kkami.html", shadowOf(wv).getLastLoadedUrl());

		// The first link is taken from the asset itself, so the test follows whatever that link
		// points to.
		String link = Jsoup.parse(a.getAssets().open("download_kkami.html"), "UTF-8", "").select("a").attr("href");
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link);
		runTasks();
		// Following the link also stores startMarket=true in the app's preferences.
		assertEquals("true", new Prefs(a, G.PREFS).get("startMarket"));
		assertEquals("com.android.vending", installed(shadowOf(a).getNextStartedActivity()));

		// An APK the server does not have makes the download fail: the test expects a toast and no
		// started activity.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://cc.mirino.example/missing.apk");
		runTasks();
		assertEquals(a.getText(R.string.failed_install), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
