/*
 * Searches GetJar's website for apps and reports matches that have direct APK links to the AM
 * server. Search first discovers the site's search form URL from the home page and caches it in a
 * static field. It then posts the query and scrapes the result blocks. updateAppsMatch visits each
 * app page on a background thread to find its download link. Lookup by package name returns null.
 */
package com.mirino.AppStores;

import android.util.Log;

import com.mirino.api.AM;
import com.mirino.api.util;
import com.mirino.db.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetJar extends AppStore {
	static String TAG = L.TAG + "GetJar";

	static String GJ_BASE = "http://www.getjar.com";
	/**
	 * Null until the first Search reads it from the home page; a failed read leaves it null, so
	 * the next call tries again.
	 */
	static String GJ_SEARCH_URL = null;

	public AppInfo NS_SearchPkgName(String pkgName) {
		return SearchPkgName(pkgName);
	}

	public List<AppInfo> NS_Search(String term ) {
		return Search(term);
	}

	public List<AppInfo> NS_Search(String term, String pkgName) {
		List<AppInfo> ail = Search(term);
		if (pkgName != null && ail != null && !ail.isEmpty()) {
			String gj = "";
			for (AppInfo ai : ail) {
				gj += ";" + ai.gj;
			}
			AM.updateSearchResult(pkgName,"gj", gj);
		}
		return ail;
	}

	public static AppInfo SearchPkgName(String pkgName) {
		return null;
	};

	public static String linkID(String pkgName, AppInfo ai) {
		return AM.gjLinkID(pkgName, ai.gj);
	}

	private static void updateAppsMatch(final List<AppInfo> ail) {
		if (!ail.isEmpty()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String gj = "#id;pkgName;pkgver;pathtoapk;imageurl;name";
						for (AppInfo ai : ail) {
							String UA = "Mozilla/5.0 (X11; U; Linux i686; en-US) AppleWebKit/534.16 (KHTML, like Gecko) Chrome/10.0.648.127 Safari/534.16";
							String res = util.getResponseWithUA(ai.omURL, UA);
							// The download link is the action of the form inside the product body;
							// only links ending in "apk" are posted, and one failed fetch drops
							// the whole batch.
							String durl = Jsoup.parse(res).select("div.prod_gg_bdy > form").attr("action");

							if (durl.endsWith("apk")) {
								gj += "\n" + ai.gj + ";" + ai.pkgName + ";" + "0;" + durl + ";" + ai.imgURL + ";" + ai.name;
							}
						}
						AM.gjPostAppInfo(gj);
					} catch (Exception e) {
						Log.d(TAG, "updateAppsMatch failed: " + e.toString());
					}
				}
			}).start();
		}
	}

	public static List<AppInfo> Search(String term) {
		List<AppInfo> m_ail = new ArrayList<AppInfo> ();
		String UA = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_3) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.56 Safari/535.11";
		if (GJ_SEARCH_URL == null) {
			try {
				String res = util.getResponseWithUA(GJ_BASE , UA);
				Document doc = Jsoup.parse(res);
				// attr reads the action of the first form on the page.
				GJ_SEARCH_URL = GJ_BASE + doc.select("form").attr("action");
				Log.d(TAG, "GetJar Search URL: " + GJ_SEARCH_URL);
			} catch (Exception e) {
				Log.d(TAG, "Failed to get Getjar Search URL e=" + e.toString());
				return null;
			}
		}

		try {
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("query",term));
			String res = util.postDataWithUA(GJ_SEARCH_URL, nvp, UA);
			Document doc = Jsoup.parse(res);
			Elements links = doc.select("div.free_app_logo");
			int i=0;
			for (Element l : links) {
				// The first logo block is skipped; counting that block, i reaches 11 after the
				// tenth app, so at most ten apps are returned.
				if (i++ == 0)
					continue;
				AppInfo app = new AppInfo();
				app.imgURL = l.select("img").attr("src");
				app.name = l.parent().select("a.free_app_name").text();
				String u = l.parent().select("a.free_app_name").attr("href");
				app.omURL = GJ_BASE + u;
				app.durl = app.omURL;
				// The ID is the third segment of the href split on "/"; a leading "/" makes the
				// first segment empty, so "/x/y/z" gives "y".
				app.gj = u.split("/")[2];
				m_ail.add(app);
				if (i > 10)
					break;
			}

			updateAppsMatch(m_ail);

			return m_ail;

		} catch(Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Failed ..." + e.toString());
			m_ail = null;
		}
		return m_ail;
	}

}
