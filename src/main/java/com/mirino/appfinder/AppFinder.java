/*
 * Presents an app-finder screen that looks up one package across several app stores, shows each
 * store's results in its own grid, and downloads or hands off the chosen app. onResume reads
 * configuration and hidden-package data, then either starts a direct download from intent extras
 * or launches initTask and initDownloadTask. initTask fills per-store AppStoreAdapters, which
 * search on their own when given no prefetched list. getAPK moves the screen into download mode
 * and raises m_ding; mDownloadComplete lowers it, and the activity finishes when it reaches zero.
 * A bound install service, reached through sendShowPackageMessage, is asked to show hidden
 * packages again before they are opened.
 */
package com.mirino.appfinder;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.mirino.AppStores.Amazon;
import com.mirino.AppStores.AppStore;
import com.mirino.AppStores.AppStoreHelper;
import com.mirino.AppStores.GetJar;
import com.mirino.AppStores.GoogleMarket;
import com.mirino.AppStores.OneMobile;
import com.mirino.api.AM;
import com.mirino.api.OP;
import com.mirino.api.util;
import com.mirino.db.AppInfo;
import com.mirino.utils.GoogleMarketHelper;
import com.mirino.utils.ImageManager;
import com.mirino.utils.L;
import com.mirino.utils.Misc;
import com.mirino.utils.Prefs;
import com.mirino.utils.S2PHelper;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;

public class AppFinder extends Activity {

	// App UI stuff
	Activity   m_activity;
	ViewSwitcher m_switcher;
	DownloadAdapter m_downloadAdapter;
	LinearLayout m_search;  // the search view
	/**
	 * Holds only the store icons that are enabled, packed from index 0, so the animation can cycle
	 * over the first m_numStores entries.
	 */
	ImageView[] m_storeImageViews;
	int m_numStores;
	ListView m_downloads;
	// TODO We need a custom gridview
	GridView om_gv;
	GridView gj_gv;
	GridView az_gv;
	GridView gm_gv;
	GridView ad_gv;
	/**
	 * Count of downloads still in progress; changed only through updateDing, which finishes the
	 * activity when the count drops to zero or below.
	 */
	int m_ding;
	

	// Utils
	ImageManager m_imgr;
	GoogleMarketHelper m_gmh;
	Prefs      m_prefs;
	AppStoreHelper  m_ash;
	/**
	 * Created in a field initializer while the activity is built on the main thread, so runnables
	 * posted here run on the UI thread and can touch views.
	 */
	private Handler m_handler = new Handler();
	String m_pkgName;
	String m_adPkg;
	Boolean m_offline;

	// Config
	Boolean m_useOM;
	Boolean m_useGJ;
	Boolean m_useAZ;
	Boolean m_useGM;
	Boolean m_ddOM;
	Boolean m_ddGM;
	Boolean m_showAD;
	Boolean m_showAnimation;
	/**
	 * Guards onResume so the searches and downloads start only on the first resume, not every time
	 * the screen returns.
	 */
	boolean m_started;

	/**
	 * Store that serves sponsored apps from a ;-separated text block cached in prefs; package-name
	 * lookup is not supported and returns null.
	 */
	public class SponsoredApps extends AppStore {

		@Override
		public AppInfo NS_SearchPkgName(String term) {
			return null;
		}
		
		@Override
		public List<AppInfo> NS_Search(String term, String pkgName) {
			return NS_Search(term);
		}

		@Override
		public List<AppInfo> NS_Search(final String term) {
			String info = m_prefs.get("adinfo");
			if( info == null ) {
				Map<String, String> am = OP.getAds(term);
				if(am!= null && am.get("info") != null) {
					m_prefs.add("adinfo", am.get("info"));
					info = am.get("info");
				}
			}else {
				new Thread( new Runnable() {
					public void run() {
						Map<String, String> am = OP.getAds(term);
						if(am!= null && am.get("info") != null) {
							m_prefs.add("adinfo", am.get("info"));
						}
					}
				}).start();
			}
			
			// Stays null when no ad text was cached or fetched, which leaves the calling adapter
			// with an empty grid.
			List<AppInfo> ail = null;
			if( info != null) {
				try {
					ail = new ArrayList<AppInfo>();
					// Each line is pkgName;ver;durl;imgURL;name, e.g. "a.b;3;u;i;Name" gives
					// pkgName a.b and version 3; lines with fewer than five fields are skipped,
					// and a non-numeric version ends parsing, keeping the entries added so far.
					String[] lines = info.split("\\n");
					for(String l : lines) {
						AppInfo ai = new AppInfo();
						String[] parts = l.split(";");
						if(parts.length >= 5) {
							ai.pkgName = parts[0];
							ai.ver = Integer.parseInt(parts[1]);
							ai.durl = parts[2];
							ai.imgURL = parts[3];
							ai.name = parts[4];
							ail.add(ai);
						}
					}
				}catch (Exception e) {
					Log.d(com.mirino.AppStores.L.TAG, "GetSimilar Failed: "+ e.toString());
				}
			}
			return ail;
		}
		
		
	}
	

	/**
	 * Grid adapter for one store's results; it can start with a prefetched list or fetch its own
	 * results when that list is null or empty.
	 */
	public class AppStoreAdapter extends BaseAdapter {
		List<AppInfo> m_ail;
		AppStore AS ;
		String searchTerm;
		String m_pkgName;

		AppStoreAdapter(String term, String pkgName, List<AppInfo> ail, AppStore as) {
			AS = as;
			searchTerm = term;
			m_pkgName = pkgName;
			m_ail = ail;

			// The nested initTask declared below is the one used here, not the activity-level
			// initTask, because the innermost class name wins.
			if(m_ail == null || m_ail.isEmpty()) {
				new initTask().execute("");
				// TODO Show progress bar here
			}
		}

		@Override
		public int getCount() {
			return m_ail == null ? 0 : m_ail.size();
		}

		@Override
		public Object getItem(int position) {
			return m_ail.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.imagelabel, null);
			}

			AppInfo ai = m_ail.get(position);

			final TextView tv = (TextView) v.findViewById(R.id.app_label);
			tv.setText(ai.name);
			final ImageView iv = (ImageView) v.findViewById(R.id.app_img);
			if(ai.imgURL == null) 
				iv.setImageBitmap(ai.imageRaw);
			else {
				// The view tag remembers which image URL a recycled view already shows, so
				// scrolling does not restart the image load for the same URL; a null imgURL means
				// the bitmap is already in imageRaw.
				String tag = (String) iv.getTag();
				if(tag == null || !tag.equals(ai.imgURL)) {
					iv.setTag(ai.imgURL);
					m_imgr.displayImage(ai.imgURL, m_activity, iv);
				}
			}	

			return v;
		}


		/**
		 * Runs the store search off the UI thread and swaps the result into the adapter; a null
		 * result makes getCount return 0.
		 */
		public class initTask extends AsyncTask<String, String, List<AppInfo>> {
			@Override
			protected List<AppInfo> doInBackground(String... urls) {
				// Lifts StrictMode restrictions for this worker thread so the store search may do
				// network and disk I/O without policy penalties.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				return AS.NS_Search(searchTerm, m_pkgName);
			}

			@Override
			protected void onPostExecute(List<AppInfo> result) {
				m_ail = result;
				notifyDataSetChanged();
				// Todo hide the progress bar here
			}
		}
	}


		/**
		 * Looks up download info for the requested package in the background and starts the
		 * download at once when a download URL comes back; it runs alongside initTask.
		 */
		public class initDownloadTask extends AsyncTask<String, AppInfo, AppInfo> {
			Map<String, List<AppInfo>> M;
			String m_pkgName;
			Boolean m_offline;
			
			initDownloadTask(String pkgName ) {
				m_pkgName = pkgName;
				m_offline = false;
				// Runs in the constructor, so the relaxed policy applies to the thread that
				// creates the task, which is the UI thread when called from onResume.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
	
			@Override
			protected AppInfo doInBackground(String... urls) {
				return m_ash.GetPkgInfo(m_pkgName);
			}
			
			@Override
			protected void onPostExecute(AppInfo ai) {
				if(ai != null && ai.durl != null) {
					getAPK(ai, true);
				}
			}

	}


	/**
	 * Resolves the package into an AppInfo and any prefetched per-store result lists, then builds
	 * the store grids on the UI thread.
	 */
	public class initTask extends AsyncTask<String, AppInfo, AppInfo> {
		Map<String, List<AppInfo>> M;
		String m_pkgName;
		Boolean m_offline;
		
		initTask(String pkgName ) {
			m_pkgName = pkgName;
			m_offline = false;
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		@Override
		protected AppInfo doInBackground(String... urls) {
			AppInfo ai = new AppInfo();
			ai.pkgName = m_pkgName;
			// M maps store codes ("om", "az", "gm", "gj") to result lists; onPostExecute reads it
			// to seed each adapter, and ai.name is checked after this call.
			M  = m_ash.SearchPackage(ai);
			
			// We try and use the m_pkg name to get an appInfo to search instead
			if(M == null && ai.name == null) {
				// Fallback when the helper found nothing: ask GoogleMarket directly by package
				// name; if that also gives no name the activity is finished and null suppresses
				// onPostExecute's work.
				ai   = GoogleMarket.SearchPkgName(m_pkgName);
				if ( ai!= null && ai.name != null) return ai;
				Log.d(TAG, "failed to find pkg:"+m_pkgName);
				finish();
				return null;
			}
			return ai;
		}

        @Override
        protected void onProgressUpdate(AppInfo... progress) {
        }

		@Override
		protected void onPostExecute(AppInfo ai) {
			if(ai != null) {
				// A name can still be missing when M was non-null, so the first scraped result
				// stands in, and the grids are not built if it also lacks a name.
				if(ai.name == null) {
					List<AppInfo> ail = GoogleMarket.scrapePkgInfo(ai); 
					if( ail == null) return;
					ai = ail.get(0);
					if(ai.name == null) return;
				}
				wireUpSearch();
				// Each enabled store gets an adapter seeded from M when available; a null list
				// makes that adapter run its own search, and disabled stores have their grid
				// hidden.
				if(m_useOM) om_gv.setAdapter(new AppStoreAdapter(ai.name, ai.pkgName, (M!=null) ? M.get("om") : null, new OneMobile()));
				else om_gv.setVisibility(View.GONE);
				if(m_useAZ) az_gv.setAdapter(new AppStoreAdapter(ai.name, ai.pkgName, (M!=null) ? M.get("az") : null, new Amazon()));
				else az_gv.setVisibility(View.GONE);
				if(m_useGM) gm_gv.setAdapter(new AppStoreAdapter(ai.name, ai.pkgName, (M!=null) ? M.get("gm") : null, new GoogleMarket()));
				else gm_gv.setVisibility(View.GONE);
				if(m_useGJ) gj_gv.setAdapter(new AppStoreAdapter(ai.name, ai.pkgName, (M!=null) ? M.get("gj") : null, new GetJar()));
				else gj_gv.setVisibility(View.GONE);
				// The sponsored adapter always gets null, so it always runs
				// SponsoredApps.NS_Search itself.
				if(m_showAD) ad_gv.setAdapter(new AppStoreAdapter(ai.name, ai.pkgName, null, new SponsoredApps()));
				else ad_gv.setVisibility(View.GONE);
				
				// Ends the store-icon animation; mUpdateTimeTask stops re-posting itself once it
				// sees this flag false.
				m_showAnimation = false;
				m_search.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appfinder);
		m_activity = this;
		m_ash = new AppStoreHelper();
		m_imgr = new ImageManager(m_activity, G.CACHE_DIR);
		m_gmh = new GoogleMarketHelper(m_activity);
		m_prefs    = new Prefs(this, G.PREFS);
		// mDownloadComplete is handed to the download adapter so each finished download can lower
		// m_ding through the handler.
		m_downloadAdapter = new DownloadAdapter(m_activity, m_handler, mDownloadComplete);
		m_ding = 0;
		L.marketPrompt = R.string.market_prompt;
		
		m_switcher = (ViewSwitcher) findViewById(R.id.VS1);
		m_search   = (LinearLayout) m_switcher.findViewById(R.id.search);
		ImageView close = (ImageView) findViewById(R.id.close1);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});


		m_offline = false;
		new NetworkStatus(this).execute();
		
		// Bind to silent install service
		Intent intent = new Intent(S2PHelper.START_SILENT_INSTALL_SERVICE).setPackage(S2PHelper.PACKAGE);
		// BIND_AUTO_CREATE starts the service if needed; mMessengerInstallService becomes usable
		// only after onServiceConnected fires, so earlier show requests are dropped.
		bindService(intent, mSilentInstallServiceConnection, BIND_AUTO_CREATE);	
		Log.d(TAG, "Binding with install service");

		// Get access to the Home App context
		String appName = S2PHelper.PACKAGE;
		try {
			// If the home app is not installed, mHomeContext stays null and onResume falls back to
			// an empty hidden-package list.
			mHomeContext = getApplicationContext().createPackageContext(appName, Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, appName + " app not found", e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Read the hidden packages from the Home App preferences
		if (mHomeContext != null) {
			// Hidden packages are stored as one ;-separated string, e.g. "a.b;c.d" becomes the
			// list [a.b, c.d]; a missing or empty value leaves the previous list in place.
			SharedPreferences aHiddenPkgPrefs = mHomeContext.getSharedPreferences("newhome", Context.MODE_WORLD_READABLE);
			String aHiddenPkgs = aHiddenPkgPrefs.getString("hidden_pkgs", null);
			if (!TextUtils.isEmpty(aHiddenPkgs)) {
				mHiddenPkgsArr = Lists.newLinkedList(Splitter.on(";").split(aHiddenPkgs));
			}
		}
		if (mHiddenPkgsArr == null) {
			mHiddenPkgsArr = Collections.emptyList();
		}
		
		// the searches and the download start once, not on every return to the screen
		if (m_started) return;
		m_started = true;
		// checkConfig always returns false, so m_offline ends false here; its real work is setting
		// the store flags that wireUpStoreAnimation reads next.
		m_offline = checkConfig();
		wireUpStoreAnimation();
		
		Intent intent = getIntent();
		m_pkgName = intent.getStringExtra("pkgName");
		// Without a pkgName extra a fixed default package is searched.
		if( m_pkgName == null) m_pkgName = "com.droidhen.game.cloudy";
		
		String appName = intent.getStringExtra("appName");
		String downloadUrl = intent.getStringExtra("url");
		Log.d(TAG, "url " + downloadUrl + " appname " + appName);
		// With both a name and a URL in the extras the search is skipped and the download starts
		// directly, without the slim search bar; the icon comes from iconUrl or else from the raw
		// byte extra.
		if ((appName != null) && (downloadUrl != null)) {
			String iconUrl = intent.getStringExtra("iconUrl");
			// A missing version extra leaves ver at -1.
			int ver = intent.getIntExtra("version", -1);
			AppInfo ai = new AppInfo();
			ai.pkgName = m_pkgName;
			ai.ver = ver;
			ai.durl = downloadUrl;
			if (iconUrl == null) {
				byte[] iconBitmapBytes = intent.getExtras().getByteArray("iconBitmapBytes");
				ai.imageRaw  = BitmapFactory.decodeByteArray(iconBitmapBytes, 0, iconBitmapBytes.length);
			} else {
				ai.imgURL = iconUrl; 
			}
			ai.name = appName;
			getAPK(ai, false);
		} else {
			new initTask(m_pkgName).execute((String[])null);
			new initDownloadTask(m_pkgName).execute((String[])null);	
		}

		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any pending animation frame so it cannot run after the views are gone, and
		// releases the service binding made in onCreate.
		m_handler.removeCallbacks(mUpdateTimeTask);
		unbindService(mSilentInstallServiceConnection);
		Log.d(TAG, "UnBinding from install service");
	}

	private void wireUpStoreAnimation() {
		// n counts enabled icons; e.g. with om, az and gm enabled, imageView1, imageView3 and
		// imageView4 fill slots 0 to 2 and m_numStores becomes 3.
		int n = 0;
		View top = m_switcher.findViewById(R.id.relativeLayout1);
		m_storeImageViews = new ImageView[4];
		View view = top.findViewById(R.id.imageView1);
		if(m_useOM) m_storeImageViews[n++] = (ImageView) view;
		else view.setVisibility(View.GONE);
		view =top.findViewById(R.id.imageView2);
		if(m_useGJ) m_storeImageViews[n++] = (ImageView) view;
		else view.setVisibility(View.GONE);
		view = top.findViewById(R.id.imageView3);
		if(m_useAZ) m_storeImageViews[n++] = (ImageView) view;
		else view.setVisibility(View.GONE);
		view = top.findViewById(R.id.imageView4);
		if(m_useGM) m_storeImageViews[n++] = (ImageView) view;
		else view.setVisibility(View.GONE);
		view = top.findViewById(R.id.imageView5);
		if(m_showAD) {
			m_storeImageViews[n++] = (ImageView)view;
			view.setVisibility(View.VISIBLE);
		}
		else view.setVisibility(View.GONE);
		m_numStores = n;
		m_downloads = (ListView) top.findViewById(R.id.listView1);
		m_downloads.setAdapter(m_downloadAdapter);
		m_downloads.setVisibility(View.GONE);
		
		m_showAnimation = true;
		// Removing before posting keeps a single animation loop running if this method is reached
		// again.
		m_handler.removeCallbacks(mUpdateTimeTask);
		m_handler.postDelayed(mUpdateTimeTask, 100); // TODO use exact count to determine when I should stop
	}

	// get phone website config
	public Boolean checkConfig() {
		// Each setting falls back to a default when missing; stores like "om;az;gm" are matched by
		// substring, so that value enables OM, AZ and GM and leaves GJ off.
		String adstr = m_prefs.get("ad");
		String stores = m_prefs.get("stores");
		String durl   = m_prefs.get("durl");
		
		if(adstr == null) adstr = "com.mirino.fonelinktest;;";
		if(durl == null) durl = "om";
		if(stores == null) stores = "om;az;gm";
	
		m_showAD = false;
		// Only the first ;-separated field of the ad string is kept as m_adPkg, and m_showAD stays
		// false on every path here.
		try { if(adstr == null) m_showAD = false; else m_adPkg = adstr.split(";")[0]; }
		catch(Exception e ) { Log.d(TAG, "Config.ad parsing failed. Bailing"); m_activity.finish();}

		try {
			m_useOM = stores.indexOf("om") >= 0;
			m_useGJ = stores.indexOf("gj") >= 0;
			m_useAZ = stores.indexOf("az") >= 0;
			m_useGM = stores.indexOf("gm") >= 0;
		}catch(Exception e ) { Log.d(TAG, "Config.Stores parsing failed. Bailing"); m_activity.finish();}
		com.mirino.AppStores.L.initStores(m_useOM, m_useGJ, m_useAZ, m_useGM);
		
		try {
			m_ddOM = durl.indexOf("om") >= 0;
			m_ddGM = durl.indexOf("gm") >= 0;
		}catch(Exception e ) { Log.d(TAG, "Config.durl parsing failed. Bailing"); m_activity.finish();}
		com.mirino.AppStores.L.initDD(m_ddOM, false, false, m_ddGM);
		

		// The refreshed config is written to prefs on a background thread and only affects later
		// calls to checkConfig; the update time is recorded only when all writes succeed, so a
		// failed refresh is retried next time.
		if(m_prefs.isUpdateRequired("config"))
			new Thread( new Runnable() {
				public void run() {
					G.Config = AM.getConfig();
					try{
						// "ad" is overwritten only when it is already set.
						if ( m_prefs.get("ad")     != null) m_prefs.add("ad", G.Config.get("ad"));
						m_prefs.add("durl", G.Config.get("durl"));
						m_prefs.add("stores", G.Config.get("stores"));
					}catch(Exception e ) { Log.d(TAG, "Config Refresh Failed:"+e.toString()); return;}
					m_prefs.setLastUpdate("config");
				}
			}).start();

		return false;
		
	}

	private void wireUpSearch() {
		
		View top = m_search;
		om_gv = (GridView)top.findViewById(R.id.gridView1);
		om_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				AppInfo ai = (AppInfo) parent.getAdapter().getItem(position);
				// Only direct .apk links can be downloaded from this grid; anything else shows a
				// not-available toast.
				if( ai.durl == null || ai.durl.endsWith("apk") == false) {
					Toast.makeText(m_activity, m_activity.getResources().getText(R.string.appnotavail), Toast.LENGTH_LONG).show();
					return;
				}
				ai.store = "om";

				// If the app is installed but hidden, ask the install service to show it again
				if (ai.pkgName != null && mHiddenPkgsArr.contains(ai.pkgName) && Misc.isPackageInstalled(m_activity, ai.pkgName)) {
					sendShowPackageMessage(ai.pkgName);
				}
					
				getAPK(ai, true);
			}
		});
		
		gj_gv = (GridView)top.findViewById(R.id.gridView2);
		gj_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				AppInfo ai = (AppInfo) parent.getAdapter().getItem(position);
				ai.store = "gj";
				// A direct .apk link downloads at once; any other link is a store page that
				// gjHelper must first resolve into the download URL.
				if (ai.durl.endsWith("apk") == true) {
					getAPK(ai, true);
				} else {
					// Resolve the real download URL from the GetJar page first
					Toast.makeText(m_activity, m_activity.getResources().getText(R.string.checkingwait), Toast.LENGTH_LONG).show();
					new gjHelper().execute(new AppInfo[] { ai });
				}
			}});

		az_gv = (GridView)top.findViewById(R.id.gridView3);
		az_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				Intent i;
				AppInfo ai = (AppInfo) parent.getAdapter().getItem(position);
				i = new Intent();
				try {
					if (ai.pkgName != null && mHiddenPkgsArr.contains(ai.pkgName) && Misc.isPackageInstalled(m_activity, ai.pkgName)) {
						sendShowPackageMessage(ai.pkgName);
					}
					// Opens the Amazon store app on the item's page and finishes this screen; if
					// this activity class cannot be started, the exception falls through to a
					// second try with the other class name below.
					i.setClassName("com.amazon.venezia", "com.amazon.venezia.UriMatchActivity");
					i.setAction(Intent.ACTION_VIEW);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?s="+ai.durl));
					Log.d(TAG, "Amazon URL:http://www.amazon.com/gp/mas/dl/android?s="+ai.durl);
					startActivity(i);
					finish();
					return;
				} catch (Exception e) {
					Log.d(TAG, "Amazon URL Failed e="+e.toString());
				}
				try {
					Intent i1 = new Intent();
					i1.setClassName("com.amazon.venezia", "com.amazon.mas.client.UriMatchActivity");
					i1.setAction(Intent.ACTION_VIEW);
					i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					i1.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?s="+ai.durl));
					Log.d(TAG, "Amazon URL:http://www.amazon.com/gp/mas/dl/android?s="+ai.durl);
					startActivity(i1);
					finish();
				} catch (Exception e) {
					Log.d(TAG, "Amazon URL Failed e="+e.toString());
				}
			}});
		
		gm_gv = (GridView)top.findViewById(R.id.gridView4);
		gm_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Remembered per listener, so once the market app is found it is not checked again on
			// later clicks.
			boolean isMarketInstalled = false;

			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				final AppInfo ai = (AppInfo) parent.getAdapter().getItem(position);
				try {
					// Without the market app a dialog offers to open WebviewActivity instead, and
					// the click goes no further.
					if(isMarketInstalled == false) {
						isMarketInstalled = m_gmh.isMarketInstalled();
						if( isMarketInstalled == false) {
							new AlertDialog.Builder(m_activity)
							.setTitle( "Market Finder")
							.setMessage(m_activity.getResources().getString(R.string.market_prompt))
							.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(com.mirino.api.L.CC_BASE+"/amiurl-2"));
									intent.setClass(m_activity, WebviewActivity.class);
									m_activity.startActivity(intent);
								} })
								.setNegativeButton("Cancel", null)
								.show();
							return;
						}
					}
					
					AccountManager.get(m_activity).getAccountsByType("com.google");
					
					// If the app is installed but hidden, ask the install service to show it again
					if (mHiddenPkgsArr.contains(ai.pkgName) && Misc.isPackageInstalled(m_activity, ai.pkgName)) {
						sendShowPackageMessage(ai.pkgName);
					}

					// Hands the package to the market app's details page in a new task; this
					// activity stays open.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setPackage("com.android.vending");
					intent.setData(Uri.parse("market://details?id=" + ai.pkgName));
					intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					m_activity.startActivity(intent);
				} catch (Exception e) {
					Log.d(TAG, "GM URL Failed e="+e.toString());
				}
			}});
		
		ad_gv = (GridView)top.findViewById(R.id.gridView5);
		ad_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				final AppInfo ai = (AppInfo) parent.getAdapter().getItem(position);
				// Picking a sponsored app restarts the whole lookup for that package, rebuilding
				// every store grid.
				new initTask(ai.pkgName).execute((String[])null);
			}});
	}

	// get the app
	private void getAPK(AppInfo ai, boolean showVSM) {
		// Transition to download mode
		m_downloads.setVisibility(View.VISIBLE);
		RelativeLayout rl = (RelativeLayout) m_switcher.findViewById(R.id.relativeLayout1);

		// Stop the store animation
		m_showAnimation = false;
		for(ImageView iv : m_storeImageViews) {
			if(iv != null) iv.setVisibility(View.GONE);
		}

		// Hide the search view
		m_search.setVisibility(View.GONE);

		// The slim search bar lets the user toggle the full search view back during a download.
		if(showVSM) {
			// Show the slim search menu
			View vsm = m_switcher.findViewById(R.id.searchMin);
			vsm.setVisibility(View.VISIBLE);

			vsm.findViewById(R.id.expand).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (m_search.getVisibility() == View.GONE)
						m_search.setVisibility(View.VISIBLE);
					else
						m_search.setVisibility(View.GONE);
				}
			});
		}
		// switch the header tag
		((TextView) rl.findViewById(R.id.topLabel)).setText(m_activity.getResources().getText(R.string.downloading));
		updateDing(true);

		// GetJar downloads are passed G.ANDROID_UA as an extra argument; every other store uses
		// the plain call.
		if (ai.store !=null && ai.store.matches("gj")) {
			m_downloadAdapter.get(ai, G.ANDROID_UA);
		} else {
			m_downloadAdapter.get(ai);
		}
	}

	
	// Common slash animation
	private Runnable mUpdateTimeTask = new Runnable() {
		// Index of the icon currently highlighted, kept across runs of this runnable.
		int current = 0;

		public void run() {
			// With no enabled stores there is nothing to animate and the runnable does not re-post
			// itself.
			if (m_numStores == 0) return;
			m_storeImageViews[current].setBackgroundColor(Color.TRANSPARENT);
			// Clears the current icon, then steps cyclically; with 3 stores the index goes
			// 0,1,2,0, moving once per second. When m_showAnimation is false the last icon is
			// cleared and the loop ends.
			current = (current + 1) % m_numStores;
			if (m_showAnimation) {
				m_storeImageViews[current].setBackgroundColor(Color.LTGRAY);
				m_handler.postDelayed(mUpdateTimeTask, 1000);
			}
		}
	};

	// Download complete and ready to install
	private Runnable mDownloadComplete= new Runnable() {
		public void run() {
			// Blinks the header for about 2 s, ticking every 500 ms and alternating an empty label
			// with the installing text, then lowers m_ding.
			new CountDownTimer(2000,500) {
				boolean show = false;
				public void onTick(long millisUntilFinished) {

					RelativeLayout rl = (RelativeLayout) m_switcher.findViewById(R.id.relativeLayout1);
					if (show) {
						((TextView) rl.findViewById(R.id.topLabel)).setText(m_activity.getResources().getText(R.string.installing));
					} else {
						((TextView) rl.findViewById(R.id.topLabel)).setText("");
					}
					show = !show;
				}
				public void onFinish() {
					updateDing(false);
					}
			}.start();
		}
	};

	/**
	 * Synchronized so concurrent starts and completions adjust the counter one at a time. E.g. two
	 * downloads raise it to 2; the first completion gives 1, the second gives 0 and finishes the
	 * activity; a value below zero is clamped to 0 before finishing.
	 */
	synchronized void updateDing(boolean start) {
		if(start) m_ding+=1;
		else m_ding-=1;
		if (m_ding <= 0) {
			m_ding = 0;
			finish();
		}
	}

	/**
	 * Built per instance from the runtime class name, so subclasses log under their own tag.
	 */
	String TAG = G.TAG + getClass().getSimpleName();

	private Messenger mMessengerInstallService;
	/**
	 * Tracks the install service messenger; isBound mirrors whether it is currently usable.
	 */
	private ServiceConnection mSilentInstallServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMessengerInstallService = new Messenger(service);
			isBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMessengerInstallService = null;
			isBound = false;
		}
	};

	private boolean isBound = false;
	private Context mHomeContext;
	private List<String> mHiddenPkgsArr;

	/**
	 * Asks the install service to show a hidden package again; if the service is not connected the
	 * request is only logged and dropped.
	 */
	private void sendShowPackageMessage(String pkg) {
		if (!isBound) {
			Log.e(TAG, "I am not bound to the service");
			return;
		}
		Message msg = S2PHelper.getPackageShowMessage(pkg);
		try {
			mMessengerInstallService.send(msg);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed to send hide messgae for pkg: " + pkg, e);
		}
	}

	// Resolves a GetJar page URL to its download URL
	private class gjHelper extends AsyncTask<AppInfo, String, AppInfo> {
		
		@Override
		protected AppInfo doInBackground(AppInfo... params) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			final AppInfo ai = params[0];
			try {
				String res = util.getResponseWithUA(ai.durl, "Mozilla/5.0 (X11; U; Linux i686; en-US) AppleWebKit/534.16 (KHTML, like Gecko) Chrome/10.0.648.127 Safari/534.16");
				ai.durl = Jsoup.parse(res).select("div.prod_gg_bdy > form").attr("action");
			}catch (Exception e) {
				Log.d(TAG, "GetJar Download Failed e="+e.toString());
				// Any fetch or parse failure returns null, and onPostExecute then starts no
				// download.
				return null;
			}
			
			return ai;
		}

		@Override
		protected void onPostExecute(AppInfo ai) {
			if (ai != null){
				// Store is set again so getAPK uses the GetJar download call.
				ai.store = "gj";
				getAPK(ai, true);
			}

		}
	}

}
