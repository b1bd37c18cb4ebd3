package com.mirino.api;

import android.util.Log;

public class HCC{
	public static String TAG = L.TAG + "HCC";
	
	public static String SERVER_URL = "http://127.0.0.1:9999";
 	public static String CHANGE_MODE_URL = SERVER_URL+"/";
 	public static String NOTIFICATION_START_APP = "com.mirino.action.START_APP";
 	
 	public static int SCREEN_ORIENTATION_BST_PORTRAIT = 11;
 	public static int SCREEN_ORIENTATION_BST_LANDSCAPE = 12; 
 	public static int SCREEN_ORIENTATION_BST_PORTRAIT_FULL = 13; 
 	public static int SCREEN_ORIENTATION_BST_LANDSCAPE_SMALL = 14;
 	
 	public static String NOTIFICATION_CRASH = "com.mirino.action.CRASH_NOTIFICATION";
 	
 	public static String ACTION_INSTALL_APP = "com.mirino.action.INSTALL_APP";
  	
 	static public void setAppMode(String mode){
 		try{
			 String url = CHANGE_MODE_URL+mode;
			 
			 util.getResponse(url);
 		}catch(Exception e){
 			Log.d(TAG, e.toString());
 		}
	}
 	
 	public static String RUNEX_URL = SERVER_URL+"/runex";
 	static public void runex(String pkgName, String activity){
 		try{
			 // For package com.a and activity Main the url is SERVER_URL/runex+com.a/Main. Neither
			 // part is URL-encoded.
			 String url = RUNEX_URL+"+"+pkgName+"/"+activity;
			 util.getResponse(url);
		}catch(Exception e){
			Log.d(TAG, e.toString());
		}
 	}
 	
}
