/*
 * Holds one catalog entry for an app: package name, version code, download URL, icon and
 * featured-icon paths, title, rating, category, description and display flags. It can also ask the
 * PackageManager whether that package is installed on the device.
 */
package com.mirino.appmart;

import android.content.pm.PackageManager;

public class App {
	private boolean isInstalled;
	private String pkg;
	private int ver;      // version of apk
	private String apkUrl;
	private String icon;
	private String title;
	private float rating;
	private String category;
	private String desc;
	private boolean isFeatured;
	private String featuredIcon;
	private boolean isGl;
	private boolean isNoGl;
	
	/**
	 * Trims the package name, icon, title, category and description, so passing null for any of
	 * them throws NullPointerException; the featured icon is stored as given. A null, empty or
	 * whitespace-only apkUrl leaves the field null (for example "  " gives null), while a
	 * non-blank URL is kept untrimmed.
	 */
	public App(String pkg, int ver, String apkUrl, String icon, String title, float rating, String category, String desc, boolean isFeatured, String featuredIcon, boolean isGl, boolean isNoGl) {
		super();
		this.pkg = pkg.trim();
		this.ver = ver;
		
		if (apkUrl != null && apkUrl.trim().length() != 0) {
			this.apkUrl = apkUrl;
		} 
		
		this.icon = icon.trim();
		this.title = title.trim();
		this.rating = rating;
		this.category = category.trim();
		this.desc = desc.trim();
		this.isFeatured = isFeatured;
		this.featuredIcon = featuredIcon;
		this.isGl = isGl;
		this.isNoGl = isNoGl;
	}

	/**
	 * Leaves every field at its default (null, 0, 0.0f, false) to be filled through the setters,
	 * which store values without trimming.
	 */
	public App() {
		super();
	}

	public String getPkg() {
		return pkg;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	public int getVer() {
		return ver;
	}

	public void setVer(int ver) {
		this.ver = ver;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public String getIconPath() {
		return icon;
	}

	public void setIconPath(String icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isFeatured() {
		return isFeatured;
	}

	public void setFeatured(boolean isFeatured) {
		this.isFeatured = isFeatured;
	}

	public String getFeaturedIcon() {
		return featuredIcon;
	}

	public void setFeaturedIcon(String featuredIcon) {
		this.featuredIcon = featuredIcon;
	}

	public boolean isGl() {
		return isGl;
	}

	public void setGl(boolean isGl) {
		this.isGl = isGl;
	}

	public boolean isNoGl() {
		return isNoGl;
	}

	public void setNoGl(boolean isNoGl) {
		this.isNoGl = isNoGl;
	}

	/**
	 * Decides installation by asking the PackageManager for this package's info. A
	 * NameNotFoundException means the package is absent and yields false; any successful lookup
	 * yields true, and the returned info is discarded.
	 */
	public boolean isInstalled(PackageManager pm) {
		boolean appInstalled = false;
        try {
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return appInstalled;
	} 
}
