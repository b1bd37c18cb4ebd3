/*
 * Scrapes Google Play app pages and search results into AppInfo records, caches them in a shared
 * static AppsDB when one is set, and posts them to the AM server. SearchPkgName serves a package
 * from the database when its similar list is stored. Otherwise it calls scrapePkgInfo, which fills
 * the given AppInfo and appends the related apps shown on the page. Search scrapes the listing the
 * same way, and both report through updateAppsMatch.
 */
package com.mirino.AppStores;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.mirino.api.AM;
import com.mirino.db.AppInfo;
import com.mirino.db.AppsDB;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GoogleMarket extends AppStore {
	static String TAG = L.TAG + "GoogleMarket";

	static String GMS_BASE = "https://play.google.com";
	static String GMS_URL = GMS_BASE + "/store/apps/details?id=";

	static String GMS_SUGGEST = "http://market.android.com/suggest/SuggRequest?json=1&query=angry%20birds&hl=en&gl=US";
	static String GMS_SEARCH = GMS_BASE + "/store/search?q=";

	/**
	 * Shared by all instances and static methods; the database steps are skipped while it is null,
	 * except in loadDBInfo, which needs it set.
	 */
	static AppsDB m_db;

	static boolean m_refresh;

	public AppInfo NS_SearchPkgName(String pkgName) { 
		return SearchPkgName(pkgName);
	}

	public List<AppInfo> NS_Search(String term) {
		return Search(term);
	}

	public List<AppInfo> NS_Search(String term, String pkgName) {
		List<AppInfo> ail = Search(term);
		if (pkgName != null && ail != null && !ail.isEmpty()) {
			String gm = "";
			for (AppInfo ai : ail) {
				gm += ";" + ai.pkgName;
			}
			AM.updateSearchResult(pkgName,"gm", gm);
		}
		return ail;
	}

	public static void setAppsDB(AppsDB db) {
		m_db = db;
	}

	/**
	 * Background task that reads every stored app by walking an unfiltered cursor until getNext
	 * returns null, then closes the cursor; setAppsDB must have been called first.
	 */
	public class loadDBInfo extends AsyncTask<String, Void, ArrayList<AppInfo>> {

		protected ArrayList<AppInfo> doInBackground(String ... urls) {
			ArrayList<AppInfo> res = new ArrayList<AppInfo>();
			Cursor c = m_db.getCursor(null);
			AppInfo ai = m_db.getNext(c);
			while (ai != null) {
				res.add(ai);
				ai = m_db.getNext(c);
			}
			c.close();
			return res;
		}

		protected void onPostExecute(ArrayList<AppInfo> res) {
		}
	}

	public static void updateAppsMatch(List<AppInfo> ail) {
		if (!ail.isEmpty()) {
			String gm = "#pkgname;pkgver;pathtoapk;imageurl;name";
			for (AppInfo ai : ail) {
				// One line per app, with the version fixed at 0 and omURL as the path.
				gm += "\n" + ai.pkgName + ";" + "0;" + ai.omURL + ";" + ai.imgURL + ";" + ai.name;
			}
			AM.gmPostAppInfo(gm);
		}
	}

	public static AppInfo SearchPkgName(String pkgName) {
		AppInfo ai = null;

		Log.d(TAG, "getPkgInfo:" + pkgName);
		if (m_db != null) {
			Cursor c = m_db.getCursor(pkgName);
			ai = m_db.getNext(c);
			if (c != null) c.close();
		}
		// A stored app counts only if it has its similar list; otherwise the app is scraped again
		// and the scraped copy is added to the database.
		if (ai == null || ai.similar == null) {
			ai = new AppInfo();
			ai.pkgName = pkgName;
			List<AppInfo> ail = scrapePkgInfo(ai);
			if (ail == null) {
				ai = null;
			} else if (ail != null) {
				// scrapePkgInfo puts the requested app first in its list.
				ai = ail.get(0);
				if (ai != null) {
					if (m_db != null) m_db.add(ai);
					updateAppsMatch(ail);
				}
			}
		} else {
			Log.d(TAG, "found in db:" + pkgName);
			List<AppInfo> ail = new ArrayList<AppInfo>();
			ail.add(ai);
			// The stored similar list holds colon-separated package names; each one is looked up
			// in the database and logged when found.
			String sg[] = ai.similar.split(":");
			for (String p : sg) {
				Cursor c = m_db.getCursor(p);
				AppInfo ai2 = m_db.getNext(c);
				if (c != null) c.close();
				if (ai2 != null) {
					ail.add(ai2);
					Log.d(TAG, pkgName + "-->" + ai2.pkgName);
				}
			}

		}
		return ai;
	}

	/**
	 * Fills ai in place with name, icon and store URL, puts it first in the returned list, then
	 * appends each related-app snippet; returns null if fetching or parsing fails.
	 */
	public static ArrayList<AppInfo> scrapePkgInfo(AppInfo ai) {
		ArrayList<AppInfo> ail = new ArrayList<AppInfo>();
		String pkgName = ai.pkgName;
		try {
			Document doc = Jsoup.connect(GMS_URL + pkgName).get();
			ai.name = doc.select("h1.doc-banner-title").text();
			ai.imgURL = doc.select("div.doc-banner-icon > img").attr("src");
			ai.pkgName = pkgName;
			ai.marketURL = GMS_URL + pkgName;
			ail.add(ai);
			Log.d(TAG, "Scraped: " + pkgName);

			Elements links = doc.select("div.app-left-column-related-snippet-container.rendered-app-snippet");
			String similar1 = "";
			String similar2 = "";
			String similar3 = "";
			for (Element l : links) {
				// The section type sits on the snippet's great-grandparent and decides which of
				// the three groups gets the package.
				String cat = l.parent().parent().parent().attr("data-analyticsid");
				String base = "https://market.android.com";
				String a_imgurl = l.select("img.app-snippet-thumbnail").attr("src").toString();
				String a_url = base + l.select("a.app-snippet-thumbnail").attr("href").toString();
				String a_name = l.select("a.common-snippet-title").attr("title").toString();
				String a_pkg = l.attr("data-docid").toString();

				// Installs and rating come from the snippet itself; a snippet without them gets "".
				String a_downloads = l.select("dl.doc-metadata-list").select("dt:contains(Installs:) + dd").text();
				String a_rating = l.select("dl.doc-metadata-list").select("dt:contains(Rating:) + dd").select("div").attr("title").toString();

				AppInfo snippet = new AppInfo(a_name, a_url, a_imgurl, a_pkg, a_downloads, a_rating);
				if (m_db != null) {
					m_db.add(snippet);
				}
				ail.add(snippet);
				ai.addSimilar(snippet.pkgName);

				if (cat.contains("more-from-developer")) {
					// Groups build up as ":"-prefixed names, so developer apps "a" and "b" give
					// ":a:b".
					similar1 = similar1 + ":" + snippet.pkgName;
				} else if (cat.contains("related")) {
					similar2 = similar2 + ":" + snippet.pkgName;
				} else if (cat.contains("users-also-installed")) {
					similar3 = similar3 + ":" + snippet.pkgName;
				}
			}
			// matches("") is true only for an empty string, so a group with no apps is stored as
			// null.
			if (similar1.matches("")) {
				similar1 = null;
			}
			ai.sg1 = similar1;

			if (similar2.matches("")) {
				similar2 = null;
			}
			ai.sg2 = similar2;

			if (similar3.matches("")) {
				similar3 = null;
			}
			ai.sg3 = similar3;
		} catch(Exception e) {
			Log.e(TAG, "scraping failed for " + GMS_URL + pkgName);
			ail = null;
		}
		return ail;
	}

	public static List<AppInfo> Search(String s) {
		// Single-argument URLEncoder.encode uses the platform default charset.
		String url = GMS_SEARCH + URLEncoder.encode(s) + "&c=apps";
		Log.d(TAG, url);
		ArrayList<AppInfo> ail = new ArrayList<AppInfo>();
		try {
			Elements links = Jsoup.connect(url).get().select("li.search-results-item");
			int i=0;
			for (Element l : links) {
				String a_url = GMS_BASE + l.select("a.title").attr("href").toString();
				String a_name = l.select("a.title").attr("title").toString();
				String a_imgurl = l.select("a.thumbnail > img").attr("src").toString();
				String a_pkg = l.attr("data-docid").toString();
				AppInfo ai = new AppInfo(a_name, a_url, a_imgurl, a_pkg);
				if (m_db != null) {
					m_db.add(ai);
				}
				ail.add(ai);
				i++;
			}
			updateAppsMatch(ail);
		} catch(Exception e) {
			Log.d(TAG, e.toString()); 
			// A failed fetch gives null, while a page with no results gives an empty list, which
			// updateAppsMatch skips.
			ail = null;
		}
		return ail;
	}
}
