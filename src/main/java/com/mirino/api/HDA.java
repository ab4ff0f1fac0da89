/*
 * Wraps a small HTTP API on a host agent. Each static method builds an endpoint URL from a
 * configured host-and-port plus one of the path constants. It then sends a GET or form POST
 * through util, or a multipart POST in addMyApp, and turns the reply into a return value. Failures
 * never propagate: every call catches Exception, logs it under TAG, and returns null or false
 * instead. The calls share no state besides the constants, so they can be made in any order, and
 * each returns only after its reply has been read.
 */
package com.mirino.api;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HDA {

	/**
	 * Endpoint paths appended to the host by URL or getHdaUrl. They are public and non-final, so
	 * any code can repoint a call at run time.
	 */
	public static String POST_NOTIFICATION 		= "/shownotification";
	public static String GET_USER_DATA 			= "/getuserdata";
	public static String POST_FE_NOTIFICATION 	= "/showfenotification";
	public static String HDA_SAVE_EMAIL_PIN 	= "/saveccpin";
	public static String HDA_LOG_APP_CLICK 		= "/logappclick";
	public static String HDA_QUIT_FRONTEND 		= "/quitfrontend";
	public static String HDA_ADD_APP 			= "/addapp";
	public static String HDA_CC_PIN 			= "/ccpin";

	public static String getHdaUrl(String api) {
		String fqdn = System.getProperty("bst.windowsAgent.addr", "10.0.2.2:5357");
		return String.format("http://%s%s", fqdn, api);
	}

	public static String TAG = L.TAG + "HDA";

	/**
	 * Same format as getHdaUrl, but reads the address through SystemPropertiesProxy with the given
	 * Context. Only a null result triggers the default.
	 */
	public static String URL(Context context, String api) {
		String fqdn = SystemPropertiesProxy.get(context, "bst.windowsAgent.addr");
		if (fqdn==null) {
			fqdn = "10.0.2.2:5357";
		}
		return String.format("http://%s%s", fqdn, api);
	}

	
	/**
	 * Fetches the agent's user record with a GET and copies the guid, email and version fields
	 * into a new map. A missing key, malformed JSON or network error drops into the catch, so the
	 * result is then null, never a partial map.
	 */
	public static Map<String, String> getUserData(Context context) {
		// Starts empty rather than null, so the failure log shows an empty body when the request
		// itself threw.
		String res = "";
		Map<String, String> mapRet=null;
		try {
			res = util.getResponse(URL(context, GET_USER_DATA));
			JSONObject jo = new JSONObject(res);
			mapRet = new HashMap<String, String>();
			mapRet.put("guid", jo.getString("guid"));
			mapRet.put("email", jo.getString("email"));
			mapRet.put("version", jo.getString("version"));
		} catch(Exception e) {
			Log.d(TAG,"getUserData Failed: res="+res+ " e="+e.toString());
			e.printStackTrace();
			return null;
		}
		return mapRet;
	}
	
	
	/**
	 * Posts caller-built form fields to the front-end notification endpoint. The reply body is
	 * only logged: "OK" means postData returned something non-null, and null covers both a null
	 * reply and an exception.
	 */
	public static String showFENotification(Context context, List<NameValuePair> nvp) {
		String res = null;
		String retVal = null;
		try {
			res = util.postData(URL(context, POST_FE_NOTIFICATION), nvp);
			Log.d(TAG, "showFENotification returned:"+res);
			if (res != null) {
				retVal = "OK";
			}
		} catch(Exception e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
		}
		return retVal;
	}	
	
	
	/**
	 * Posts a notification with fixed msgAction and imageUrl fields plus the given title and
	 * message. Returns "OK" or null by the same rule as showFENotification.
	 */
	public static String showNotification(Context context, String title, String msg) {
		String res = null;
		String retVal = null;
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(4);
		nvp.add(new BasicNameValuePair("msgAction", "None"));
		nvp.add(new BasicNameValuePair("displayTitle", title));
		nvp.add(new BasicNameValuePair("displayMsg", msg));
		nvp.add(new BasicNameValuePair("imageUrl", "http://images.example/notification.png"));
        try {
            res = util.postData(URL(context, POST_NOTIFICATION), nvp);
            if (res != null) {
            retVal = "OK";
            }
        } catch(Exception e) {
                Log.d(TAG, e.toString());
                e.printStackTrace();
        }
        return retVal;
	}
	
	
	/**
	 * Posts the email as a form field and returns the server's JSON success flag. A null reply,
	 * unparsable body, missing success key or network error all give false.
	 */
	public static boolean saveEmailToRegistry(Context context, String email) {
		String res = null;
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(1);
		nvp.add(new BasicNameValuePair("email", email));
        try {
        	String url = URL(context, HDA_SAVE_EMAIL_PIN);
            res = util.postData(url, nvp);
            if (res != null) {
				JSONObject jo = new JSONObject(res);
				return jo.getBoolean("success");
            }
        } catch(Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
		return false;
	}
	
	/**
	 * Sends key, secret and pin as form fields to the same endpoint path as saveEmailToRegistry
	 * and reports the JSON success flag, false on any failure.
	 */
	public static boolean saveCCKeysPinToRegistry(Context context, String key, String secret, String pin) {
		String res = null;
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("key", key));
		nvp.add(new BasicNameValuePair("secret", secret));
		nvp.add(new BasicNameValuePair("pin", pin));
        try {
        	String url = URL(context, HDA_SAVE_EMAIL_PIN);
            res = util.postData(url, nvp);
            if (res != null) {
				JSONObject jo = new JSONObject(res);
				return jo.getBoolean("success");
            }
        } catch(Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
		return false;
	}
	
	/**
	 * Posts an empty form to the quit-frontend endpoint; the outcome is read only from the reply's
	 * success flag.
	 */
	public static boolean quitFrontent(Context context) {
		String res = null;
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        try {
        	String url = URL(context, HDA_QUIT_FRONTEND);
            res = util.postData(url, nvp);
            if (res != null) {
				JSONObject jo = new JSONObject(res);
				return jo.getBoolean("success");
            }
        } catch(Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
		return false;
	}
	
	
	/**
	 * GETs the stored pin. A pin whose text is "null" is returned as "unauthorized", so callers
	 * can tell an unset pin (that string) from a failed request (null). A reply without a pin key
	 * throws inside the try and also yields null.
	 */
	public static String getCCPinFromRegistry(Context context) {
		String res = null;
        try {
        	String url = URL(context, HDA_CC_PIN);
            res = util.getResponse(url);
            if (res != null) {
				JSONObject jo = new JSONObject(res);
				String pin = jo.getString("pin");
				if (pin.equals("null"))
				{
					pin = "unauthorized";
				}
				return pin;
            }
        } catch(Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
		return null;
	}
	
	
	/**
	 * Same request, endpoint and result rules as saveCCKeysPinToRegistry.
	 */
	public static boolean saveCCKeysPinToRegistry2(Context context, String key, String secret, String pin) {
		String res = null;
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("key", key));
		nvp.add(new BasicNameValuePair("secret", secret));
		nvp.add(new BasicNameValuePair("pin", pin));
        try {
        	String url = URL(context, HDA_SAVE_EMAIL_PIN);
            res = util.postData(url, nvp);
            if (res != null) {
				JSONObject jo = new JSONObject(res);
				return jo.getBoolean("success");
            }
        } catch(Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
		return false;
	}
	
	
	/**
	 * Reports an app launch as package, activity and click-location form fields. Returns the
	 * success flag, false on any failure.
	 */
	public static boolean logAppClickToGA(Context context, 
			String pkg, String activity, String clickLocation) {
		String res = null;
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("package", pkg));
		nvp.add(new BasicNameValuePair("activity", activity));
		nvp.add(new BasicNameValuePair("clickloc", clickLocation));
        try {
        	String url = URL(context, HDA_LOG_APP_CLICK);
            res = util.postData(url, nvp);
            if (res != null) {
				JSONObject jo = new JSONObject(res);
				return jo.getBoolean("success");
            }
        } catch(Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
		return false;
	}
	
	/**
	 * Uploads an app entry as a multipart POST: four UTF-8 text parts plus the icon file from
	 * iconFilePath as image/png. Returns the raw reply body, or null if building the request,
	 * sending it or reading the reply fails.
	 */
	public static String addMyApp(Context context, String label, String pkgName, String activity, 
			String iconFilePath) {
		String res = null;
		String url = URL(context, HDA_ADD_APP);
		// A fresh client is built per call, so nothing is shared between uploads.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		
		MultipartEntity reqEntity = new MultipartEntity();
		
		try {
			reqEntity.addPart("app_type", new StringBody("app", "text/plain", Charset.forName("UTF-8")));
			reqEntity.addPart("name", new StringBody(label, "text/plain", Charset.forName("UTF-8")));
			reqEntity.addPart("package", new StringBody(pkgName, "text/plain", Charset.forName("UTF-8")));
			reqEntity.addPart("activity", new StringBody(activity, "text/plain", Charset.forName("UTF-8")));
			reqEntity.addPart("iconfile1", new FileBody(new File(iconFilePath), "image/png"));
			httppost.setEntity(reqEntity);
		
		    HttpResponse response = httpclient.execute(httppost);
		    BufferedReader in = new BufferedReader(
		            new InputStreamReader(response.getEntity().getContent()));
		    StringBuilder sb = new StringBuilder();
		    String inputLine;
		    // readLine strips line breaks and they are not re-added, so a multi-line reply comes
		    // back joined into one line.
		    while ((inputLine = in.readLine()) != null)
		        sb.append(inputLine);
		    in.close();
		    res = sb.toString();
       } catch(Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
		// Runs after the try/catch so the client's connections are released whether the upload
		// succeeded or hit a caught exception.
		httpclient.getConnectionManager().shutdown();
		return res;
	}
	
	
	
}
