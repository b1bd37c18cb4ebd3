/*
 * Runs in the background with a package name, signs it and reports it to the server through
 * CC.changeAppInstallStatus. The PIN and email come from the "setup" preferences of the
 * com.mirino.setup app, which are opened through a package context. The task returns quietly if
 * that app or either value is missing. The signature is an HMAC-SHA1 of the package name keyed by
 * the PIN, written as lowercase hex.
 */
package com.mirino.appmart;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.mirino.api.CC;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SendInstalltoCloudTask extends AsyncTask<String, Void, Void> {
	private String TAG = G.TAG + this.getClass().getSimpleName();
	private Context context;

	public SendInstalltoCloudTask(Context c) {
		context = c;
	}
	@Override
	protected Void doInBackground(String... params) {
		// Only the first argument is read, and it serves as both the signed data and the package
		// reported.
		String pkg = params[0];
		
		Context setupContext = null;
		
		try {
			setupContext = context.createPackageContext("com.mirino.setup", 
					Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "com.mirino.setup app not found", e);
			return null;
		}
		
		SharedPreferences setupPrefs = 
				setupContext.getSharedPreferences("setup", 
				Context.MODE_WORLD_READABLE);		
		
		String pin = setupPrefs.getString(G.PREFS_CC_PIN, null);
		String email = setupPrefs.getString(G.PREFS_CC_EMAIL_ID, null);
		// A stored PIN of "unauthorized" counts the same as no PIN.
		if (pin == null || "unauthorized".equals(pin) || email == null) {
			Log.w(TAG, "PIN or email is null. Can't send req for " + pkg);
			return null;
		}
		String sig = getHmacSha1Base64(pkg, pin);
		int numtry = 3;
		boolean result = true;
		// up to three attempts, stopping at the first success
		while (numtry-- > 0 && 
		    !(result = CC.changeAppInstallStatus(email, pkg, sig)) == true);
		// result starts true, but the loop assigns it on the first pass, so false here means all
		// three calls failed.
		if (!result)
			Log.w(TAG, "Failed to change app status: " + pkg);
		
		return null;
	}
	
	/**
	 * Both strings are turned into bytes with the platform default charset, and the 20-byte SHA1
	 * MAC becomes 40 hex characters.
	 */
	private String getHmacSha1Base64(String data, String key) {
		SecretKey sk = new SecretKeySpec(key.getBytes(), "HmacSHA1");
		Mac m = null; 
		try {
			m = Mac.getInstance("HmacSHA1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} 
		try {
			m.init(sk);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		byte[] dmac = m.doFinal(data.getBytes());
		return byteArrayToHexString(dmac);
	}

	private String byteArrayToHexString(byte[] b) {
		String result = "";
		for (int i=0; i < b.length; i++) {
		  // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero: byte 0x0a
		  // gives 10+256=266, then "10a", then "0a".
		  result +=
		    Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
	    }
	    return result;
	}	
}
