/*
 * Blocking HTTP helpers. getResponse and postData open an HttpURLConnection, and read drains its
 * body as UTF-8 and closes the stream. getMap builds on getResponse to turn a JSON object into a
 * string map. These calls block on the network, so Android forbids them on the main thread.
 */
package com.mirino.api;

import android.util.Log;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.json.JSONObject;

// Plain http calls, through HttpURLConnection so that the JVM's proxy settings apply
public class util {

	public static String getResponse(String url) throws IOException {
		return getResponseWithUA(url, null);
	}

	public static String getResponseWithUA(String url, String UA) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Without a UA, the connection keeps its default User-Agent.
		if (UA != null) c.setRequestProperty("User-Agent", UA);
		return read(c);
	}

	// a form-encoded POST
	public static String postData(String url, List<NameValuePair> nvp) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// setDoOutput makes HttpURLConnection send a POST once the body is written.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The body must be written before read asks for the response; getOutputStream is what
		// opens the connection.
		new UrlEncodedFormEntity(nvp, "UTF-8").writeTo(c.getOutputStream());
		return read(c);
	}

	static String read(HttpURLConnection c) throws IOException {
		// For an HTTP error status, getInputStream throws IOException, so callers get an exception
		// rather than the error page.
		InputStream in = c.getInputStream();
		try {
			// The body is decoded as UTF-8 whatever charset the server names.
			return new String(ByteStreams.toByteArray(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	// a JSON object of strings from the backend, null when it fails
	static Map<String, String> getMap(String url) {
		try {
			// A body that is not a JSON object throws here, as does any fetch failure; both end in
			// the catch and give null, so callers must check for null.
			JSONObject jo = new JSONObject(getResponse(url));
			Map<String, String> m = new HashMap<String, String>();
			for (Iterator<String> keys = jo.keys(); keys.hasNext();) {
				String key = keys.next();
				m.put(key, jo.getString(key));
			}
			return m;
		} catch (Exception e) {
			Log.d(L.TAG, "getMap " + url + " failed: " + e);
			return null;
		}
	}
}
