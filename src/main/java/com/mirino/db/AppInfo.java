/*
 * Holds one app entry, keeping related package names as a single colon-joined string in similar.
 */
package com.mirino.db;

public class AppInfo {
	
	public String pkgName;
	
	public String downloads;
	public String rating;

	public String name;
	public String marketURL;
	public String imgURL;
	public int ver;
	public Object tag = null;
	public String durl;
	public String similar;

	public String sg1;
	public String sg2;
	public String sg3;
	public String gj;
	public String gjURL;
	public String om;
	public String omURL;
	public String gm;
	public String az;
	public String store;
	
	public AppInfo() 
	{
	}
	
	public AppInfo(String pkg, int ver, String durl, String simg, String name) {
		// pkg is trimmed here and in the four-argument constructor but not in the six-argument
		// one, and a null pkg throws.
		this.pkgName = pkg.trim();
		this.ver = ver;
		this.durl = durl;
		this.imgURL = simg;
		this.name = name;
		this.tag = null;
	}	
	
	
	public AppInfo(String name, String url, String img, String pkg, String downloads, String rating ) {
		this.name = name;
		this.pkgName = pkg;
		this.imgURL = img;
		this.marketURL = url;
		this.downloads= downloads;
		this.rating= rating;
	}
	public AppInfo(String name, String url, String img, String pkg ) {
		this.name = name;
		this.pkgName = pkg.trim();
		this.imgURL = img;
		this.marketURL = url;
	}
	
	/**
	 * Appending "b" to "a" gives "a:b", which getSimilar splits back into two names.
	 */
	public void addSimilar(String similar) {
		if (this.similar == null) {
			this.similar = similar;
		} else {
			this.similar = this.similar + ":" + similar;
		}
	}
	
	public String[] getSimilar() {
		// An empty similar string, which AppsDB stores when there is no list, splits to one empty
		// name rather than to an empty array.
		return this.similar == null ? new String[0] : this.similar.split(":");
	}
}
