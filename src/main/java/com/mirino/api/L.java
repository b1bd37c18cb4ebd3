/*
 * Shared constants: the log tag prefix that every other class here prepends to its own tag, and
 * the cloud base address with the endpoint paths built from it.
 */
package com.mirino.api;

public class L {
	public static String TAG = "Blue.API.";
	
	public static String CC_BASE = "https://cloud-api.example";
	
	public static String CC_REGISTER_USER_URL = CC_BASE+"/api/auth/registeremail";
	public static String CC_SEND_SMS_URL = CC_BASE+"/api/sendsms";
	public static String CC_LOGIN_USER = CC_BASE+"/api/auth/login";
	public static String CC_FORGOT_PASSWORD = CC_BASE+"/forgotpassword";
	public static String CC_SET_APP_INSTALL_STATUS = CC_BASE+"/api/sync/setappinstallstatus";
	
	//analytics url
	public static String CC_APP_CLICK_STATS = CC_BASE+"/stats/appclickstats";

}
