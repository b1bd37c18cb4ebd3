/*
 * Opens an app's details page in the device market app when one is found, and otherwise sends the
 * user to the server's amiurl page. Market presence is checked on each construction and stored in
 * the static m_market, so every instance uses the result of the latest construction.
 * get3rdPartyMarketConnector downloads an APK into L.CACHE_DIR through getApk and installs it when
 * the download yields a path.
 */
package com.mirino.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

public class GoogleMarketHelper {

	Context m_context;
	Handler m_handler;
	static boolean m_market = false;

	public GoogleMarketHelper(Context c) {
		m_context = c;
		m_market = isMarketInstalled();
	}

	public boolean isMarketInstalled() {
		Intent in = new Intent();
		in.setAction(Intent.ACTION_VIEW);
		in.setData(Uri.parse("market://details?id=com.rovio.angrybirds"));
		PackageManager pManager = m_context.getApplicationContext()
				.getPackageManager();
		List<ResolveInfo> acti = pManager.queryIntentActivities(in, 0);
		// The market counts as installed when any activity that resolves a market details link
		// belongs to a package whose name contains "vending".
		if (acti != null && acti.size() > 0) {
			Iterator<ResolveInfo> ris = acti.iterator();
			while (ris.hasNext()) {
				ResolveInfo ri = ris.next();
				Log.d("Blue.FilterOut", ri.activityInfo.packageName + ":"
						+ ri.activityInfo.name);
				if (ri.activityInfo.packageName.contains("vending")) {
					Log.d("Blue.FilterOut", "market installed");
					return true;
				}
			}
		}
		Log.d("Blue.FilterOut", "market not installed");
		return false;
	}

	/**
	 * root is not used; the download always starts from the fixed URL.
	 */
	public void get3rdPartyMarketConnector(String root) {
		new getApk().execute("https://multi-apk-installer.googlecode.com/files/MPI.apk");
	}

	public boolean getApp(String pkg) {
		if (m_market) {
			try {
				// When Rooted.isRooted() holds, the details activity is started through a shell am
				// command; otherwise it is started through a VIEW intent bound to the market
				// package.
				if (Rooted.isRooted()) {
					Log.d("Blue.FilterOut", "privileged access");
					Rooted.exec("am start -n com.android.vending/.TabbedAssetInfoActivity -d market://details?id="
							+ pkg);
				} else {
					Log.d("Blue.FilterOut", "normal access");
					Intent marketIntent = new Intent("android.intent.action.VIEW");
					marketIntent.setPackage("com.android.vending");
					marketIntent.setData(Uri.parse("market://details?id=" + pkg));
					m_context.startActivity(marketIntent);
				}
			} catch (Exception e) {
				Toast.makeText(m_context, "Please install google market (Click Markets)", Toast.LENGTH_SHORT).show();
			}
		} else {
			Log.d("Blue.FilterOut", "sending intent for ami");
			Intent i = new Intent(new Intent("android.intent.action.VIEW",
					Uri.parse(com.mirino.api.L.CC_BASE + "/amiurl")));
			m_context.startActivity(i);
			return false;
		}
		// True means the market path was taken, even if starting it threw and only the toast was
		// shown.
		return true;
	}

	public class getApk extends DownloadURL {
		public getApk() {
			super(L.CACHE_DIR);
		}

		@Override
		protected void onPostExecute(String f) {
			if (f != null) {
				Misc.installAPK(f, m_context);
			}
		}
	}
}
