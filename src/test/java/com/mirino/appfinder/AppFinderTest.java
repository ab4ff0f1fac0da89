/*
 * Drives AppFinder through Robolectric against the StubServer. Each test starts the activity with
 * an intent, runs the queued background work with runTasks, and then checks grids, dialogs, toasts
 * and started activities. The "stores" preference and the backend config decide which stores are
 * searched. installed reads the downloaded APK to find which package an install intent opens.
 */
package com.mirino.appfinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirino.AppStores.GetJar;
import com.mirino.db.AppInfo;
import com.mirino.utils.Prefs;
import com.mirino.utils.S2PHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class AppFinderTest extends StandInTest {
	AppFinder start(Intent intent) {
		// setup runs create, start and resume; runTasks then finishes the work those steps queued.
		AppFinder a = Robolectric.buildActivity(AppFinder.class, intent).setup().get();
		runTasks();
		return a;
	}

	AppFinder lookUp(String pkg) {
		return start(new Intent().putExtra("pkgName", pkg));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void install(String pkg) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		// Registers the package with Robolectric's PackageManager and gives it a data folder next
		// to this app's own.
		pi.applicationInfo.dataDir = RuntimeEnvironment.getApplication().getDataDir().getParent() + "/" + pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	@Test
	public void lookUpFillsTheEnabledStoresGrids() {
		AppFinder a = lookUp("com.droidhen.game.cloudy");
		// With the default stores, OneMobile, Amazon and Google Play each list exactly the one
		// matching app.
		for (GridView gv : new GridView[] { a.om_gv, a.az_gv, a.gm_gv }) {
			assertEquals(1, gv.getAdapter().getCount());
			View item = gv.getAdapter().getView(0, null, gv);
			// getView queues the icon download, and running it sets the drawable.
			runTasks();
			assertEquals("Cloudy", text(item, R.id.app_label));
			assertNotNull(((ImageView) item.findViewById(R.id.app_img)).getDrawable());
		}
		assertEquals(View.GONE, a.gj_gv.getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(a.isFinishing());
	}

	@Test
	public void unknownPackageClosesTheScreen() {
		ActivityController<AppFinder> c = Robolectric.buildActivity(AppFinder.class, new Intent().putExtra("pkgName", "com.example.nowhere")).setup();
		runTasks();
		assertTrue(c.get().isFinishing());
		// the store animation stops with the screen
		c.destroy();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Duration.ZERO means nothing is left scheduled on the main looper after those two
		// seconds.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void downloadsFromTheIntentsURLAndInstalls() throws Exception {
		Intent intent = new Intent().putExtra("appName", "Chess Club").putExtra("url", "http://onemobile.example/apk/com.example.chess.apk")
				.putExtra("iconUrl", "http://images.example/icon/com.example.chess.png");
		ActivityController<AppFinder> c = Robolectric.buildActivity(AppFinder.class, intent).setup();
		// coming back to the screen doesn't download again
		AppFinder a = c.pause().resume().get();
		assertEquals(1, a.m_downloads.getAdapter().getCount());
		View row = a.m_downloads.getAdapter().getView(0, null, a.m_downloads);
		runTasks();
		assertEquals("Chess Club", text(row, R.id.textView1));
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals("com.example.chess", installed(install));
		long size = new File(install.getData().getPath()).length();
		// The second line shows bytes read over total, both equal to the APK's length, e.g. "1200
		// B / 1200 B".
		assertEquals(size + " B / " + size + " B", text(row, R.id.textView2));
		// At 500 ms the top label shows installing; the screen finishes only after a further two
		// seconds.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(a.getText(R.string.installing), text(a.m_switcher, R.id.topLabel));
		assertFalse(a.isFinishing());
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(a.isFinishing());

		// putExtra changes the same intent object. The download of this URL is expected to fail
		// and end in the failed-install toast.
		start(intent.putExtra("url", "http://onemobile.example/apk/com.example.nowhere.apk"));
		assertEquals(a.getText(R.string.failed_install), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void directDownloadInstallsAtStart() throws Exception {
		AppFinder a = lookUp("com.droidhen.game.cloudy");
		// The first lookup is expected to start an install of the looked-up package without any
		// tap.
		assertEquals("com.droidhen.game.cloudy", installed(shadowOf(a).getNextStartedActivity()));
		// OneMobile doesn't carry it
		assertNull(shadowOf(lookUp("com.example.cloudracer")).getNextStartedActivity());
	}

	@Test
	public void tappingAOneMobileResultInstallsIt() throws Exception {
		AppFinder a = lookUp("com.example.chess");
		// This drops the activities started during lookUp, such as an install at start, so the
		// next check sees only what the tap started.
		shadowOf(a).clearNextStartedActivities();
		AppInfo ai = (AppInfo) a.om_gv.getAdapter().getItem(0);
		a.om_gv.performItemClick(null, 0, 0);
		runTasks();
		assertEquals("om", ai.store);
		assertEquals("com.example.chess", installed(shadowOf(a).getNextStartedActivity()));

		// Without a download URL, the tap only shows the app-not-available toast.
		ai.durl = null;
		a.om_gv.performItemClick(null, 0, 0);
		assertEquals(a.getText(R.string.appnotavail), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void tappingAGetJarResultDownloadsItAndLinksItsPackage() throws Exception {
		// Enables GetJar and Google Play through the preference before the lookup reads it.
		new Prefs(RuntimeEnvironment.getApplication(), G.PREFS).add("stores", "gj;gm");
		AppFinder a = lookUp("com.example.cloudracer");
		AppInfo ai = (AppInfo) a.gj_gv.getAdapter().getItem(0);
		// Before the download, the GetJar entry carries GetJar's own id, not a dotted package
		// name.
		assertFalse(ai.pkgName.contains("."));
		a.gj_gv.performItemClick(null, 0, 0);
		runTasks();
		assertEquals("com.example.cloudracer", installed(shadowOf(a).getNextStartedActivity()));
		// After the APK is read, the entry holds the real package and is linked in GetJar.s_links.
		// As a result, GetJar's NS_SearchPkgName returns this same object first.
		assertEquals("com.example.cloudracer", ai.pkgName);
		assertSame(ai, new GetJar().NS_SearchPkgName("com.example.cloudracer"));

		// A durl that is not a product page makes the download fail.
		ai.durl = "http://getjar.example/download/gj0.apk";
		a.gj_gv.performItemClick(null, 0, 0);
		runTasks();
		assertEquals(a.getText(R.string.failed_install), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingAnAmazonResultOpensTheAmazonAppstore() {
		AppFinder a = lookUp("com.example.cloudracer");
		a.az_gv.performItemClick(null, 0, 0);
		// The tap is expected to open the com.amazon.venezia app on the package's Amazon link and
		// close the screen.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("com.amazon.venezia", i.getComponent().getPackageName());
		assertEquals("http://www.amazon.com/gp/mas/dl/android?s=com.example.cloudracer", i.getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void tappingAGooglePlayResultOpensThePlayStoreOrItsInstaller() {
		AppFinder a = lookUp("com.example.cloudracer");
		// Without the Play Store installed, a tap asks first, and the positive button leads to
		// WebviewActivity.
		a.gm_gv.performItemClick(null, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runTasks();
		assertEquals(WebviewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Once com.android.vending is installed, the tap goes straight to it with a market details
		// link for the package.
		install("com.android.vending");
		a.gm_gv.performItemClick(null, 0, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.vending", i.getPackage());
		assertEquals("market://details?id=com.example.cloudracer", i.getDataString());
	}

	@Test
	public void storesComeFromThePreferencesAndTheBackendsConfig() throws Exception {
		AppFinder a = lookUp("com.example.cloudracer");
		int[] logos = { R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5 };
		// By default logos 1, 3 and 4 show while 2 and 5 are hidden, and GetJar's grid is gone.
		int[] byDefault = { View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE };
		for (int i = 0; i < logos.length; i++) assertEquals(byDefault[i], a.findViewById(logos[i]).getVisibility());
		assertEquals(View.GONE, a.gj_gv.getVisibility());

		Prefs prefs = new Prefs(a, G.PREFS);
		// Waits up to 100 × 50 ms = 5 s for setLastUpdate("config"). Before that,
		// lastUpdate.config reads 0, so now − 0 exceeds the day-long UPDATE_INTERVAL and
		// isUpdateRequired stays true.
		for (int i = 0; i < 100 && prefs.isUpdateRequired("config"); i++) Thread.sleep(50);
		// The config fetched during the lookup has replaced the stores and durl preferences.
		assertEquals("om;gj;az;gm", prefs.get("stores"));
		assertEquals("om", prefs.get("durl"));
		a = lookUp("com.example.cloudracer");
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageView2).getVisibility());
		assertEquals(1, a.gj_gv.getAdapter().getCount());

		// a config that names none of the known stores
		prefs.add("stores", "");
		// There is no assertion here: the test only needs this lookup and two more seconds of the
		// main looper to throw nothing.
		lookUp("com.example.cloudracer");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	@Test
	public void aHiddenPackageIsShownAgainBeforeItIsOpened() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Installs the home package and the looked-up package, and lists the latter among the home
		// package's hidden_pkgs. The Messenger's handler then answers bindService for the home
		// package's component and records each pkg it is sent.
		install(S2PHelper.PACKAGE);
		install("com.example.cloudracer");
		app.createPackageContext(S2PHelper.PACKAGE, 0).getSharedPreferences("newhome", 0).edit()
				.putString("hidden_pkgs", "com.example.other;com.example.cloudracer").commit();
		List<String> shown = new ArrayList<>();
		Handler service = new Handler(Looper.getMainLooper(), m -> shown.add(m.getData().getString("pkg")));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(S2PHelper.PACKAGE, "SilentInstallService"), new Messenger(service).getBinder());

		AppFinder a = lookUp("com.example.cloudracer");
		a.az_gv.performItemClick(null, 0, 0);
		runTasks();
		// Only the tapped package is expected to be shown, not the other hidden one.
		assertEquals(List.of("com.example.cloudracer"), shown);
	}

	@Test
	public void closeClosesAndExpandTogglesTheResults() {
		AppFinder a = lookUp("com.droidhen.game.cloudy");
		// searchMin is visible after a lookup, and each expand click flips m_search's visibility.
		assertEquals(View.VISIBLE, a.findViewById(R.id.searchMin).getVisibility());
		int before = a.m_search.getVisibility();
		a.findViewById(R.id.expand).performClick();
		assertNotEquals(before, a.m_search.getVisibility());
		a.findViewById(R.id.expand).performClick();
		assertEquals(before, a.m_search.getVisibility());
		a.findViewById(R.id.close1).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void offlineAsksWhetherToClose() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network a dialog is expected; its negative button keeps the screen open
		// and its positive button closes it.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppFinder a = lookUp("com.example.cloudracer");
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		runTasks();
		assertFalse(a.isFinishing());
		a = lookUp("com.example.cloudracer");
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runTasks();
		assertTrue(a.isFinishing());
	}
}
