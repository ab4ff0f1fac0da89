/*
 * Shows a bundled HTML page in a WebView and downloads any APK the page links to. onCreate picks
 * the page by Android version. MyWebViewClient watches each navigation and, for an APK or
 * export-download link, starts a getAPK task into the cache directory. When that task finishes it
 * records a startMarket preference and hands the file to Misc.installAPK. onPause and onResume
 * pause and resume the WebView along with the activity.
 */
package com.mirino.appfinder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mirino.utils.DownloadURL;
import com.mirino.utils.Misc;
import com.mirino.utils.Prefs;

public class WebviewActivity extends Activity {

	String TAG = G.TAG + getClass().getSimpleName();
	
	WebView m_wv;
	Activity m_activity;
	long m_enqueue;
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Matches URLs ending in "apk" (no dot required) and export-download links on
			// docs.google.com. Returning false in every case lets the WebView load the URL itself
			// too, so starting a download does not stop navigation.
			if ((url.endsWith("apk")) ||
					(url.contains("docs.google.com") && url.endsWith("export=download")) ) {
				Toast.makeText(m_activity, m_activity.getResources().getText(R.string.start_download), Toast.LENGTH_SHORT).show();
				(new getAPK(G.CACHE_DIR)).execute(new String[]{url});
			}
			return false;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted:"+url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished"+url);
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web);
        // Kept so the inner classes can reach this Activity for toasts, resources and preferences.
        m_activity = this;

        m_wv = (WebView)findViewById(R.id.webView1);
        final WebSettings ws = m_wv.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setSupportMultipleWindows(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setLightTouchEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setLoadWithOverviewMode(true);
        
        m_wv.setWebViewClient(new MyWebViewClient());
        m_wv.getSettings().setJavaScriptEnabled(true);

        getIntent().getDataString();
        // Checks run from newest to oldest API level, so each device gets the page for the highest
        // level it meets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            m_wv.loadUrl("file:///android_asset/download_kkami.html");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            m_wv.loadUrl("file:///android_asset/download_jbami.html");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            m_wv.loadUrl("file:///android_asset/download_icsami.html");
        } else {
            m_wv.loadUrl("file:///android_asset/download_ami.html");
        }

		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// pauseTimers pauses timers for all WebViews in the process, which is why it is paired
		// with resumeTimers in onResume under the same version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        if (m_wv != null) {
	        	m_wv.onPause();
	        	m_wv.pauseTimers();
	        }
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        if (m_wv != null) {
	        	m_wv.onResume();
	        	m_wv.resumeTimers();
	        }
		} 
	}
	
	private class getAPK extends DownloadURL {
		public getAPK(String cacheDir) {
			super(cacheDir);
		}
		
		/**
		 * The startMarket flag is stored before installAPK runs, so it stays set even when the
		 * install then fails. Any exception here ends in a failure toast.
		 */
		protected void onPostExecute(String result) {
			try {
                Prefs p = new Prefs(WebviewActivity.this.m_activity, G.PREFS);
                p.add("startMarket", "true");
				Misc.installAPK(result, m_activity);
			} catch(Exception e) {
				Toast.makeText(m_activity, m_activity.getResources().getText(R.string.failed_install), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
