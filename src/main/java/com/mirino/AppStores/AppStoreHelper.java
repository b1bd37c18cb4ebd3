/*
 * Combines per-store app data cached on the AM server into AppInfo objects, and falls back to live
 * scraping when the server has nothing. The server returns a map keyed by store code ("om", "gm",
 * "gj", "az") whose values are semicolon-separated records; GetPkgInfo and SearchPackage parse
 * these, and GetSimilar parses an "info" list. When the server sets refresh to "true", background
 * threads query the stores again.
 */
package com.mirino.AppStores;

import android.util.Log;

import com.mirino.api.AM;
import com.mirino.db.AppInfo;
import com.mirino.db.AppsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppStoreHelper {
	AppsDB m_db;

	public void setAppsDB(AppsDB db) {
		m_db = db;
	}


	/**
	 * Builds one AppInfo from the server's per-store records. The gm record has first say on name
	 * and icon; the download URL comes from om, or else from a gj URL ending in "apk". Returns
	 * null when the server has no entry and the scraping fallback finds nothing.
	 */
	public AppInfo GetPkgInfo(String pkgName) {
		AppInfo ai = null;
		try {
			Map<String, String> map;
			map = AM.getAppInfo(pkgName);
			if (map != null) {
				ai = new AppInfo();
				ai.om = map.get("om");
				ai.az = map.get("az");
				ai.gm = map.get("gm");
				ai.gj = map.get("gj");
				String refresh = map.get("refresh");

				if (ai.gm != null) {
					String arr[]  = ai.gm.split(";");
					ai.pkgName = arr[0];
					ai.durl = null;
					ai.ver = 0;
					ai.imgURL = arr[3];
					ai.name = arr[4];
				}

				if (ai.om != null) {
					String[] arr = ai.om.split(";");
					// An om record is pkgName;ver;url;icon;name, so index 2 becomes both the store
					// page and the download URL.
					ai.omURL = arr[2];
					ai.durl = ai.omURL;
					if (ai.name == null) {
						ai.pkgName = arr[0];
						ai.ver = Integer.parseInt(arr[1]);
						ai.imgURL = arr[3];
						ai.name = arr[4];
					}
				}

				if (ai.durl == null && ai.gj != null) {
					String arr[] = ai.gj.split(";");
					String url = arr[3];
					if (url.toLowerCase().endsWith("apk")) {
						ai.durl = arr[3];
					}
				}

				if (ai.durl == null && ai.az == null) {
				}

				// refresh must be present; if it is missing, the thrown exception is caught and ai
				// is returned as built so far.
				if (refresh.matches("true") == true) {
					refreshPkgInfo(pkgName);
				}
			}
			if (ai == null || ai.durl == null) {
				// Scraping runs only when the server had no record at all; a record without a
				// download URL is returned as it is.
				if (map == null) {
					ai = GoogleMarket.SearchPkgName(pkgName);
					if (ai != null) {
						AppInfo om = OneMobile.SearchPkgName(pkgName);
						if (om != null) {
							ai.omURL = om.omURL;
							ai.durl = ai.omURL;
						}
					} else {
						ai = null;
					}
				}
			}
		} catch(Exception e) {
			Log.d(L.TAG, "GetPkgInfo Failed: " + e.toString());
		}
		return ai;
	}

	/**
	 * Parses the server's matches for a package into one list per store code, with null for a
	 * store the server has no entry for. Returns null when the package name, app name or server
	 * reply is missing.
	 */
	public Map<String, List<AppInfo>> SearchPackage(AppInfo ai2) {
		Map<String, List<AppInfo>> map_ail = new HashMap<String, List<AppInfo>>();
		try {
			if (ai2.pkgName == null) {
				return null;
			}
			if (ai2.name == null) {
				return null;
			}
			Map<String, String> am = AM.searchPkg(ai2.pkgName);
			if (am == null) {
				return null;
			}

			/* Avoiding Duplicate Code */
			String arr[] = { "om", "gj", "az", "gm"};
			for (String k : arr) {
				/* Field offsets: om and gm start at 0, gj and az at 1 */
				int offset;
				if (k.matches("om") || k.matches("gm")) {
					offset = 0;
				} else {
					offset = 1;
				}

				List<AppInfo> ail = null;
				if (am.get(k) == null) {
					map_ail.put(k,ail);
				} else {
					ail = new ArrayList<AppInfo>();
					String arr1[] = am.get(k).split("\\n");
					for (String l: arr1) {
						AppInfo ai = new AppInfo();
						// Example for az with offset 1: "B0;com.a;0;B0;img;Name" gives pkgName
						// "com.a", ver 0, durl "B0", icon "img" and name "Name"; a line with fewer
						// than offset + 5 fields is skipped.
						String str[] = l.split(";");
						if (str.length > offset + 4) {
							ai.gj = ai.az = str[0];
							ai.pkgName = str[offset + 0];
							ai.ver = Integer.parseInt(str[offset + 1]);
							ai.durl = str[offset + 2];
							ai.imgURL = str[offset + 3];
							ai.name = str[offset + 4];
							ail.add(ai);
						}
					}
					map_ail.put(k,ail);
				}
			}

			if (am.get("refresh").matches("true")) {
				refreshPkgSearch(ai2.name, ai2.pkgName);
			}

		} catch(Exception e) {
			Log.d(L.TAG, "SearchPkg Failed: " + e.toString());
		}
		return map_ail;
	}

	/**
	 * Reads similar apps as pkgName;ver;durl;icon;name lines; if the server has none, it scrapes
	 * Google Play on this thread and sends the result to the server in the background.
	 */
	public List<AppInfo> GetSimilar(String pkgName) {
		Map<String, String> am = AM.getSimilar(pkgName,null,null,null);
		List<AppInfo> ail = null;
		try {
			if (am != null && am.get("info") != null) {
				ail = new ArrayList<AppInfo>();
				String arr1[] = am.get("info").split("\\n");
				for (String l: arr1) {
					AppInfo ai = new AppInfo();
					String str[] = l.split(";");
					if (str.length > 4) {
						ai.pkgName = str[0];
						ai.ver = Integer.parseInt(str[1]);
						ai.durl = str[2];
						ai.imgURL = str[3];
						ai.name = str[4];
						ail.add(ai);
					}
				}
			}
			if (ail == null) {
				AppInfo ai = new AppInfo();
				ai.pkgName = pkgName;
				ail = GoogleMarket.scrapePkgInfo(ai);
				refreshSimilar(ail);
			} else {
				if (am.get("refresh").matches("true")) {
					refreshSimilar(pkgName);
				}
			}
		} catch(Exception e) {
			Log.d(L.TAG, "GetSimilar Failed: " + e.toString());
		}
		return ail;
	}

	public void refreshSimilar(final List<AppInfo> ail) {
		new Thread(new Runnable() {
			public void run() {
				try {
					AppInfo ai = ail.get(0);
					// The first list entry is the scraped app itself, whose sg1 to sg3 hold the
					// similar-app groups.
					AM.getSimilar(ai.pkgName,ai.sg1,ai.sg2,ai.sg3);
					GoogleMarket.updateAppsMatch(ail);
				} catch(Exception e) {
					Log.d(L.TAG, "refreshSimilar failed:e=" + e.toString());
				}
			}
		}).start();
	}

	public void refreshSimilar(final String pkgName) {
		new Thread(new Runnable() {
			public void run() {
				try {
					AppInfo ai = new AppInfo();
					ai.pkgName = pkgName;
					List<AppInfo> ail = GoogleMarket.scrapePkgInfo(ai);
					// scrapePkgInfo filled sg1 to sg3 on ai itself, which is why ai is read after
					// the scrape.
					AM.getSimilar(pkgName,ai.sg1,ai.sg2,ai.sg3);
					GoogleMarket.updateAppsMatch(ail);
				} catch(Exception e) {
					Log.d(L.TAG, "refreshSimilar failed:e=" + e.toString());
				}
			}
		}).start();
	}

	public void refreshPkgInfo(final String pkgName) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Both lookups run on a worker thread only for their side effects; their
					// results are dropped.
					OneMobile.SearchPkgName(pkgName);
					GoogleMarket.SearchPkgName(pkgName);
				} catch(Exception e) {
					Log.d(L.TAG, "refreshPkgInfo failed:e=" + e.toString());
				}
			}
		}).start();
	}

	public void refreshPkgSearch(final String term, final String pkgName) {
		if (term != null && pkgName != null) {
			new Thread(new Runnable() {
				public void run() {
					try {
						// Stores are queried one after another on one thread, so an exception in
						// one skips those after it.
						new OneMobile().NS_Search(term, pkgName);
						new GoogleMarket().NS_Search(term, pkgName);
						new GetJar().NS_Search(term, pkgName);
						new Amazon().NS_Search(term, pkgName);
					} catch(Exception e) {
						Log.d(L.TAG, "refreshPkgSearch failed:e=" + e.toString());
					}
				}
			}).start();
		}
	}
}
