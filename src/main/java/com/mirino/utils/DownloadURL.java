/*
 * Downloads one URL on a background thread into a cache file named from the URL's hash, reporting
 * progress and returning the file's path. ImageManager also uses cacheFile to find earlier
 * downloads, so both must name files by the same rule. Subclasses override setMax,
 * onProgressUpdate and onPostExecute to follow the download.
 */
package com.mirino.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

// Downloads urls[0] into a folder; publishes the bytes read, returns the file's path or null
public class DownloadURL extends AsyncTask<String, Integer, String> {
	String m_dir;
	String m_UA;

	public DownloadURL(String dir) {
		this(dir, null);
	}

	public DownloadURL(String dir, String UA) {
		m_dir = dir;
		m_UA = UA;
	}

	public static File cacheFile(String dir, String url) {
		// The name is the hex of url.hashCode(): "abc" hashes to 96354 and gives "17862". A
		// negative hash gives eight hex digits, since toHexString reads it as unsigned.
		return new File(dir, Integer.toHexString(url.hashCode()));
	}

	// the download's length (-1 when unknown), given before any progress
	protected void setMax(int max) {
	}

	@Override
	protected String doInBackground(String... urls) {
		File f = cacheFile(m_dir, urls[0]);
		try {
			URLConnection c = new URL(urls[0]).openConnection();
			if (m_UA != null) c.setRequestProperty("User-Agent", m_UA);
			// getContentLength connects, and gives -1 when the server sends no length; setMax runs
			// on the background thread.
			setMax(c.getContentLength());
			// The cache folder may not exist yet on a first download.
			f.getParentFile().mkdirs();
			InputStream in = c.getInputStream();
			OutputStream out = new FileOutputStream(f);
			byte[] buf = new byte[8192];
			int n, total = 0;
			// read returns -1 at the end of the stream. Each pass reports the running total, so a
			// 20000-byte file read in full 8192-byte chunks publishes 8192, 16384 and 20000.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				total += n;
				publishProgress(total);
			}
			out.close();
			in.close();
			return f.getPath();
		} catch (Exception e) {
			Log.d("DownloadURL", "Download of " + urls[0] + " failed: " + e);
			// Removing the partial file stops ImageManager's exists check from treating it as a
			// finished download.
			f.delete();
			return null;
		}
	}
}
