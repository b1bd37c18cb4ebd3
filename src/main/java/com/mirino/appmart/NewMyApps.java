/*
 * Shows a grid of launchable apps, followed by placeholder tiles for apps that are still
 * downloading, and handles launching and uninstalling them. refreshPackageList queries launcher
 * activities, drops hidden packages, sorts by label and stores the result in m_ril.
 * downloadStarted and downloadFinished add and remove download records in m_arl, and ImageAdapter
 * renders m_ril first and m_arl after it. A click launches the app through HCC.runex and reports
 * the click, while a long click shakes the icon and shows a close button that opens the system
 * uninstall screen. Call the constructor first, then createView (which needs the activity to build
 * the adapter), then refresh to attach the adapter and listeners.
 */
package com.mirino.appmart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirino.api.HCC;
import com.mirino.api.HDA;
import com.mirino.api.L;
import com.mirino.api.SystemPropertiesProxy;
import com.mirino.api.util;
import com.mirino.utils.ImageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Keeps per-screen state: the two tile lists, the adapter, and m_anim, the one tile currently
 * shaking.
 */
public class NewMyApps
{
	/**
	 * Packages whose tiles never get the shake and close button, so they cannot be uninstalled
	 * from this grid.
	 */
	public static List<String> dontAllowUninstallList = Arrays.asList("com.mirino.home", "com.mirino.appmart", "com.mirino.searchapp");
	public static String OEM_ACER = "Acer";
	public static String OEM_ASUS = "Asus";
	public static String OEM_APPUP = "AppUp";
	/**
	 * Packages hidden by isSystemOrRestrictedPackage unless the oem property names one of the
	 * allowed vendors.
	 */
	public static List<String> dontShowAppList = Arrays.asList("com.mirino.home", "com.mirino.searchapp");
	/**
	 * Pairs a launcher entry with its label, loaded once so that sorting and rendering do not
	 * reload it.
	 */
	public class ResolveInfoHolder
	{
		ResolveInfo ri;
		String label;
	}
	/**
	 * Tag on each tile view; ri is null for a downloading placeholder, which tells the click
	 * handlers to skip launch and uninstall.
	 */
	public class Holder
	{
		ResolveInfo ri;
		ImageView icon;
		ImageView close;
		boolean anim;
	};
	
	Context m_context;
	Activity m_activity;
	
	GridView marketgridView;
	/**
	 * Installed apps, rebuilt by refreshPackageList; they occupy grid positions 0 to size-1.
	 */
	List<ResolveInfoHolder> m_ril;
	/**
	 * Download records, shown after m_ril; they are only added by downloadStarted and removed by
	 * downloadFinished.
	 */
	List<AppRec> m_arl;
	ImageManager m_imgr;
	ImageAdapter m_data;
	/**
	 * Holder of the tile now shaking, or null; clearAnim uses it when called with null.
	 */
	Holder m_anim;	
	String host_os = "";
	String TAG = G.TAG+getClass().getSimpleName();
	private String m_version;
	private String m_guid;
	String mVersionName;
	private String oem;
	private PackageManager pm;
	public NewMyApps(Context c)
	{
		m_context = c;
		m_imgr = new ImageManager(m_context, G.CACHE_DIR);
		m_arl = new ArrayList<AppRec>();
		// System properties read once; host_os picks the click-reporting path, and version and
		// guid go into the stats User-Agent.
		host_os = SystemPropertiesProxy.get(m_context, "bst.config.hostOS");
		m_version = SystemPropertiesProxy.get(m_context, "bst.config.version");
		m_guid = SystemPropertiesProxy.get(m_context, "bst.config.guid");
		oem = SystemPropertiesProxy.get(m_context, "bst.config.oem");
		pm = c.getPackageManager();
		 // The app's own version name is sent with click statistics; "?" is used if the lookup
		 // fails.
		 try {
			 String pkg = m_context.getPackageName();
			 mVersionName = m_context.getPackageManager().getPackageInfo(pkg, 0).versionName;
		 } catch (NameNotFoundException e) {
			
			 mVersionName = "?";
		 }

	}

	/**
	 * Must run before refresh, because building ImageAdapter calls refreshPackageList, which reads
	 * m_activity.
	 */
	public void createView(Activity activity, GridView gridView)
	{
		m_activity = activity;
		// Replaces the context from the constructor with the application context, which later
		// starts the uninstall and toast.
		m_context = m_activity.getApplicationContext();
		marketgridView = gridView;
		m_data = new ImageAdapter();
	}
	/**
	 * Stops the shake and hides the close button, but only if the tile is currently animating;
	 * m_anim is cleared afterwards either way.
	 */
	public void clearAnim(Holder h)
	{
		if(h == null)
			h = m_anim;
		if(h != null && h.anim == true)
		{
			h.anim = false;
			h.close.setVisibility(View.GONE);
			h.icon.clearAnimation();
			m_anim = null;
		}
	}
	public class ImageAdapter extends BaseAdapter
	{
		public ImageAdapter()
		{
			// Fills m_ril on construction so that getCount has data before the first refresh.
			m_ril = refreshPackageList();
		}

		public int getCount()
		{			
			// Downloads are not counted while m_ril is null; for example, 3 apps and 2 downloads
			// give 5 tiles.
			return m_ril == null ? 0 : m_ril.size() + m_arl.size();
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			Holder h;
			if ( v == null )
			{
				LayoutInflater vi = (LayoutInflater)m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.app_icon_tile, null);
				h = new Holder();
			}
			else
			{
				h = (Holder)v.getTag();				
				// A recycled view may still be shaking from its old position, so the animation is
				// stopped before the view is reused.
				clearAnim(h);
			}

			ImageView imageView = (ImageView) v.findViewById(R.id.gridAppIcon);
			TextView textView = (TextView) v.findViewById(R.id.gridAppTitle);
			TextView installTextView = (TextView) v.findViewById(R.id.gridInstallStatus);
			installTextView.setVisibility(View.VISIBLE);
			// Maps grid positions onto the two lists: with 3 installed apps, position 4 becomes
			// m_arl index 4-3=1.
			if ( position < m_ril.size() )
			{
				ResolveInfoHolder rih = m_ril.get(position);
				Drawable appIcon = null;
				// An icon resource of 0 means the activity has none of its own, so the application
				// icon is used instead.
				if(rih.ri.activityInfo.icon != 0)
				{
					appIcon = pm.getDrawable(rih.ri.activityInfo.packageName, rih.ri.activityInfo.icon, null);
				}
				else
				{
					appIcon = getDefaultIconFromPackage(rih.ri.activityInfo.packageName, pm);
				}
				imageView.setImageDrawable(appIcon);
				textView.setText(rih.label);
				h.ri = rih.ri;
			}
			else
			{
				// A placeholder shows only the remote icon; the tag holds the URL for the image
				// loader and the title stays empty.
				if ( position - m_ril.size() < m_arl.size() )
				{
					int pos = position - m_ril.size();
					AppRec ar = m_arl.get(pos);
					imageView.setTag(ar.iconURL);
					m_imgr.displayImage(ar.iconURL, m_activity, imageView);
					textView.setText("");
					h.ri = null;
					
				}
			}
			h.icon = imageView;
			h.close = (ImageView) v.findViewById(R.id.close);
			// The close button carries the holder as its tag, so its click listener can find which
			// package to uninstall.
			h.close.setTag(h);
			h.anim = false;
			// The package comes from the button's tag when clicked, not from the holder captured
			// here, because recycled views get a new holder.
			h.close.setOnClickListener(new View.OnClickListener()
			{	
				Holder h;	
				@Override
				public void onClick(View v)
				{
					h = (Holder)v.getTag();
					if ( h != null )
					{
						if ( h.ri != null)
						{
							clearAnim(h);
							Intent intent = new Intent(Intent.ACTION_DELETE);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse("package:" + h.ri.activityInfo.packageName));
							m_context.startActivity(intent);
						}
					}
					
				}			
			});
			v.setTag(h);
			return v;
		}
	}
	/**
	 * Launcher activities are filtered through isSystemOrRestrictedPackage and G.APP_STORE_PKGS,
	 * then sorted by label with String.compareTo, which is case-sensitive.
	 */
	public List<ResolveInfoHolder> refreshPackageList()
	{
		// This PackageManager, from the activity, is used only to load labels; the query itself
		// uses m_context.
		PackageManager pm = m_activity.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		final List<ResolveInfo> ril = m_context.getPackageManager().queryIntentActivities(mainIntent, 0);
		m_ril = new ArrayList<ResolveInfoHolder>();
		for (final ResolveInfo ri : ril)
		{
			if (isSystemOrRestrictedPackage(ri.activityInfo.applicationInfo)) continue;
			if ( G.APP_STORE_PKGS.contains(ri.activityInfo.packageName)) continue;

			ResolveInfoHolder rih = new ResolveInfoHolder();
			rih.ri = ri;
			rih.label = ri.loadLabel(pm).toString();
			m_ril.add(rih);
		}
		Collections.sort(m_ril, new Comparator<ResolveInfoHolder>()
		{
			public int compare(ResolveInfoHolder o1, ResolveInfoHolder o2)
			{
				return o1.label.compareTo(o2.label);
			}
		});
		return m_ril;
	}

	/**
	 * Attaches the adapter and both listeners, then reloads the package list; createView must have
	 * set the grid and adapter.
	 */
	public void refresh()
	{
		marketgridView.setAdapter(m_data);
		marketgridView.setOnItemClickListener(newAppsGridViewClickListener);
		marketgridView.setOnItemLongClickListener(newMyAppsLongClickListener);
		refreshGridData();
	}
	/**
	 * Rebuilds m_ril in place and tells the grid to redraw; download records are left unchanged.
	 */
	public void refreshGridData()
	{
		refreshPackageList();
		m_data.notifyDataSetChanged();
	}
	/**
	 * Tapping a tile stops any shake first; a placeholder tile only shows a downloading toast.
	 */
	AdapterView.OnItemClickListener newAppsGridViewClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView parent, View v, int position, long id)
		{
			Holder h = (Holder)v.getTag();
			clearAnim(m_anim);
			if(h != null)
			{
				if ( h.ri == null ) {
					Toast.makeText(m_context , m_activity.getResources().getText(R.string.downloading), Toast.LENGTH_SHORT).show();
				}
				else {

					final ResolveInfo ri = h.ri;
					// When the host OS property contains MAC, the launch and the stats POST run on
					// a background thread; otherwise the app is launched and logged through HDA on
					// the calling thread.
					if(host_os != null && host_os.contains("MAC"))
					{
						new AsyncTask<String, Void, Void>()
						{
							@Override
							protected Void doInBackground(String... args)
							{
								// The arguments arrive in the order passed to execute: the package
								// first, then the activity.
								String activityName = args[1];
								String pkgName = args[0];
								HCC.runex(pkgName, activityName);
								PackageInfo packageInfo = null;
								try
								{
									packageInfo = pm.getPackageInfo(pkgName, 0);
								}
								catch (NameNotFoundException e)
								{
									e.printStackTrace();
									// uninstalled since the list was built: nothing to report
									return null;
								}
								// The User-Agent is built from a fixed product name and the
								// version and guid read in the constructor.
								String userAgent = String.format("%s/%s/%s gzip", "BlueStacks", m_version, m_guid);
								List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
								nvp.add(new BasicNameValuePair("app_name", getBase64Bytes(packageInfo.applicationInfo.loadLabel(pm).toString())));
								nvp.add(new BasicNameValuePair("app_ver", getBase64Bytes(packageInfo.versionName == null ?  "" : packageInfo.versionName) ));
								nvp.add(new BasicNameValuePair("app_pkg", getBase64Bytes(pkgName)));
								// The time is sent in whole seconds since the epoch; like every
								// field, it is Base64-encoded with getBase64Bytes.
								nvp.add(new BasicNameValuePair("user_time", getBase64Bytes(String.valueOf(System.currentTimeMillis()/1000))));
								nvp.add(new BasicNameValuePair("app_type", getBase64Bytes("app")));
								nvp.add(new BasicNameValuePair("home_app_ver", getBase64Bytes(mVersionName)));

								try
								{
									String url = L.CC_APP_CLICK_STATS;
									Map<String, String> headers = new HashMap<String, String>();
									headers.put("User-Agent", userAgent);
									headers.put("x_oem", "BlueStacks");

									// Network errors are only logged, so a failed report never
									// affects the launch that already happened.
									util.postNameValuesWithHeaders(url, nvp, headers);
								}
								catch (Exception e)
								{
									Log.d(TAG, e.toString());
								}
								return null;
							}
						}.execute(ri.activityInfo.packageName, ri.activityInfo.name);
					}
					else {
						HCC.runex(ri.activityInfo.packageName, ri.activityInfo.name);
						HDA.logAppClickToGA(m_context, ri.activityInfo.packageName, ri.activityInfo.name, "Home"+mVersionName);
					}
				}
			}
			
		}
	};
	/**
	 * A long click marks one tile as shaking and records it in m_anim, after clearing any tile
	 * that was shaking before.
	 */
	AdapterView.OnItemLongClickListener newMyAppsLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
		{
			clearAnim(m_anim);
			Holder h = (Holder)v.getTag();
			if (h.ri != null ){
				if(!dontAllowUninstallList.contains(h.ri.activityInfo.packageName))
				{
					h.anim = true;
					
					Animation shake = AnimationUtils.loadAnimation(m_context, R.anim.shake);
					v.findViewById(R.id.gridAppIcon).startAnimation(shake);
					v.findViewById(R.id.close).setVisibility(View.VISIBLE);
					m_anim = h;
				}
			}
			// Returning true consumes the long press, so no ordinary click follows it.
			return true;
		}		
	};
	
	/**
	 * The apprec extra is a semicolon-separated record with at least five fields, and the second
	 * must parse as an int or parseInt throws.
	 */
	public void downloadStarted(Intent intent)
	{
		String[] as;
		if(intent != null && intent.getAction().equalsIgnoreCase(G.DOWNLOAD_STARTED))
		{
			as = intent.getStringExtra("apprec").split(";");
			if ( as == null || as.length <= 4) return;
			AppRec ar = new AppRec(as[0], Integer.parseInt(as[1]), as[2], as[3], as[4]);
			for (int i = 0; i < m_arl.size(); i++)
			{
				// Names are compared with String.matches, so the incoming package name acts as a
				// pattern; a match means the download is already shown and nothing is added.
				if ( m_arl.get(i).pkgName.matches(ar.pkgName) != true ) continue;
				return;
			}
			m_arl.add(ar);
			m_data.notifyDataSetChanged();
		}
	}
	/**
	 * Removes the placeholder for the finished package, using the same record format and matching
	 * as downloadStarted.
	 */
	public void downloadFinished(Intent intent)
	{
		String[] as;
		if(intent != null && intent.getAction().equalsIgnoreCase(G.DOWNLOAD_FINISHED))
		{

			as = intent.getStringExtra("apprec").split(";");
			if ( as == null || as.length <= 4) return;
			AppRec ar = new AppRec(as[0], Integer.parseInt(as[1]), as[2], as[3], as[4]);
			for (int i = 0; i < m_arl.size(); i++)
			{
				if ( m_arl.get(i).pkgName.matches(ar.pkgName) != true ) continue;
				m_arl.remove(i);
				m_data.notifyDataSetChanged();
			}
			
		}
	}
	/**
	 * Returns true to hide an app. Restricted names are always hidden, dontShowAppList entries are
	 * shown only for the bluestacks, bstk or amd oem (ignoring case), and all other apps are
	 * hidden only if FLAG_SYSTEM is set.
	 */
	public boolean isSystemOrRestrictedPackage(ApplicationInfo applicationInfo) {
		boolean result = true;
		if (applicationInfo == null) {
			result = false; // null app is not an system/unallowable app
		} else if (applicationInfo.packageName.matches("com.mirino.appmart")
				|| applicationInfo.packageName.matches("com.mirino.settings")
				|| applicationInfo.packageName.matches("com.mirino.setup")
				|| applicationInfo.packageName.matches("com.mirino.appfinder")
				|| applicationInfo.packageName.matches("com.mirino.appsettings")
				|| applicationInfo.packageName.matches("mpi.v23")
				|| applicationInfo.packageName.matches("com.android.vending")) {
			// restricted packages are always hidden
		} else {
			if (dontShowAppList.contains(applicationInfo.packageName)) {
				if (oem != null && (oem.toLowerCase().equals("bluestacks")
						|| oem.toLowerCase().equals("bstk")
						|| oem.toLowerCase().equals("amd"))) {
					result = false;
				}
			} else if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				result = false;
			}
		}
		return result;
	}
	public static String getBase64Bytes(String s)
	{
		// Base64.DEFAULT adds a line break to the output. getBytes uses the platform default
		// charset.
		return  Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
	}

	/**
	 * Loads the application-level icon when the activity declares none; GET_META_DATA is passed to
	 * the lookup, and the icon does not need that flag.
	 */
	private Drawable getDefaultIconFromPackage(String packageName, PackageManager pm)
	{
		ApplicationInfo appInfo = null;
		try
		{
			appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		}
		catch (NameNotFoundException e)
		{
			Log.e(TAG, "in getDefaultIconFromPackage, packageName : "+packageName);
			e.printStackTrace();
		}
		// If the package lookup failed, the tile shows no icon.
		return appInfo == null ? null : appInfo.loadIcon(pm);
	}
}
