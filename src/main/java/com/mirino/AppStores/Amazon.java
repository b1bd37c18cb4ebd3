/*
 * Looks up and searches Android apps on Amazon's web store, turns the pages into AppInfo records
 * and reports them to the AM server. SearchPkgName follows the redirect of a package-name link to
 * read the ASIN. Search scrapes the search result page and posts the matches through
 * updateAppsMatch. NS_Search with a package name also records the result IDs against that package.
 * Failures are logged and become null.
 */
package com.mirino.AppStores;

import android.util.Log;

import com.mirino.api.AM;
import com.mirino.db.AppInfo;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Amazon extends AppStore {
	static String TAG = L.TAG + "Amazon";

	public AppInfo NS_SearchPkgName(String pkgName) {
		return SearchPkgName(pkgName);
	}

	public List<AppInfo> NS_Search(String term ) {
		return Search(term);
	}

	public List<AppInfo> NS_Search(String term, String pkgName) {
		List<AppInfo> ail = Search(term);
		if (pkgName != null && ail != null && !ail.isEmpty()) {
			String az = "";
			for (AppInfo ai : ail) {
				// Each ID gets a leading separator, so IDs "A1" and "B2" give ";A1;B2".
				az += ";" + ai.az;
			}
			AM.updateSearchResult(pkgName,"az", az);
		}
		return ail;
	}

	// If az ID for a pkgName is already known (from previous search)
	public static String AZ_PKGINFO = "http://www.amazon.com/gp/mas/dl/android?p=";

	private static void updateAppsMatch(final List<AppInfo> ail) {
		if (!ail.isEmpty()) {
			String az = "#asin;pkgName;ver;pathtoapk;imageurl;name";
			for (AppInfo ai : ail) {
				// Records are separated by a blank line; the version is fixed at 0, and the ASIN
				// fills both the first column and the path column.
				az += "\n\n" + ai.az + ";" + ai.pkgName + ";" + "0;" + ai.az + ";" + ai.imgURL + ";" + ai.name;
			}
			AM.azPostAppInfo(az);
		}
	}

	public static AppInfo SearchPkgName(String pkgName) {
		AppInfo ai = new AppInfo();
		URL u;
		ai.pkgName = pkgName;
		String fqdn = AZ_PKGINFO + pkgName;
		try {
			URLConnection con = new URL(fqdn).openConnection();
			Log.d(TAG, "orignal url: " + con.getURL());
			con.connect();
			Log.d(TAG, "connected url: " + con.getURL());
			// Opening the input stream performs the request, so only after this does getURL report
			// where the redirects ended.
			InputStream is = con.getInputStream();
			Log.d(TAG, "redirected url: " + con.getURL());
			is.close();
			u = con.getURL();
			if (u.getPath().contains("/gp/product")) {
				// The ASIN is the segment after "/gp/product/", also in a path like
				// "/x/gp/product/B00ABC". The ASIN also serves as the download reference.
				ai.az = u.getPath().split("/gp/product/")[1].split("/")[0] + ";" + ai.pkgName + ";;";
				ai.durl = ai.az;
			} else {
				ai = null;
			}
		} catch(Exception e) {
			Log.d(TAG, "e=" + e.toString());
			ai = null;
		}
		return ai;
	}

	public static List<AppInfo> Search(String term) {
		String AZ_BASE = "http://www.amazon.com";
		String AZ_URL = AZ_BASE + "/s/ref=nb_sb_noss_1?url=search-alias%3Dmobile-apps&field-keywords=";
		List<AppInfo> m_ail = new ArrayList<AppInfo> ();

		try {
			String url = AZ_URL + URLEncoder.encode(term);
			Elements links = Jsoup.connect(url).get().select("div.result");
			int i=0;
			for (Element l : links) {
				AppInfo app = new AppInfo();
				app.az = l.attr("name");
				app.name = l.select("a.title").text();
				app.imgURL = l.select("img").attr("src");
				app.omURL = l.attr("name");
				m_ail.add(app);
				// Stops after the eleventh result, because i reaches 11 once that result is added.
				if (++i > 10)
					break;
			}
			updateAppsMatch(m_ail);
			return m_ail;

		} catch(Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Failed ..." + e.toString());
			// Any network or parse failure yields null, while a page with no results gives an
			// empty list, which updateAppsMatch skips.
			m_ail = null;
		}
		return m_ail;
	}
}
