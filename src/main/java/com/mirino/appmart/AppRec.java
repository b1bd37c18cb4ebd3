package com.mirino.appmart;

// this class stores the data related to a given application
public class AppRec {

	public String name;
	public String pkgName;
	public String iconURL;  // where to download the icon from
	public int ver;
	public Object downloadTask;
	public String updateURL;  // where to download the update apk from
	
	public String hashcode;
	
	/**
	 * p is trimmed, so it must not be null. The other values are stored as given.
	 */
	public AppRec(String p, int v, String u, String i, String n) { 
		this.pkgName = p.trim();
		this.ver = v;
		this.updateURL = u;
		this.iconURL = i;
		this.name = n;
		this.downloadTask = null;
	}
	
	/**
	 * Leaves iconURL and name null.
	 */
	public AppRec(String p, int v, String u) { 
		this.pkgName = p.trim();
		this.ver = v;
		this.updateURL = u;
		this.iconURL = null;
		this.name = null;
		this.downloadTask = null;
	}

}
