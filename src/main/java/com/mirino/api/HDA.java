/*
 * Talks over HTTP to a host-side agent. URL builds the agent address from the
 * bst.windowsAgent.addr property or a fixed default. Each method then posts form fields or sends a
 * GET through util and reads a success flag, a pin or user fields from the JSON reply. Errors are
 * logged and mapped to null or false. addMyApp builds its own multipart request instead, so it can
 * upload an icon file.
 */
package com.mirino.api;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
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
	public static String TAG = L.TAG + "HDA";

	public static String getHdaUrl(String api) {
		String fqdn = System.getProperty("bst.windowsAgent.addr", "10.0.2.2:5357");
        return String.format("http://%s%s", fqdn, api);
	}

	public static String URL(Context context, String api) {
		String fqdn = SystemPropertiesProxy.get(context, "bst.windowsAgent.addr");
		// Only a null property falls back to the default address.
		if(fqdn == null) {
			fqdn = "10.0.2.2:5357";
		}
        return String.format("http://%s%s", fqdn, api);
	}
	
	public static String GET_USER_DATA = "/getuserdata";
	
		/**
		 * Returns guid, email and version, or null when the request fails or any of the three keys
		 * is absent. CC.getUrls takes the version from here.
		 */
		public static Map<String, String> getUserData(Context context){
			String res = "";
			try {
				res = util.getResponse(URL(context, GET_USER_DATA));
				// res starts as an empty string, so the failure log shows an empty body when
				// getResponse itself threw.
				JSONObject jobj = new JSONObject(res);
				Map<String, String> vals = new HashMap<String, String>();
				vals.put("guid", jobj.getString("guid"));
				vals.put("email", jobj.getString("email"));
				vals.put("version", jobj.getString("version"));
				return vals;
			} catch (Exception e) {
				Log.d(TAG, "getUserData Failed: res=" + res + " e=" + e.toString());
			}
			return null;
		}
		
	public static String POST_NOTIFICATION = "/shownotification";
	
	
	public static String POST_FE_NOTIFICATION = "/showfenotification";
	/**
	 * Any non-null reply counts as success and gives OK. The reply body is only logged, never
	 * parsed.
	 */
	public static String showFENotification(Context context, List<NameValuePair> nvp){
		try{
	    	String fqdn = URL(context, POST_FE_NOTIFICATION);
			String res = util.postData(fqdn, nvp);
			Log.d(TAG, "showFENotification returned:" + res);
			
			if(res!=null) return "OK";
		}catch(Exception e){
			Log.d(TAG, e.toString());
		}
		return null;
	}
	public static String showNotification(Context context, 	final String displayTitle, final String displayMessage){
	    	
			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>(4);
			nvPairs.add(new BasicNameValuePair("msgAction", "None"));
			nvPairs.add(new BasicNameValuePair("displayTitle", displayTitle));
			nvPairs.add(new BasicNameValuePair("displayMsg", displayMessage));
			nvPairs.add(new BasicNameValuePair("imageUrl", "http://static.example/app-icon.png"));
			
			try{
		    	String fqdn = URL(context, POST_NOTIFICATION);
				String res = util.postData(fqdn, nvPairs);
				if(res!=null) return "OK";
			}catch(Exception e){
				Log.d(TAG, e.toString());
			}
			return null;
	}
	
	public static String HDA_SAVE_EMAIL_PIN = "/saveccpin";
	
	/*
	 * saves the email id on the host os.
	 */
	public static boolean saveEmailToRegistry(Context context, String email) {
		// Only the email is sent, to the same /saveccpin endpoint used for key, secret and pin.
		// False means no reply, a reply without success, or any exception.
		try{
			List<NameValuePair> nvp = new ArrayList<NameValuePair>(1);
			nvp.add(new BasicNameValuePair("email", email));
			String fqdn = URL(context, HDA_SAVE_EMAIL_PIN);
			String res = util.postData(fqdn, nvp);
			if(res==null) return false;
			
			JSONObject jobj = new JSONObject(res);
			return jobj.getBoolean("success");
		}catch(Exception e){
			Log.d(TAG, e.toString());
		}
		return false;
	}
	
	/**
	 * Posts key, secret and pin to the endpoint also used by saveEmailToRegistry and returns the
	 * agent's success flag.
	 */
	public static boolean saveCCKeysPinToRegistry(Context context, String key, String secret, String pin) {
		try{
			List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
			nvp.add(new BasicNameValuePair("key", key));
			nvp.add(new BasicNameValuePair("secret", secret));
			nvp.add(new BasicNameValuePair("pin", pin));
			String fqdn = URL(context, HDA_SAVE_EMAIL_PIN);
			String res = util.postData(fqdn, nvp);
			if(res==null) return false;
			
			JSONObject jobj = new JSONObject(res);
			return jobj.getBoolean("success");
		}catch(Exception e){
			Log.d(TAG, e.toString());
		}
		return false;
	}
	
	public static String HDA_CC_PIN = "/ccpin";
	public static String getCCPinFromRegistry(Context context){
		try{
			String fqdn = URL(context, HDA_CC_PIN);
			String res = util.getResponse(fqdn);
			if(res==null) return null;
			
			JSONObject jobj = new JSONObject(res);
			String pin = jobj.getString("pin");
			// The agent's literal text null for the pin is reported as unauthorized. This keeps it
			// apart from the null return, which means the call failed.
			if(pin.equals("null")){
				return "unauthorized";
			}
			return pin;
		}catch(Exception e){
			Log.d(TAG, e.toString());
		}
		return null;
	}
	
	/**
	 * Sends the same three fields to the same endpoint as saveCCKeysPinToRegistry, with the same
	 * results.
	 */
	public static boolean saveCCKeysPinToRegistry2(Context context, String key, String secret, String pin) {
		try{
			List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
			nvp.add(new BasicNameValuePair("key", key));
			nvp.add(new BasicNameValuePair("secret", secret));
			nvp.add(new BasicNameValuePair("pin", pin));
			String fqdn = URL(context, HDA_SAVE_EMAIL_PIN);
			String res = util.postData(fqdn, nvp);
			if(res==null) return false;
			
			JSONObject jobj = new JSONObject(res);
			return jobj.getBoolean("success");
		}catch(Exception e){
			Log.d(TAG, e.toString());
		}
		return false;
	}
	
	public static String HDA_LOG_APP_CLICK = "/logappclick"; // GA
	public static boolean logAppClickToGA(Context context, String pkgName, String activity, String clickLocation){
		try{
			List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
			nvp.add(new BasicNameValuePair("package", pkgName));
			nvp.add(new BasicNameValuePair("activity", activity));
			nvp.add(new BasicNameValuePair("clickloc", clickLocation));
			String fqdn = URL(context, HDA_LOG_APP_CLICK);
			String res = util.postData(fqdn, nvp);
			if(res==null) return false;
			
			JSONObject jobj = new JSONObject(res);
			return jobj.getBoolean("success");
		}catch(Exception e){
			Log.d(TAG, e.toString());
		}
		return false;
	}
	
	public static String HDA_QUIT_FRONTEND = "/quitfrontend";
	public static boolean quitFrontent(Context context) {
		try{
			// The list must be empty rather than null: util.postData returns null without sending
			// anything when both the pairs and the data are null.
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			String fqdn = URL(context, HDA_QUIT_FRONTEND);
			String res = util.postData(fqdn, nvp);
			if(res==null) return false;
			
			JSONObject jobj = new JSONObject(res);
			return jobj.getBoolean("success");
		}catch(Exception e){
			Log.d(TAG, e.toString());
		}
		return false;
	}
	
	public static String HDA_ADD_APP = "/addapp";
	/**
	 * Uploads the label, package, activity and a PNG icon as a multipart form. Returns the reply
	 * with its lines joined without separators, or null on any exception. The client is shut down
	 * in finally, after the body has been read.
	 */
	public static String addMyApp(Context context, String label, String packageName, String activity, String iconFilePath)
	{
		String fqdn = URL(context, HDA_ADD_APP);
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(fqdn);
 
        MultipartEntity reqEntity = new MultipartEntity();
		
        try{
			reqEntity.addPart("app_type", new StringBody("app", "UTF-8", null));
	        reqEntity.addPart("name", new StringBody(label, "UTF-8", null));
	        reqEntity.addPart("package", new StringBody(packageName, "UTF-8", null));
	        reqEntity.addPart("activity", new StringBody(activity, "UTF-8", null));
	        reqEntity.addPart("iconfile1", new FileBody(new File(iconFilePath), "image/png"));
	        
	 
	        httppost.setEntity(reqEntity);
	 
	        HttpResponse response = httpclient.execute(httppost);
        	 
	        /* Read received data from server. */
            BufferedReader in = new BufferedReader(
            							new InputStreamReader(response.getEntity().getContent()));
            StringBuilder res = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null){
                res.append(inputLine);
            }
 	        return res.toString();
	    } catch (Exception e) {
	            Log.d(TAG, e.toString());
	    } finally {
	            httpclient.getConnectionManager().shutdown();
	    }
	    return null;
	}
	
	
}
