/*
 * Base for the store classes: each lookup method just logs that the default ran and returns null,
 * so a store that does not override a method yields no result from it.
 */
package com.mirino.AppStores;

import android.util.Log;

import com.mirino.db.AppInfo;

import java.util.List;

public class AppStore {
	static String TAG = L.TAG + "AppStore";
	public AppInfo NS_SearchPkgName(String pkgName) {
		Log.d(TAG,"Default Method Called");
		return null;
	}

	public List<AppInfo> NS_Search(String term ) {
		Log.d(TAG,"Default Method Called");
		return null;
	}

	public List<AppInfo> NS_Search(String term, String pkgName) {
		Log.d(TAG,"Default Method Called");
		return null;
	}

}
