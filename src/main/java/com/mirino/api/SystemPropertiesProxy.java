package com.mirino.api;

import android.content.Context;
import android.util.Log;

/**
 * Reads Android's system properties through the context's class loader, standing in for the
 * hidden android.os.SystemProperties.
 */
public class SystemPropertiesProxy {
	static String TAG = L.TAG + "SystemPropertiesProxy";

	/**
	 * Returns the property, or null when it is unset.
	 */
	public static String get(Context context, String key) {
		return get(context, key, null);
	}

	public static String get(Context context, String key, String def) {
		return (String) call(context, "get", String.class, key, def);
	}

	public static boolean getBoolean(Context context, String key, boolean def) {
		return (Boolean) call(context, "getBoolean", boolean.class, key, def);
	}

	/**
	 * Calls SystemProperties.method(key, def); def when it can't be called.
	 */
	private static Object call(Context context, String method, Class<?> type, String key, Object def) {
		try {
			// The class is loaded by name through the context's class loader; any failure here,
			// including a missing class or method, ends in the catch.
			Class<?> sp = context.getClassLoader().loadClass("android.os.SystemProperties");
			// The method is static, so the invoke target is null; type picks the overload,
			// get(String, String) or getBoolean(String, boolean).
			return sp.getMethod(method, String.class, type).invoke(null, key, def);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		// Failures are only logged at debug level, so a caller cannot tell an unset property from
		// one that could not be read.
		return def;
	}
}
