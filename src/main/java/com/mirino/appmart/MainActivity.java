/*
 * Entry screen that starts a once-a-day update check and then hands off straight to
 * MarketPageGrid. The check fetches a JSON page named after this build's number on a background
 * thread. If the page's "version" beats the installed versionCode, it posts a notification that
 * opens the page's "url". The check time is stored in shared preferences, and that stored time
 * gates the next check.
 */
package com.mirino.appmart;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;

import org.json.JSONObject;

public class MainActivity extends Activity {
	
	private final static String TAG = "MainActivity";
	
	public static final String CDN_APP_UPDATE_CHECK_PAGE =
	        "http://cdn.vendor.example/updates/apps/app_market_version";
	
	private static final String PREFS_LAST_UPDATE_TIME = "lastUpdateTime";
	
	/**
	 * 24*60*60*1000 = 86,400,000 ms; the 1000L operand makes the product a long.
	 */
	private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;

	private Resources resources;
	
	/**
	 * Read by MyContentProvider.getResource: while this is false, bundled assets are tried before
	 * the network.
	 */
	public static boolean DO_DOWNLOAD_RES_FROM_WEB = false;
	
	public static boolean SHOW_GAME_WARNING_MSG = true; 
	
	public static final String PREFS_NAME = "BSPrefs";
	public static final String PREFS_LICENSE_SHOWN = "licenseShown";
	public static final String USE_WEB_RESOURCE = "useWebResource";
	public static final String PREFS_GAME_WARNING_MSG = "gameWarningMsg";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        resources = getResources();
      
        checkForUpdate();
    }
    
    private void checkForUpdate() {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // A missing value reads as 0, so on a first run the one-day test below always passes and a
        // check runs.
        long lastUpdateTime = prefs.getLong(PREFS_LAST_UPDATE_TIME, 0);
        
        String versionBuildNumber = resources.getString(R.string.app_version_build_number);
        
        // For a build number of 42, the base check address gains "_v42.php".
        final String APP_MARKET_VERSION_PAGE = 
        		CDN_APP_UPDATE_CHECK_PAGE + "_v" + versionBuildNumber + ".php";
        	
        Log.d(TAG, APP_MARKET_VERSION_PAGE);
        
        // check for app update only if it hadn't been checked recently
        if (lastUpdateTime + ONE_DAY_MILLIS < System.currentTimeMillis()) {
        	// With a last check stored at time T, a new check runs only once the clock passes T +
        	// 86,400,000.
        	AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() 
			{
				@Override
				protected JSONObject doInBackground(Void... params) {
					MyContentProvider httpClient = new MyContentProvider(resources);
					InputStream is = null;
					JSONObject jObject = null;
			        // Any failure here (network error, unreadable stream or invalid JSON) is
			        // printed and leaves null. onPostExecute then skips everything, including
			        // saving the check time, so the next launch tries again.
			        try {
				    	is = httpClient.getResource(APP_MARKET_VERSION_PAGE);
				    	String result = MarketPageGrid.convertStreamToString(is);
			    		jObject = new JSONObject(result);
				    } catch (Exception e) {
						e.printStackTrace();
					} 
				    
					return jObject;
				}

				// Runs on the UI thread after goToMarketPage has already called finish(), so it
				// still uses this finishing activity's context and services.
				protected void onPostExecute(JSONObject jObject) {
					super.onPostExecute(jObject);
					try {
						if (jObject != null) {
							
							// getInt and getString throw JSONException when a key is missing. The
							// outer catch swallows it, so no notification is posted and no check
							// time is saved.
							int newVersion = jObject.getInt("version");
							String apkUrl = jObject.getString("url");
							
				    		PackageInfo pinfo = getApplicationContext().getPackageManager()
				    				.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
				    		
				    		Log.d(TAG, "Versions new: " + newVersion + " old: " + pinfo.versionCode);
				    		
							// Only a strictly higher version notifies; an equal or lower one goes
							// straight to saving the check time.
							if (newVersion > pinfo.versionCode) {
								String ns = Context.NOTIFICATION_SERVICE;
								NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
								
								int icon = R.drawable.appicon;
								CharSequence tickerText = getResources().getText(R.string.app_name) + " update available!";
								long when = System.currentTimeMillis();

								Notification notification = new Notification(icon, tickerText, when);
								// FLAG_AUTO_CANCEL clears the notification once the user taps it.
								notification.flags |= Notification.FLAG_AUTO_CANCEL;
								
								Context context = getApplicationContext();
								CharSequence contentTitle = getResources().getText(R.string.app_name);
								CharSequence contentText = "Click here to download the new update.";
								
								// Tapping sends the JSON's url to whichever app handles
								// ACTION_VIEW for it.
								Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(apkUrl));
								PendingIntent contentIntent = PendingIntent.getActivity(context, 0, myIntent, 0);
								

								// The notification is then posted under the fixed id 1, so a newer
								// notice replaces one still showing.
								notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

								// Send the notification.
								mNotificationManager.notify(1, notification);
							}
							// The time is saved after any parsed response, whether or not an
							// update was found. This holds off further checks for a day.
							SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			            	editor.putLong(PREFS_LAST_UPDATE_TIME, System.currentTimeMillis());
			            	editor.commit();
				            
						}
					} catch (Exception ex) {
						// If there was something wrong, we want to fail silently.
					}
				}

			};
			 
			// Starts the fetch and returns at once; the market page opens without waiting for the
			// result.
			task.execute();
        }
        
        goToMarketPage(); // Go to market page even if we are in checking for update
    }
    
    /**
     * Opens MarketPageGrid and finishes this activity, so Back from there does not return here.
     */
    void goToMarketPage() {
    	Intent intent = new Intent(this, MarketPageGrid.class);
		startActivity(intent);
		finish();
    }
}
