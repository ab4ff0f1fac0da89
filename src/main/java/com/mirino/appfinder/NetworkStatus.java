/*
 * Shows a toast as a network check starts, and if the check reports "offline", asks the user in a
 * dialog whether to finish the activity; Cancel leaves it open.
 */
package com.mirino.appfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.mirino.utils.CheckNetwork;

public class NetworkStatus extends CheckNetwork {

	/**
	 * Kept for loading strings, showing the toast and dialog, and finishing the activity.
	 */
	Activity m_activity;
	
	NetworkStatus(Activity activity) {
		super(activity);
		m_activity = activity;
	}

	protected void onPreExecute() {
		Toast.makeText(m_activity, m_activity.getResources().getText(R.string.check_net), Toast.LENGTH_SHORT).show();
	}
	
	// When offline, ask the user whether to close the activity
	protected void onPostExecute(String result){
	    // The whole result must equal "offline"; any other value shows nothing.
	    if(result.matches("offline")){
	    	String header = m_activity.getResources().getText(R.string.net_down_header).toString();
	    	String msg = m_activity.getResources().getText(R.string.net_down_msg).toString();
	    	new AlertDialog.Builder(m_activity)
	    	.setTitle(header)
	    	.setMessage(msg)
	    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			// Closes the activity that started this check.
	    			m_activity.finish();
	    		}
	    	})
	    	.setNegativeButton("Cancel", null)
	    	.show();
	    }
	}
}
