/*
 * Holds the log-tag prefix that the store classes here use.
 */
package com.mirino.AppStores;

public class L {
	public static String TAG = "Blue.AppStores.";
}
