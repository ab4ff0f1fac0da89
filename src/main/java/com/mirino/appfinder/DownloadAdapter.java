/*
 * Backs a list of in-progress app downloads. Each get call puts an AppInfo at the top of the list
 * and starts a getAPK task for its durl. getView binds rows and records in appInfo.tag which
 * Holder currently shows that entry. The task follows that link to push size and progress into the
 * right row, then installs the downloaded APK or shows a failure toast. Every finished download,
 * success or failure, posts the Runnable given to the constructor on the given Handler.
 */
package com.mirino.appfinder;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirino.AppStores.GetJar;
import com.mirino.db.AppInfo;
import com.mirino.utils.DownloadURL;
import com.mirino.utils.ImageManager;
import com.mirino.utils.Misc;
import com.misc.util.ApkReader;

import java.util.ArrayList;

public class DownloadAdapter extends BaseAdapter {
	
	String TAG = G.TAG + getClass().getSimpleName();
	Activity m_activity;
	ImageManager m_imageManager;
	ArrayList<AppInfo> m_updates;
	Handler m_handler;
	/**
	 * Posted on m_handler after every download ends, whatever the outcome.
	 */
	Runnable m_runnable;
	/**
	 * User agent for downloads, read when each getAPK is constructed. It is kept across later
	 * calls to get(AppInfo) that do not pass one.
	 */
	String m_UA;
	
	public DownloadAdapter(Activity a, Handler h, Runnable rn){
		m_activity = a;
        m_handler = h;
        m_runnable = rn;
		m_imageManager =  new ImageManager(m_activity.getApplicationContext(), G.CACHE_DIR);
		m_updates = new ArrayList<AppInfo>();
        m_UA = null;
	}
	
	public int getCount() {
		return (m_updates==null)?0:m_updates.size();
	}

	public Object getItem(int position) {
		return m_updates.get(position);
	}

	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Inserting at index 0 keeps the newest download on top. notifyDataSetChanged redraws the list
	 * after the task has been started.
	 */
	public void get(AppInfo ai) {
		m_updates.add(0, ai);
		(new getAPK(ai)).execute(new String[]{ai.durl});
		notifyDataSetChanged();
	}

    /**
     * m_UA must be set before getAPK is built, since its constructor hands the current value to
     * DownloadURL.
     */
    public void get(AppInfo ai, String UA) {
        m_UA = UA;
        m_updates.add(0, ai);
        (new getAPK(ai)).execute(new String[]{ai.durl});
        notifyDataSetChanged();
    }

    class Holder{
		int position;
		AppInfo ar;
		ImageView iv;
		TextView tv1;
		TextView tv2;
		ProgressBar bar;
	}
	
	/**
	 * Reuses the Holder stored in a recycled view's tag, so a Holder can move between entries as
	 * the list scrolls. holder.position is only set when the view is first inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Holder holder;
		if (v == null) {
			LayoutInflater li=(LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.download_item, null);
			
			holder = new Holder();
			holder.position = position;
			holder.iv = (ImageView)v.findViewById(R.id.imageView1);
			holder.tv1 = (TextView)v.findViewById(R.id.textView1);
			holder.tv2 = (TextView)v.findViewById(R.id.textView2);
			holder.bar = (ProgressBar)v.findViewById(R.id.progressBar1);
			v.setTag(holder);
		} else {
			holder = (Holder)v.getTag();
		}
		
		AppInfo appInfo = m_updates.get(position);
		holder.tv1.setText(appInfo.name);
			
		// A null imgURL means the icon is already in imageRaw. Otherwise the view is tagged with
		// the URL and the ImageManager loads it.
		if(appInfo.imgURL == null){
			holder.iv.setImageBitmap(appInfo.imageRaw);
		} else {
			holder.iv.setTag(appInfo.imgURL);
			m_imageManager.displayImage(appInfo.imgURL, m_activity, holder.iv);
		}
		
		// Two-way link: the entry points at its current row and the row at its entry. The download
		// task compares the two before touching any view.
		appInfo.tag = holder;
		holder.ar = appInfo;
		
		return v;
	}
	
	private class getAPK extends DownloadURL {
		AppInfo m_ai;
		int m_max;
		getAPK(AppInfo ai) {
			super(G.CACHE_DIR, DownloadAdapter.this.m_UA);
			m_ai = ai;
		}
		@Override
		protected void setMax(int max) {
			Log.d(TAG, "setMax :"+max);
			Holder holder = (Holder) m_ai.tag;
			// A non-positive size falls back to 100 so the bar still has a usable maximum; for
			// example, max 0 gives 100, while max 5000 stays 5000.
			m_max = (max > 0) ? max : 100; 
			// Updates the bar only if the entry's Holder still shows this entry; a recycled row
			// now bound to another AppInfo is left alone.
			if (holder != null && holder.ar == m_ai) {
				holder.bar.setMax(m_max);
			}
		}
		@Override
		protected void onProgressUpdate(Integer ... values) {
			int progress = values[0];
			Holder holder = (Holder) m_ai.tag;
			if (holder != null && holder.ar == m_ai) {
				holder.bar.setProgress(progress);
				// Shows progress over total; for example, progress 1500 with m_max 2000000 reads
				// "1.5 kB / 2.0 MB".
				holder.tv2.setText(Html.fromHtml(humanReadableByteCount(progress, true)+" <b>/</b> "+humanReadableByteCount(m_max, true)));
			}
		}
		
		/**
		 * A null result means the download failed. matches("gj") is an exact regex match, so only
		 * that store value triggers NS_Search. If store is null here the call throws, and the
		 * catch produces the same toast and runnable post.
		 */
		protected void onPostExecute(String result) {
			try {
                if (result == null) {
                    if (m_ai.store.matches("gj")) {
                        new GetJar().NS_Search(m_ai.name, m_ai.pkgName);
                    }
                    Toast.makeText(m_activity, m_activity.getResources().getText(R.string.failed_install), Toast.LENGTH_SHORT).show();
                    m_handler.post(m_runnable);
                    return;
                }
                // A package name with no dot is treated as not yet known. The real one is read
                // from the downloaded APK at path result before installing.
                if (m_ai.store != null && m_ai.pkgName.indexOf('.') < 0) {
                    ApkReader apkReader = new ApkReader();
                    apkReader.init(result);
                    m_ai.pkgName = apkReader.getPackage();
                    Toast.makeText(m_activity, m_activity.getResources().getText(R.string.installing_apk), Toast.LENGTH_SHORT).show();
                    if (m_ai.store.matches("gj")) {
                        GetJar.linkID(m_ai.pkgName, m_ai);
                    }
                }
				// Any exception from reading or installing lands in the catch, which still posts
				// m_runnable.
				Misc.installAPK(result, m_activity);
                m_handler.post(m_runnable);
			} catch(Exception e) {
				Toast.makeText(m_activity, m_activity.getResources().getText(R.string.failed_install), Toast.LENGTH_SHORT).show();
                m_handler.post(m_runnable);
			}
		}
	}
	
	/**
	 * Formats a byte count with SI units (base 1000: kB, MB, ...) or binary units (base 1024: KiB,
	 * MiB, ...). exp is the whole number of unit steps: 1500 with si gives exp 1, so "1.5 kB", and
	 * 2048 without si gives "2.0 KiB". Values below the unit, negatives included, print as plain
	 * "n B".
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
