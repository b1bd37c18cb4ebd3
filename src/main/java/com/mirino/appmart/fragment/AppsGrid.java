/*
 * Lists launchable, non-system apps in a grid sorted by label, launching one on tap and offering
 * uninstall after a long press. The feature mask read in onCreate decides which store and bundled
 * packages are hidden. Each onResume attaches a fresh adapter whose constructor rebuilds
 * mAppsGridData through refreshPackageList, and getView binds tiles from that shared list, storing
 * a ViewHolder in each tile's tag. Both click listeners read that tag, so a tile is bound before
 * it can be tapped; onDestroyView detaches the adapter and drops the list.
 */
package com.mirino.appmart.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirino.api.HCC;
import com.mirino.api.SystemPropertiesProxy;
import com.mirino.appmart.Constants;
import com.mirino.appmart.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the launchable apps as a grid of icons.
 * It uses the PackageManager to get the list of launcher activities
 * and to load their icons.
 */
public class AppsGrid extends Fragment {
    private static final String TAG = "com.mirino.appmart."
            + AppsGrid.class.getSimpleName();
    /**
     * Shared list filled by refreshPackageList and read by the adapter; null before the first
     * adapter is built and after onDestroyView.
     */
    private List<ResolveInfoHolder> mAppsGridData;
    private GridView mGridView;
    /**
     * Feature bit mask; bit 0x80 hides the app store packages and bit 0x200000 hides three listed
     * packages.
     */
    private int mBstAppsFeatures = 0;
    /**
     * Packages whose tiles never show the uninstall button on a long press.
     */
    private List<String> mRestrictedUninstalls = Arrays.asList("com.mirino.home", "com.mirino.appmart",
    		"com.mirino.searchapp");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parses the system property as a decimal integer with "0" as the default; a non-numeric
        // value makes parseInt throw here.
        mBstAppsFeatures = Integer
                .parseInt(SystemPropertiesProxy.get(getActivity(),
                        "bst.config.appsfeatures", "0"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.apps_grid, container, false);
        mGridView = (GridView) view.findViewById(R.id.appsGridView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter on every resume re-queries the package manager, so apps installed or
        // removed while paused appear or vanish.
        mGridView.setAdapter(new AppsGridAdapter());
        mGridView.setOnItemClickListener(appTileItemClickListener);
        mGridView.setOnItemLongClickListener(appTileLongClickListener);
    }

    /**
     * Queries every activity that answers MAIN with the LAUNCHER category, keeps those passing the
     * filters below and sorts them by label. Pass notify as false when no adapter is attached yet,
     * as the adapter constructor does.
     */
    public void refreshPackageList(boolean notify) {
        PackageManager pm = getActivity().getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resoloveInfoList = getActivity()
                .getPackageManager().queryIntentActivities(launcherIntent, 0);

        if (mAppsGridData == null) {
            mAppsGridData = new ArrayList<ResolveInfoHolder>();
        } else {
            // Clearing rather than replacing keeps the same list object that an attached adapter
            // is reading.
            mAppsGridData.clear();
        }
        for (ResolveInfo resolveInfoItem : resoloveInfoList) {
            String pkg = resolveInfoItem.activityInfo.packageName;
            // A tile is kept only if its package is not system or restricted, and is either
            // outside APP_STORE_PKGS or bit 0x80 is clear; with mask 0x80 the store packages are
            // dropped, with mask 0 they stay.
            if (!isSystemOrRestrictedPackage(resolveInfoItem.activityInfo
                    .applicationInfo) &&
                    (!Constants.APP_STORE_PKGS.contains(pkg) || ((mBstAppsFeatures & 0x80) == 0x00))) {
                ResolveInfoHolder resolveInfoHolder = new ResolveInfoHolder();
                resolveInfoHolder.resolveInfo = resolveInfoItem;
                resolveInfoHolder.label = resolveInfoItem.loadLabel(pm)
                        .toString();
                mAppsGridData.add(resolveInfoHolder);
            }
        }
        // String.compareTo is case-sensitive, so a label "Zoo" sorts before "apple".
        Collections.sort(mAppsGridData, new Comparator<ResolveInfoHolder>() {
            @Override
            public int compare(ResolveInfoHolder lhs, ResolveInfoHolder rhs) {
                return lhs.label.compareTo(rhs.label);
            }
        });

        if (notify) {
            // These checks skip the notify once onDestroyView has nulled mGridView or detached the
            // adapter.
            if (mGridView != null && mGridView.getAdapter() != null &&
            		mGridView.getAdapter() instanceof AppsGridAdapter) {
            	AppsGridAdapter adapter = (AppsGridAdapter) (mGridView
	                    .getAdapter());
	            adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * One grid entry pairing the launcher activity with its label, loaded once per refresh so
     * sorting and binding need not reload it.
     */
    private class ResolveInfoHolder {
        ResolveInfo resolveInfo;
        String label;
    }

    /**
     * Returns true for packages that must not appear: three names that are always hidden, three
     * names hidden only when bit 0x200000 is set, and any app carrying the system flag. A null
     * info returns false, so the entry is kept. For example, mask 0x200000 hides
     * "com.baidu.input", while mask 0 keeps it unless it is a system app.
     */
    private boolean isSystemOrRestrictedPackage(ApplicationInfo applicationInfo) {
        boolean result = false;
        if (applicationInfo == null) {
            return false;
        } else if (applicationInfo.packageName.matches("mpi.v23")
                || applicationInfo.packageName
                        .matches("com.android.vending")
                || applicationInfo.packageName
                        .matches("com.google.android.gms")) {
            result = true;
        } else if (applicationInfo.packageName.matches("com.mirino.s2p")
                || applicationInfo.packageName.matches("com.mirino.searchapp")
                || applicationInfo.packageName.matches("com.baidu.input")) {
            if ((mBstAppsFeatures & 0x200000) == 0x00) {
                result = false;
            } else {
                result = true;
            }
        } else if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            result = true;
        }
        return result;
    }

    /**
     * Loads the application-level icon; if the package is no longer installed the error is only
     * logged and null is returned.
     */
    private Drawable getDefaultIconFromPackage(PackageManager packageManager,
            String packageName) {
        ApplicationInfo appInfo = null;
        Drawable result = null;
        try {
            appInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "in getDefaultIconFromPackage" + ", packageName : "
                    + packageName);
            e.printStackTrace();
        }
        if (appInfo != null) {
            result = appInfo.loadIcon(packageManager);
        }
        return result;
    }

    private class AppsGridAdapter extends BaseAdapter {
        private PackageManager packageManager;

        public AppsGridAdapter() {
            super();
            // Fills mAppsGridData before the grid first asks for a count; notify is false because
            // this adapter is not attached yet.
            refreshPackageList(false);
            packageManager = getActivity().getPackageManager();
        }

        @Override
        public int getCount() {
            return (mAppsGridData != null) ? mAppsGridData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // A position past the end yields null instead of throwing.
            return (mAppsGridData != null)
                    && (mAppsGridData.size() > position) ? mAppsGridData
                    .get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id since the entries have no stable keys.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder = null;
            // A fresh tile gets a new holder; a recycled tile reuses the holder from its tag,
            // whose fields are overwritten below.
            if (view == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.app_tile, parent, false);
                viewHolder = new ViewHolder();
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            ImageView ivAppIcon = (ImageView) view
                    .findViewById(R.id.gridAppIcon);
            TextView tvAppTitle = (TextView) view
                    .findViewById(R.id.gridAppTitle);

            ResolveInfoHolder resolveInfoHolder = (ResolveInfoHolder) getItem(position);

            // Use the activity's own icon if it has one, otherwise the
            // application's icon
            Drawable appIcon = null;
            if (resolveInfoHolder.resolveInfo.activityInfo.icon != 0) {
                appIcon = packageManager.getDrawable(
                        resolveInfoHolder.resolveInfo.activityInfo.packageName,
                        resolveInfoHolder.resolveInfo.activityInfo.icon, null);
            } else {
                appIcon = getDefaultIconFromPackage(packageManager,
                        resolveInfoHolder.resolveInfo.activityInfo.packageName);
            }
            // A null icon, as from a package that was removed, leaves the image empty.
            ivAppIcon.setImageDrawable(appIcon);

            tvAppTitle.setText(resolveInfoHolder.label);
            viewHolder.resolveInfo = resolveInfoHolder.resolveInfo;
            viewHolder.title = resolveInfoHolder.label;
            viewHolder.icon = ivAppIcon;

            // The close button's tag holds the current holder, so a recycled tile uninstalls the
            // app it now shows; a close button shown by a long press is hidden again on rebinding.
            viewHolder.close = (ImageView) view.findViewById(R.id.close);
            viewHolder.close.setTag(viewHolder);
            viewHolder.close.setVisibility(View.GONE);
            // A new listener per bind reads the holder from the button's tag at click time rather
            // than capturing it.
            viewHolder.close.setOnClickListener(new View.OnClickListener() {
                private ViewHolder viewHolder;
                public void onClick(View v) {
                    viewHolder = (ViewHolder) v.getTag();
                    if (viewHolder != null && viewHolder.resolveInfo != null) {
                        // ACTION_DELETE with a package URI asks the system to show its uninstall
                        // prompt for that package.
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("package:" + viewHolder.resolveInfo.activityInfo.packageName));
                        getActivity().startActivity(intent);
                    }
                }
            });

            // This tag is what both item listeners read to find the tile's app.
            view.setTag(viewHolder);
            return view;
        }
    }

    public class ViewHolder {
        ResolveInfo resolveInfo;
        String title;
        ImageView icon;
        ImageView close;
    }

    /**
     * Shows the close button unless the package is in mRestrictedUninstalls; returning true
     * consumes the long press so the item click listener does not also fire.
     */
    AdapterView.OnItemLongClickListener appTileLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
        	ViewHolder holder = (ViewHolder) view.getTag();
        	if (holder.resolveInfo != null && 
        			!mRestrictedUninstalls.contains(holder.resolveInfo.activityInfo.packageName)) {
	            // The button stays visible until the tile is bound again.
	            view.findViewById(R.id.close).setVisibility(View.VISIBLE);
        	}
            return true;
        }
    };

    AdapterView.OnItemClickListener appTileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View v, int position,
                long id) {
            // The tapped app comes from the holder stored by getView; its activity's package and
            // class names are handed to HCC.runex.
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            if (viewHolder != null) {
               // Final so the background task can capture it.
               final ResolveInfo resolveInfo = viewHolder.resolveInfo;
               // HCC.runex runs off the UI thread.
               new AsyncTask<String, Void, Void>() {                   
                    protected Void doInBackground(String... appNames) {
                         HCC.runex(resolveInfo.activityInfo.packageName,
                                 resolveInfo.activityInfo.name);

                        return null;
                    }
                }.execute();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is fetched before it is detached so it can still be notified after the list
        // is cleared.
        AppsGridAdapter appsGridAdapter = (AppsGridAdapter) mGridView
                .getAdapter();
        mGridView.setAdapter(null);
        // After this, getCount reports 0 until a new adapter rebuilds the list.
        mAppsGridData.clear();
        mAppsGridData = null;
        if (appsGridAdapter != null) {
            appsGridAdapter.notifyDataSetChanged();
        }
        // With mGridView null, a later refreshPackageList(true) skips the notify.
        mGridView = null;
    }

    
}
