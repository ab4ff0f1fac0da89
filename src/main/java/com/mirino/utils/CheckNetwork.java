/*
 * Checks connectivity on a background thread through ConnectivityManager and hands "online" or
 * "offline" to onPostExecute.
 */
package com.mirino.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

// Its result is "offline" when no network is connected
public class CheckNetwork extends AsyncTask<Void, Void, String> {
	Context m_context;

	public CheckNetwork(Context context) {
		// The application context is kept so that the task holds no reference to a short-lived
		// Activity.
		m_context = context.getApplicationContext();
	}

	@Override
	protected String doInBackground(Void... params) {
		ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A null active network and one that is not yet connected both give "offline".
		return (ni != null && ni.isConnected()) ? "online" : "offline";
	}
}
