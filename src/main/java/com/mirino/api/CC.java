/*
 * Client calls to the cloud service. The account methods send form fields or query parameters
 * through util to addresses in L, then read flags, pins and keys from the JSON reply. Failures are
 * logged and turned into null, false or the list built so far, instead of being thrown. getUrls
 * combines the geo lookup, HDA user data and system properties into an ordered list of file
 * addresses to try.
 */
package com.mirino.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CC {
    public static String TAG = L.TAG + "CC";

    public static String CC_BASE_GEO = "https://cloud-geo.example"; // url to REST endpoint
    public static String CC_GEO_URL = CC_BASE_GEO+"/"; // url to REST endpoint
    /**
     * Returns the first line of the geo reply, which getUrls uses as a country code.
     * getResponseWithUA gives null on failure, so the split then throws and the catch returns
     * null. An empty reply gives an empty string.
     */
    public static String getCountryFromGeoLocation(){
    	String cc = null;
    	try {
    		String cs = util.getResponseWithUA(CC_GEO_URL, "Bluestacks Cloud Geo Service, v1.0");
        	cc = cs.split("\\n")[0];
    	} 
    	catch (Exception e) {
    		Log.d(TAG, e.toString());
    	}
        return cc;
    }
    
    /**
     * The status is sent in the field named signature. No reply, unparsable JSON or a missing
     * success key all give false.
     */
    public static boolean changeAppInstallStatus(String userId, String pkg, String status) {
        boolean success = false;
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
        nvp.add(new BasicNameValuePair("email", userId));
        nvp.add(new BasicNameValuePair("pkg", pkg));
        nvp.add(new BasicNameValuePair("signature", status));
        try {
            String response = util.postData(L.CC_SET_APP_INSTALL_STATUS, nvp);
            if (response != null) {
                JSONObject jobj = new JSONObject(response);
                success = jobj.getBoolean("success");
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString(), e);
        }
        return success;
    }

    public static String ccSendSMS(final String phone, final String pin){
        String response = null;
        try {
            // String.valueOf turns a null phone or pin into the text null instead of throwing.
            // Errors thrown by getResponse are logged and give a null return.
            String url = L.CC_SEND_SMS_URL+"?phone_no="+URLEncoder.encode(String.valueOf(phone), "UTF-8")
                    +"&pin="+URLEncoder.encode(String.valueOf(pin), "UTF-8");
            response = util.getResponse(url);
        }
        catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return response;
    }
    
    /**
     * need_password tells the caller the next step. It is "false", together with pin, key and
     * secret, when the account is new, and "true" on its own when the email already existed. Null
     * means no reply or a missing key: getBoolean and getString throw, and the catch discards the
     * partly filled map.
     */
    public static Map<String, String> ccRegisterUser(final String email, final String phone) {
        Map<String, String> vals = new HashMap<String, String>();
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
        nvp.add(new BasicNameValuePair("email", email));
        nvp.add(new BasicNameValuePair("phone", phone));
        try {
            String response = util.postData(L.CC_REGISTER_USER_URL, nvp);
            if (response == null) {
                vals = null;
            } else {
                JSONObject jobj = new JSONObject(response);
                if (jobj.getBoolean("is_new")) {
                    vals.put("pin", jobj.getString("pin"));
                    vals.put("key", jobj.getString("bst_auth_key"));
                    vals.put("secret", jobj.getString("bst_auth_secret"));
                    vals.put("need_password", "false");
                } else {
                    vals.put("need_password", "true");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            vals = null;
        }
        return vals;
    }

    /**
     * Works like ccRegisterUser but branches on success. "true" brings pin, key and secret;
     * "false" brings the server's reason.
     */
    public static Map<String, String> ccLoginUser(final String email, final String password, final String phone) {
        Map<String, String> vals;
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
        nvp.add(new BasicNameValuePair("email", email));
        nvp.add(new BasicNameValuePair("password", password));
        nvp.add(new BasicNameValuePair("phone", phone));
        vals = new HashMap<String, String>();
        try {
            final String response = util.postData(L.CC_LOGIN_USER, nvp);
            if (response == null) {
                vals = null;
            } else {
                JSONObject jobj = new JSONObject(response);
                if (jobj.getBoolean("success")) {
                    vals.put("pin", jobj.getString("pin"));
                    vals.put("key", jobj.getString("bst_auth_key"));
                    vals.put("secret", jobj.getString("bst_auth_secret"));
                    vals.put("success", "true");
                } else {
                    vals.put("reason", jobj.getString("reason"));
                    vals.put("success", "false");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            vals = null;
        }
        return vals;
    }

    public static boolean ccForgotPassword(final String emailId){
        boolean ccForgotPassword = false;
        String urlTemplate = "%s?%s=%s";
        try {
            String url = String.format(urlTemplate, L.CC_FORGOT_PASSWORD, "email",
                    URLEncoder.encode(String.valueOf(emailId), "UTF-8"));
            final String response = util.getResponse(url);
            if (response != null) {
                JSONObject jobj = new JSONObject(response);
                ccForgotPassword = jobj.getBoolean("success");
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return ccForgotPassword;
    }

    
    public static List<String> getUrls(Context context, final String URL_PREFIX, final String DEFAULT_URL){
		List<String> urls = new ArrayList<String>();
		String cn = getCountryFromGeoLocation();
		if (TextUtils.isEmpty(cn)) {
			cn = "US";
		}
        String version = null;
		
        try {
        	Map<String, String> ud = HDA.getUserData(context);
			// GL mode is on only for the exact value 1; an absent property reads as -1, which
			// counts as off.
			boolean isGL = SystemPropertiesProxy.get(context, "bst.config.GlMode", "-1").equals("1");
			Log.d(TAG, "isgl = " + isGL);
			if(ud != null){
				version = ud.get("version");
			}
			
			// The version from HDA takes priority; the bst.config.version property is only a
			// fallback.
			if (TextUtils.isEmpty(version)) {
				version =  SystemPropertiesProxy.get(context, "bst.config.version");
				Log.d(TAG, "version from sys prop = " + version);
			}
			
			if (TextUtils.isEmpty(version)) {
				Log.d(TAG, "Got empty version. Returing " + DEFAULT_URL);
				if (!isGL) {
					Log.d(TAG, "Got empty version. isGl = false");
					urls = new ArrayList<String>() {{
			            add(URL_PREFIX+"nogl.txt");
			        }};
	            	return urls;
	            } else {
	            	Log.d(TAG, "Got empty version. isGl = true");
	            	urls = new ArrayList<String>() {{
						add(DEFAULT_URL);
					}};
	            	return urls;
	            }
			}

			// A version with fewer than three parts makes the indexing below throw. The catch then
			// returns what was added so far: nothing with GL off, and the first country entry with
			// GL on.
			String[] parts = version.split("\\.");
				
			if (!isGL) {
	            urls = new ArrayList<String>() {{
	            	add(URL_PREFIX+parts[0]+"."+parts[1]+"."+parts[2]+"_nogl.txt");
	            }};
	            return urls;
	        } else {
	        	if (cn != null) {
					urls.add(URL_PREFIX+version+"."+cn+".txt");
					urls.add(URL_PREFIX+parts[0]+"."+parts[1]+"."+parts[2]+"."+cn+".txt");
	        	}
	        
	            urls.add(URL_PREFIX+version+".txt");
	            
	            urls.add(URL_PREFIX+parts[0]+"."+parts[1]+"."+parts[2]+".txt");
	            
	            urls.add(DEFAULT_URL);
	        }
		}catch (Exception e) {
			Log.d(TAG, "getUserData Failed: " + e.toString());
		}
        
        for(String u: urls) {
        	Log.d(TAG, "getUrls :" + u);
        }
		
		return urls;
	}

	
}
