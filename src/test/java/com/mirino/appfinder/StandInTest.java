/*
 * Base of the Robolectric tests. Before each test it starts the shared StubServer, routes http
 * through it as the JVM proxy, and points bst.windowsAgent.addr at it. It also queues every
 * AsyncTask instead of running it, so a test decides when background work happens by calling
 * runTasks.
 */
package com.mirino.appfinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mirino.stubs.StubServer;
import com.misc.util.ApkReader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

// Points the app at the stand-ins of stubs/ and runs its AsyncTasks when a test asks
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	protected StubServer server;
	/**
	 * Queued AsyncTask work, which runTasks runs oldest first.
	 */
	final List<Runnable> tasks = new ArrayList<>();

	@Before
	public void startStandIns() throws Exception {
		server = StubServer.start();
		// HttpURLConnection follows these JVM properties, so every http URL the app opens reaches
		// the server, which answers according to the request's host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port);
		ShadowSystemProperties.override("bst.windowsAgent.addr", "127.0.0.1:" + server.port);
		// AsyncTasks land in tasks instead of on a thread, so nothing runs until runTasks.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	// runs the background work and what it posts to the main thread, until none is left
	protected void runTasks() {
		for (;;) {
			// Idling first delivers results posted by finished tasks, and those may queue further
			// tasks; the loop ends only when an idle leaves the queue empty.
			shadowOf(Looper.getMainLooper()).idle();
			if (tasks.isEmpty()) return;
			// Tasks run one at a time on the test thread.
			tasks.remove(0).run();
		}
	}

	// the package of the APK that an install intent opens
	static String installed(Intent install) throws Exception {
		// A type other than the APK MIME type fails the test before the file is read.
		assertEquals("application/vnd.android.package-archive", install.getType());
		ApkReader r = new ApkReader();
		r.init(install.getData().getPath());
		return r.getPackage();
	}
}
