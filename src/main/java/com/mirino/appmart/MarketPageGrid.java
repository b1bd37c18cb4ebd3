/*
 * Shows a grid of store apps read from a JSON catalogue and lets the user switch between them with
 * category buttons. onCreate configures the views from OEM system properties, registers broadcast
 * receivers and starts a background service; onStart reads further properties and calls
 * createButtons. createButtons loads the categories JSON off the UI thread, binds each category to
 * a layout button whose tag holds its comma-joined category ids, then fires a simulated click.
 * onClick marks the chosen button, reports real taps to a stats endpoint, and either refreshes the
 * grid built by NewMyApps (ids containing "-2") or runs AppListDownloaderAsync, which caches the
 * full catalogue in the static allApps, filters it and installs a GridAdapter. Tapping a tile
 * launches an installed app or passes the app's details to an app-finder activity.
 */
package com.mirino.appmart;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mirino.api.HDA;
import com.mirino.api.L;
import com.mirino.api.SystemPropertiesProxy;
import com.mirino.api.util;
import com.mirino.utils.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that both the category buttons and the dummy button built in
 * createButtons route through the same onClick.
 */
public class MarketPageGrid extends Activity implements View.OnClickListener
{
    String TAG = "MarketPage";
    /**
     * Format patterns filled by getAppCategoriesJsonFileName and getAppListJsonFileName with a
     * fixed token.
     */
    public static final String APP_LIST_CAT_JSON_PLACEHOLDER = "categories_%s.json";
    public static final String APP_LIST_COVER_JSON_PLACEHOLDER = "Apps_%s.json";

    /**
     * Prefixed to the catalogue file names and to each app's icon path; the result is the key
     * handed to MyContentProvider.getResource and ImageDownloader.download.
     */
    public static final String APP_BASE_URL = "http://vendor.example/apps/";
    public static final String APP_BASE_DIR = "assets/";

    public final String APP_ALL = "all";
    public final String APP_APPS = "apps";
    public final String APP_GAMES = "games";

    /**
     * Read once in onCreate and compared case-insensitively; it decides whether the category bar,
     * ratings and logo appear, and whether onStart may quit the frontend.
     */
    private String oem;
    /**
     * m_version and m_guid are filled in onStart and form the User-Agent sent by
     * registerCategoryClick.
     */
    private String m_version;
    private String m_guid;
    private String hostOs;
    /**
     * Sent in stats and search-click logging as "Home" plus this value; set to "?" when the
     * package info lookup fails.
     */
    private String mHomeVersion;

    /**
     * Static, so the parsed catalogue is loaded once per process and reused by every later filter
     * and by JavaScriptInterface; it stays null until the first successful AppListDownloaderAsync
     * run.
     */
    private static List<App> allApps = null;
    private Resources resources;
    private GridView gridView;
    private PackageManager pm;
    private ImageDownloader imageDownloader;
    /**
     * For the matching hosts, the first onStart only sets this flag and each later onStart asks
     * HDA to quit the frontend.
     */
    private boolean mResumed = false;

    /**
     * True only for three specific OEM values; when false the category bar is hidden and the
     * initial category is always "-2".
     */
    private boolean showCategoryBar = false;
    private boolean showRatings = true;
    private ImageButton searchButton;
    /**
     * Tag string of the last selected category; createButtons reuses it for its simulated click,
     * so each onStart reselects what the user last chose.
     */
    private String selectedCategory = null;
    /**
     * Rebuilt on every createButtons call. ButtonData has no equals or hashCode, so keys match by
     * identity and onClick simply walks every entry.
     */
    private static Map<ButtonData, ImageButton> buttons;
    /**
     * Maps a comma-joined id string back to its category name key; written on the background
     * thread in createButtons and read by registerCategoryClick.
     */
    private Map<String, String> categoryMap;
    /**
     * Set just before the simulated click so that click is not reported as a user tap; onClick
     * clears it again.
     */
    private boolean programmaticClick = false;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        oem = SystemPropertiesProxy.get(getApplicationContext(), "bst.config.oem");
        // Any of these three OEM values turns the category bar on.
        if (oem != null && (oem.toLowerCase().equals("bluestacks") || oem.toLowerCase().equals("bstk") || oem.toLowerCase().equals("amd")))
        {
            showCategoryBar = true;
        }

        /* show oem logo in case of amd */
        setContentView(R.layout.market_tile_apps);
        // For this OEM value the rating bars are hidden in every tile and the OEM logo is shown.
        if (oem != null && oem.toLowerCase().equals("amd"))
        {
            showRatings = false;
            ImageView oemLogo = (ImageView)findViewById(R.id.oem_logo);
            oemLogo.setVisibility(View.VISIBLE);
        }
        if (!showCategoryBar)
        {
            LinearLayout categoryBarHolder = (LinearLayout) findViewById(R.id.categoryBarHolder);
            categoryBarHolder.setVisibility(View.GONE);
        }
        resources = this.getResources();

        /* Ensures that there is no "eye sore" at the startup. */
        gridView = (GridView) findViewById(R.id.marketGrid);
        // While the grid has no adapter (onClick clears it before each load), the loading image is
        // shown in its place.
        gridView.setEmptyView(findViewById(R.id.loadingImage));

        // GL mode counts as on only when the property is exactly "1"; the "-1" default leaves it
        // off. getAppFromJson uses this to drop apps built for the other mode.
        isGLEnabled = SystemPropertiesProxy.get(getApplicationContext(), "bst.config.GlMode", "-1").equals("1");

        searchButton = (ImageButton) findViewById(R.id.searchAppsButton);
        searchButton.setOnClickListener(searchButtonOnClickListener);

        pm = getPackageManager();

        // Holds the "appsInstalled" counter kept by the package receiver and read by
        // getInstalledAppCountFromPrefs.
        prefs = new Prefs(getApplicationContext(), "newhome");

        imageDownloader = new ImageDownloader(BitmapFactory.decodeResource(resources, R.drawable.icon), resources);

        // NewMyApps sets up its own view on the same gridView; it supplies the "-2" category and
        // is refreshed on package and refresh broadcasts.
        newMyApps = new NewMyApps(getApplicationContext());
        newMyApps.createView(this, gridView);

        // The list must exist before registerForIntents adds to it; onDestroy unregisters each
        // receiver it holds.
        broadCastReceiverList = new ArrayList<BroadcastReceiver>();
        registerForIntents();

        // Starts a service in another package by explicit class name.
        Intent startMaster = new Intent();
        startMaster.setClassName("com.mirino.home", "com.mirino.svc.Master");
        this.startService(startMaster);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(TAG, "OEM1 = " + oem);
        hostOs = SystemPropertiesProxy.get(getApplicationContext(), "bst.config.hostOS");
        m_version = SystemPropertiesProxy.get(getApplicationContext(), "bst.config.version");
        m_guid = SystemPropertiesProxy.get(getApplicationContext(), "bst.config.guid");
        // Applies only when the host OS is unknown or contains "WIN" and the OEM is one of two
        // values; on those hosts each onStart after the first quits the frontend.
        if ((hostOs == null || hostOs.contains("WIN")) && (oem != null && (oem.toLowerCase().equals("asus") || oem.toLowerCase().equals("appup"))))
        {
            if (!mResumed)
            {
                mResumed = true;
            }
            else
            {
                boolean success = HDA.quitFrontent(getApplicationContext());
                if (!success)
                {
                    Log.w(TAG, "Failed to quit frontend");
                }
            }
        }
        // The running package's versionName becomes mHomeVersion for stats.
        try
        {
            String packageName = this.getApplicationContext().getPackageName();
            mHomeVersion = this.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            mHomeVersion = "?";
        }
        // Runs on every onStart, so categories reload and the saved selection is applied again
        // whenever the activity becomes visible.
        createButtons();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // adapter is null until the first catalogue load. Invalidating and then notifying forces
        // every tile to rebind, so installStatus reflects installs made while the activity was
        // paused.
        if(adapter != null)
        {
            adapter.notifyDataSetInvalidated();
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy called");
        if (broadCastReceiverList != null)
        {
            for (BroadcastReceiver br : broadCastReceiverList)
            {
                unregisterReceiver(br);
            }
        }
        super.onDestroy();
    }

    /**
     * The tag was set to a MarketIconHolder by GridAdapter.getView, and holder.app is the app
     * bound to that tile.
     */
    AdapterView.OnItemClickListener gridOnItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            MarketIconHolder holder = (MarketIconHolder) v.getTag();
            openAppPage(holder.app);
        }
    };

    AdapterView.OnItemClickListener coverFlowItemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3)
        {
            CoverflowImageAdapter.CoverHolder holder = (CoverflowImageAdapter.CoverHolder) view.getTag();
            openAppPage(holder.app);
        }
    };

    /**
     * Not installed: an explicit intent to the app-finder activity carries the title, the package
     * if known, the APK URL, the icon as PNG bytes and the version. Installed: the package's own
     * launch intent is started.
     */
    private void openAppPage(App app)
    {
        if (!app.isInstalled(pm))
        {
            Intent i = new Intent();
            i.setClassName("com.mirino.appfinder", "com.mirino.appfinder.AppFinder");

            i.putExtra("appName", app.getTitle());
            if (app.getPkg() != null)
            {
                i.putExtra("pkgName", app.getPkg());
            }
            i.putExtra("url", app.getApkUrl());
            i.putExtra("iconBitmapBytes", getIconFromAssests(app.getIconPath()));
            i.putExtra("version", app.getVer());
            startActivity(i);
        }
        else
        {
            Intent i = pm.getLaunchIntentForPackage(app.getPkg());
            startActivity(i);
        }
    }

    /**
     * Loads the icon from assets under "apps/"; on IOException it falls back to a bundled
     * drawable. The drawable is cast to BitmapDrawable and re-encoded as PNG, where the quality
     * argument has no effect because PNG is lossless.
     */
    private byte[] getIconFromAssests(String iconPath)
    {
        Drawable icon;
        try
        {
            InputStream is = getAssets().open("apps/" + iconPath);
            icon = Drawable.createFromStream(is, null);
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            icon = getResources().getDrawable(R.drawable.bluestacks_icon);
        }
        Bitmap bitmapIcon = ((BitmapDrawable) icon).getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmapIcon.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /* Intent Processing */
    private Prefs prefs;
    private ArrayList<BroadcastReceiver> broadCastReceiverList;

    /**
     * Registers five receivers. Three of them pass G.HOME_BROADCAST_PERMISSION, so only senders
     * holding that permission can reach them.
     */
    private void registerForIntents()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addCategory("android.intent.action.DEFAULT");
        // Package broadcasts carry a "package:" URI as data, so without this scheme the filter
        // would match none of them.
        filter.addDataScheme("package");
        BroadcastReceiver  packageReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                boolean sendInfo = false;
                Log.d(TAG, "intent =" + intent);
                // A fresh install raises the stored counter, e.g. "4" becomes "5"; an update
                // arrives with EXTRA_REPLACING true and is not counted, so the counter tracks new
                // installs only.
                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED))
                {
                    refreshMyApps();
                    if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                    {
                        // createButtons compares this counter with 6 when it picks the initial
                        // category.
                        prefs.add("appsInstalled", "" + (getInstalledAppCountFromPrefs() + 1));
                    }
                    sendInfo = true;
                }
                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED))
                {
                    refreshMyApps();
                    sendInfo = true;
                }
                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED))
                {
                    refreshMyApps();
                    sendInfo = true;
                }
                if (sendInfo)
                {
                    String pkg = null;
                    // The data string has the form "package:com.x.y"; splitting on ':' and taking
                    // index 1 gives "com.x.y".
                    String datapkg = intent.getDataString();
                    if (!TextUtils.isEmpty(datapkg))
                    {
                        pkg = datapkg.split(":") [1];
                    }
                    if (pkg != null)
                    {
                        try
                        {
                            // Any Throwable from building or starting the task is logged, so the
                            // receiver itself never fails because of it.
                            new SendInstalltoCloudTask(getApplicationContext()).execute(pkg);
                        }
                        catch (Throwable t)
                        {
                            Log.e(TAG, "Exception in sendInstalltoCloudTask", t);
                        }
                    }
                }
            }
        };
        registerReceiver(packageReceiver, filter);
        broadCastReceiverList.add(packageReceiver);

        IntentFilter downloadStartedFilter = new IntentFilter();
        downloadStartedFilter.addAction(G.DOWNLOAD_STARTED);
        BroadcastReceiver  downloadStartedReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                Log.d(TAG, intent.toString());
                newMyApps.downloadStarted(intent);
            }
        };
        // Hands download progress to NewMyApps so it can update its grid.
        registerReceiver(downloadStartedReceiver, downloadStartedFilter, G.HOME_BROADCAST_PERMISSION, null);
        broadCastReceiverList.add(downloadStartedReceiver);

        IntentFilter downloadFinishedFilter = new IntentFilter();
        downloadFinishedFilter.addAction(G.DOWNLOAD_FINISHED);
        BroadcastReceiver downloadFinishedReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                Log.d(TAG, intent.toString());
                newMyApps.downloadFinished(intent);
            }
        };
        registerReceiver(downloadFinishedReceiver, downloadFinishedFilter, G.HOME_BROADCAST_PERMISSION, null);
        broadCastReceiverList.add(downloadFinishedReceiver);

        IntentFilter appFinderFilter = new IntentFilter();
        appFinderFilter.addAction(G.START_APPFINDER);
        BroadcastReceiver appFinderReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                Log.d(TAG, intent.toString());
                if (intent.getAction().equalsIgnoreCase(G.START_APPFINDER))
                {
                    // Copies the incoming intent, with its action and extras, and redirects it to
                    // the app-finder activity.
                    Intent startAppfinderActivity = new Intent(intent);
                    startAppfinderActivity.setClassName("com.mirino.appfinder", "com.mirino.appfinder.AppFinder");
                    startActivity(startAppfinderActivity);
                }
            }
        };
        registerReceiver(appFinderReceiver, appFinderFilter, G.HOME_BROADCAST_PERMISSION, null);
        broadCastReceiverList.add(appFinderReceiver);

        IntentFilter homeRefreshFilter = new IntentFilter();
        homeRefreshFilter.addAction(G.REFRESH_HOME_APPS);
        BroadcastReceiver homeRefreshReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                Log.d(TAG, intent.toString());
                if (intent.getAction().equalsIgnoreCase(G.REFRESH_HOME_APPS))
                {
                    refreshMyApps();
                }
            }
        };
        // Registered without a permission, unlike the three download and app-finder receivers.
        registerReceiver(homeRefreshReceiver, homeRefreshFilter);
        broadCastReceiverList.add(homeRefreshReceiver);
    }

    /**
     * Each array element must be an object whose first key is a category name key mapping to an
     * array of ids. The display name is the string resource with that same name.
     */
    private void createButtons()
    {
        buttons = new HashMap<ButtonData, ImageButton>();

        AsyncTask<Void, ButtonData, Void> task = new AsyncTask<Void, ButtonData, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                ButtonData buttonData;
                MyContentProvider provider = new MyContentProvider(resources);
                try
                {
                    String appListUrl = APP_BASE_URL + getAppCategoriesJsonFileName();
                    InputStream is = provider.getResource(appListUrl);
                    String jsonString = MarketPageGrid.convertStreamToString(is);
                    JSONArray json = new JSONArray(jsonString);
                    JSONObject jsonObj;
                    JSONArray ids, names;
                    for (int i = 0; i < json.length(); i++)
                    {
                        jsonObj = json.getJSONObject(i);
                        names = jsonObj.names();
                        if (names.length() > 0)
                        {
                            String nameKey = names.getString(0);
                            // getIdentifier returns 0 for an unknown key and getString(0) then
                            // throws. The outer catch ends the loop, so categories after that
                            // entry are not published.
                            String name = getResources().getString(getResources().getIdentifier(nameKey, "string", getPackageName()));
                            ids = jsonObj.getJSONArray(nameKey);

                            buttonData = new ButtonData();
                            buttonData.name = name;
                            buttonData.nameKey = nameKey;
                            // join writes each element in JSON form, so strings keep their quotes:
                            // ["12","14"] joins to "12","14" and the replace turns it into 12,14.
                            buttonData.ids = ids.join(",").replace("\"", "");

                            if (categoryMap == null)
                            {
                                categoryMap = new HashMap<String, String>();
                            }
                            categoryMap.put(buttonData.ids, nameKey);
                            // Each category reaches the UI thread through onProgressUpdate as soon
                            // as it is parsed.
                            publishProgress(buttonData);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(ButtonData... buttonDatas)
            {
                super.onProgressUpdate(buttonDatas);
                ButtonData buttonData = buttonDatas[0];
                // The layout must define ids "btn_<key>" and "title_<key>". If either is missing,
                // the category is only logged and never enters buttons, so it cannot be selected.
                int resId = getResources().getIdentifier("btn_" + buttonData.nameKey, "id", getPackageName());
                ImageButton imageButton = (ImageButton) findViewById(resId);

                if (imageButton == null)
                {
                    Log.w(TAG, buttonData.nameKey + " category imageButton is not defined in layout xml");
                }
                else
                {
                    int resIdText = getResources().getIdentifier("title_" + buttonData.nameKey, "id", getPackageName());
                    TextView textView = (TextView) findViewById(resIdText);
                    if (textView == null)
                    {
                        Log.w(TAG, buttonData.nameKey + " category textView is not defined in layout xml");
                    }
                    else
                    {
                        textView.setText(buttonData.name);
                        imageButton.setOnClickListener(MarketPageGrid.this);
                        // The id string stored as the tag is what onClick compares and filters by.
                        imageButton.setTag(buttonData.ids);
                        buttons.put(buttonData, imageButton);
                    }
                }
            }

            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                // Simulated click to select the initial category
                ImageButton dummy = new ImageButton(getApplicationContext());
                // With no earlier selection: when the category bar is shown and fewer than 6
                // installs have been counted, "-3" is used (e.g. count 3), otherwise "-2" (e.g.
                // count 6 or a hidden bar).
                if (selectedCategory == null)
                {
                    int installedCount = getInstalledAppCountFromPrefs();
                    if (showCategoryBar && installedCount < 6)
                    {
                        dummy.setTag("-3");
                    }
                    else
                    {
                        dummy.setTag("-2");
                    }
                }
                else
                {
                    dummy.setTag(selectedCategory);
                }
                // Set just before the call so this selection is not reported to the stats
                // endpoint.
                programmaticClick = true;
                onClick(dummy);
            }
        };
        task.execute();
    }

    /**
     * Carries one parsed category from the background thread to onProgressUpdate.
     */
    class ButtonData
    {
        String name;
        String nameKey;
        String ids;
    }

    public void refreshMyApps()
    {
        if (newMyApps != null)
        {
            newMyApps.refreshGridData();
        }
    }

    /**
     * Binds the filtered app list to tiles, reusing recycled views through a MarketIconHolder
     * stored as the view tag.
     */
    private class GridAdapter extends BaseAdapter
    {
        private Context mContext;
        private List<App> mAppList;
        LayoutInflater inflater;

        public GridAdapter(Context context, List<App> items)
        {
            mContext = context;
            this.mAppList = items;

            inflater = LayoutInflater.from(mContext);
        }

        public int getCount()
        {
            return mAppList.size();
        }

        public Object getItem(int position)
        {
            return mAppList.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            MarketIconHolder holder;

            if (v == null)
            {
                v = inflater.inflate(R.layout.app_icon_tile, parent, false);
                holder = new MarketIconHolder();
                holder.appTitle = ((TextView) v.findViewById(R.id.gridAppTitle));
                holder.appRating = ((RatingBar) v.findViewById(R.id.gridAppRating));
                holder.appIcon = ((ImageView) v.findViewById(R.id.gridAppIcon));
                holder.installStatus = ((TextView) v.findViewById(R.id.gridInstallStatus));

                v.setTag(holder);
            }
            else
            {
                holder = (MarketIconHolder) v.getTag();
            }

            App app = this.mAppList.get(position);
            holder.app = app;

            holder.appIcon.setTag(app.getIconPath());

            holder.appTitle.setText(app.getTitle());
            holder.appRating.setRating(app.getRating());
            holder.appRating.setVisibility(showRatings ? View.VISIBLE : View.GONE);

            // The "installed" label is checked against PackageManager each time a tile binds,
            // which is why onResume forces a rebind.
            if (app.isInstalled(pm))
            {
                holder.installStatus.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.installStatus.setVisibility(View.GONE);
            }
            // Icons load only for non-blank paths, from APP_BASE_URL plus the path.
            if (!app.getIconPath().trim().equals(""))
            {
                imageDownloader.download(APP_BASE_URL + app.getIconPath(), holder.appIcon);
            }

            return v;
        }

    }

    @Override
    public void onClick(View view)
    {
        Log.d(TAG, "received onClick");
        // Clearing the adapter and listeners first brings back the loading view and stops taps on
        // the old list while the new one loads.
        gridView.setAdapter(null);
        gridView.setOnItemClickListener(null);
        gridView.setOnItemLongClickListener(null);

        ImageButton button = (ImageButton) view;
        Set<Map.Entry<ButtonData, ImageButton>> entrySet = buttons.entrySet();

        // Each button is enabled again and only the one whose tag equals the clicked view's tag is
        // disabled and remembered. A dummy tag such as "-3" matches no button unless a category
        // uses exactly that id string.
        for (Map.Entry<ButtonData, ImageButton> entry : entrySet)
        {
            ImageButton categoryButton = entry.getValue();
            categoryButton.setEnabled(true);

            String srcId = (String) button.getTag();
            String trgtId = (String) categoryButton.getTag();

            if (srcId.equals(trgtId))
            {
                categoryButton.setEnabled(false);
                selectedCategory = srcId;
            }
        }

        String tagCatIds = (String) button.getTag();
        // Split into a list so "-2" is found as a whole entry; "12,-2" matches but "-20" does not.
        List<String> tagList = Arrays.asList((tagCatIds).split(","));

        if (!programmaticClick)
        {
            registerCategoryClick(tagCatIds);
        }
        else
        {
            programmaticClick = false;
        }
        // "-2" anywhere in the ids selects NewMyApps' grid; every other selection goes through the
        // catalogue download and filter.
        if (tagList.contains("-2"))
        {
            newMyApps.refresh();  // fetched from phone
        }
        else
        {
            new AppListDownloaderAsync().execute(tagCatIds);
        }
    }

    /**
     * The category key is looked up by its full id string; an id string missing from categoryMap
     * gives "<package>.category.null", because String.format prints null as "null".
     */
    private void registerCategoryClick(String catId)
    {
        String categoryKeyName = categoryMap.get(catId);
        String categoryPkgName = String.format("%s.category.%s", getPackageName(), categoryKeyName);
        Log.d(TAG, "Logging category click for : " + categoryMap.get(catId));
        new AsyncTask<String, Void, Void>()
        {
            @Override
            protected Void doInBackground(String... names)
            {
                String catIdToClick = names[0];
                // User-Agent of the form "<fixed token>/<version>/<guid> gzip", built from the
                // values read in onStart.
                String agent = String.format("%s/%s/%s gzip", "BlueStacks", m_version, m_guid);
                List<NameValuePair> nvp = new ArrayList<NameValuePair>();
                // Each value is sent Base64-encoded through NewMyApps.getBase64Bytes.
                nvp.add(new BasicNameValuePair("app_name", NewMyApps.getBase64Bytes("homeappcategory")));
                nvp.add(new BasicNameValuePair("app_ver", NewMyApps.getBase64Bytes("?")));
                nvp.add(new BasicNameValuePair("app_pkg", NewMyApps.getBase64Bytes(catIdToClick)));
                // Sent as whole seconds since the epoch.
                nvp.add(new BasicNameValuePair("user_time", NewMyApps.getBase64Bytes("" + (System.currentTimeMillis() / 1000))));
                nvp.add(new BasicNameValuePair("app_type", NewMyApps.getBase64Bytes("category")));
                nvp.add(new BasicNameValuePair("home_app_ver", NewMyApps.getBase64Bytes("Home" + mHomeVersion)));
                try
                {
                    String stats_url = L.CC_APP_CLICK_STATS;
                    Map<String, String> headerOverrides = new HashMap<String, String>();
                    headerOverrides.put("User-Agent", agent);
                    headerOverrides.put("x_oem", "BlueStacks");
                    // Any failure of the post is only logged, so category switching never depends
                    // on the stats call.
                    util.postNameValuesWithHeaders(stats_url, nvp, headerOverrides);
                }
                catch (Exception ex)
                {
                    Log.d(TAG, ex.toString());
                }
                return null;
            }
        }.execute(categoryPkgName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed, so it never closes this activity; all other keys keep their
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        { 

            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Returns the filtered list, or null when the catalogue cannot be loaded or parsed;
     * onPostExecute turns null into the network-unavailable screen.
     */
    private class AppListDownloaderAsync extends AsyncTask<String, Void, List<App>>
    {
        @Override
        protected List<App> doInBackground(String... params)
        {
            List<App> apps = null;
            String tagCatIds = params[0];

            try
            {
                // Only the first run in a process fetches the catalogue; later runs filter the
                // cached allApps.
                if (allApps == null)
                {
                    String appListUrl = APP_BASE_URL + getAppListJsonFileName();
                    allApps = getAppList(appListUrl);
                    if (allApps == null)
                    {
                        return null;
                    }
                }
                apps = filterApps(tagCatIds);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return apps;

        }

        /**
         * "-1" returns allApps itself (not a copy); "-3" takes the first 25 apps, which after
         * getAppList's sort are the 25 best rated; any other ids keep apps whose category string
         * exactly equals one of them, so "12,14" keeps category "14" but not "1".
         */
        private List<App> filterApps(String tagCatIds)
        {
            List<String> tagList = Arrays.asList((tagCatIds).split(","));
            List<App> filteredApps = new ArrayList<App>();

            if (tagList.contains("-1"))
            {
                filteredApps = allApps;
            }
            else if (tagList.contains("-3"))
            {
                int count = 0;
                for (App app : allApps)
                {
                    filteredApps.add(app);
                    count++;
                    if (count == 25)
                    {
                        break;
                    }
                }
            }
            else
            {
                for (App app : allApps)
                {
                    String subCat = app.getCategory();
                    if (tagList.contains(subCat))
                    {
                        filteredApps.add(app);
                    }
                }
            }
            return filteredApps;
        }
        @Override
        protected void onPostExecute(List<App> fullApps)
        {
            super.onPostExecute(fullApps);
            // A null list opens NetworkUnavailableActivity and finishes this activity.
            if (fullApps == null)
            {
                Intent myIntent = new Intent(getApplicationContext(), NetworkUnavailableActivity.class);
                startActivity(myIntent);
                finish();
            }
            else
            {
                // Stored in the field so onResume can force the tiles to rebind.
                adapter = new GridAdapter(MarketPageGrid.this, fullApps);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(gridOnItemClickListener);
            }
        }

    }

    /**
     * The counter is stored as a string; a missing value counts as 0, and a non-numeric one throws
     * NumberFormatException.
     */
    private int getInstalledAppCountFromPrefs()
    {
        String appPrefInstalled = prefs.get("appsInstalled");
        return (appPrefInstalled == null) ? 0 : Integer.parseInt(appPrefInstalled);
    }

    View.OnClickListener searchButtonOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The click is logged through HDA before the search app is started by its explicit
            // launcher component.
            HDA.logAppClickToGA(getApplicationContext(), "com.mirino.searchapp", "com.mirino.searchapp.SearchAppMain", "Home" + mHomeVersion);
            Intent i = new Intent(Intent.ACTION_MAIN);
            ComponentName cn = ComponentName.unflattenFromString("com.mirino.searchapp/com.mirino.searchapp.SearchAppMain");
            i.setComponent(cn);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(i);
        }
    };

    private NewMyApps newMyApps;

    /**
     * Set in onCreate; read by getAppFromJson when filtering and exposed to JavaScript through
     * JavaScriptInterface.
     */
    public boolean isGLEnabled;

    /**
     * Fills "Apps_%s.json" with a fixed token, giving the catalogue file name appended to
     * APP_BASE_URL.
     */
    public String getAppListJsonFileName()
    {
        return String.format(APP_LIST_COVER_JSON_PLACEHOLDER, "BlueStacks");
    }

    public String getAppCategoriesJsonFileName()
    {
        return String.format(APP_LIST_CAT_JSON_PLACEHOLDER, "BlueStacks");
    }

    private GridAdapter adapter;

    /**
     * Parses the catalogue array, keeps only apps that pass getAppFromJson's GL check, and sorts
     * by rating, highest first: ratings 3.5, 4.8, 4.0 become 4.8, 4.0, 3.5. Collections.sort is
     * stable, so equal ratings keep their file order.
     */
    public List<App> getAppList(String appListUrl) throws JSONException
    {
        List<App> al;

        String json = getJsonFromUrl(appListUrl);

        if (json == null)
        {
            al = null;
        }
        else
        {
            JSONObject jsonObj;
            al = new ArrayList<App>();
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                jsonObj = jsonArray.getJSONObject(i);
                App app = getAppFromJson(jsonObj);
                if (app != null)
                {
                    al.add(app);
                }
            }
            Collections.sort(al, new Comparator<App>()
            {
                public int compare(App lhs, App rhs)
                {
                    if (lhs.getRating() == rhs.getRating())
                    {
                        return 0;
                    }
                    else if (lhs.getRating() < rhs.getRating())
                    {
                        return 1;
                    }
                    else
                    {
                        return -1;
                    }
                }
            });
        }
        return al;
    }

    /**
     * Every field is read as a string and parsed. A missing key throws JSONException, while a
     * non-numeric version, rating or flag throws NumberFormatException, which is not caught here.
     */
    private App getAppFromJson(JSONObject jsonObj) throws JSONException
    {
        String pkg = jsonObj.getString("pkgname");
        int ver = Integer.parseInt(jsonObj.getString("pkgver"));
        String apkUrl = jsonObj.getString("pathToApk");
        String icon = jsonObj.getString("icon");
        String title = jsonObj.getString("title");
        float rating = Float.parseFloat(jsonObj.getString("rating"));
        String category = jsonObj.getString("category");
        String desc = jsonObj.getString("tagline");
        boolean isFeatured = (Integer.parseInt(jsonObj.getString("featured")) == 1);
        String featuredIcon = jsonObj.getString("featureIcon");
        boolean isGl = (Integer.parseInt(jsonObj.getString("gl")) == 1);
        boolean isNoGl = (Integer.parseInt(jsonObj.getString("nogl")) == 1);

        boolean glCheck = false;
        App app = new App(pkg, ver, apkUrl, icon, title, rating, category, desc, isFeatured, featuredIcon, isGl, isNoGl);
        // An app is kept only if GL mode is on and it is flagged gl, or GL mode is off and it is
        // flagged nogl. With GL on, gl=0 and nogl=1, it is dropped and null is returned.
        if (isGLEnabled && app.isGl())
        {
            glCheck = true;
        }
        else if (!isGLEnabled && app.isNoGl())
        {
            glCheck = true;
        }

        if (!glCheck)
        {
            app = null;
        }
        return app;
    }

    /**
     * Any failure is logged and gives an empty string rather than null, which new JSONArray in
     * getAppList then rejects with JSONException.
     */
    private String getJsonFromUrl(String appListUrl)
    {
        String jsonString = "";
        try
        {
            MyContentProvider provider = new MyContentProvider(resources);
            InputStream is = provider.getResource(appListUrl);
            jsonString = convertStreamToString(is);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * Decodes the stream as UTF-8 in 64K-character chunks until read returns -1. A zero-length
     * read appends nothing and loops, and the reader (and with it the stream) is closed in finally
     * even when reading fails.
     */
    public static String convertStreamToString(InputStream is) throws Exception
    {
        final int SIZE = 65536;
        char[] buffer = new char[SIZE];
        StringBuilder out = new StringBuilder();
        int read;
        final Reader in = new InputStreamReader(is, "UTF-8");
        try
        {
            do
            {
                read = in.read(buffer, 0, buffer.length);
                if (read > 0)
                {
                    out.append(buffer, 0, read);
                }
            }
            while (read >= 0);
        }
        finally
        {
            in.close();
        }
        return out.toString();
    }

    /**
     * Returns featured apps that pass the GL check, in file order; unlike getAppList it does not
     * sort.
     */
    public List<App> getCoverData(String jsonString) throws JSONException
    {
        JSONArray json = new JSONArray(jsonString);
        JSONObject jsonObj;
        List<App> coverList = new ArrayList<App>();
        for (int i = 0; i < json.length(); i++)
        {
            jsonObj = json.getJSONObject(i);
            App app = getAppFromJson(jsonObj);
            if (app != null)
            {
                if (app.isFeatured())
                {
                    coverList.add(app);
                }
            }
        }
        return coverList;
    }

    /**
     * Exposes catalogue and GL information as strings, plus a cover-flow click hook that searches
     * the cached allApps.
     */
    public class JavaScriptInterface
    {
        Context mContext;

        JavaScriptInterface(Context c)
        {
            mContext = c;
        }

        public String getAppListFileName()
        {
            return getAppListJsonFileName();
        }

        public String isGlEnabledSystem()
        {
            // GL mode reported as "1" or "0".
            return isGLEnabled ? "1" : "0";
        }

        /**
         * Opens the first cached app whose package equals pkg; it needs allApps to be loaded
         * already, and an unknown pkg does nothing.
         */
        public void onCoverFlowItemClick(String pkg)
        {
            for (App app : allApps)
            {
                if (app.getPkg().equals(pkg))
                {
                    openAppPage(app);
                    break;
                }
            }
        }
    }
}
