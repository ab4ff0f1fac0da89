/*
 * Puts the bitmap of an image URL into an ImageView. A file already at DownloadURL.cacheFile is
 * decoded at once on the calling thread; otherwise a DownloadURL fetches the file and sets the
 * bitmap when it finishes.
 */
package com.mirino.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

// Shows images from the cache folder, fetching the missing ones in the background
public class ImageManager {
	String m_dir;

	public ImageManager(Context context, String cacheDir) {
		m_dir = cacheDir;
	}

	public void displayImage(final String url, Activity activity, final ImageView iv) {
		File f = DownloadURL.cacheFile(m_dir, url);
		if (f.exists()) {
			iv.setImageBitmap(BitmapFactory.decodeFile(f.getPath()));
			return;
		}
		new DownloadURL(m_dir) {
			@Override
			protected void onPostExecute(String path) {
				// The view must carry the URL as its tag. If the view was reused for another URL
				// in the meantime, the late bitmap is dropped, though the file stays cached for
				// the next call.
				if (path != null && url.equals(iv.getTag())) iv.setImageBitmap(BitmapFactory.decodeFile(path));
			}
		}.execute(url);
	}
}
