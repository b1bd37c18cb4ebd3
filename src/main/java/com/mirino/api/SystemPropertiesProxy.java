package com.mirino.api;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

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
		try {
			Class<?> sp = context.getClassLoader().loadClass("android.os.SystemProperties");
			Method get = sp.getMethod("get", String.class, String.class);
			return (String) get.invoke(null, key, def);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		return def;
	}

	public static boolean getBoolean(Context context, String key, boolean def) {
		try {
			Class<?> sp = context.getClassLoader().loadClass("android.os.SystemProperties");
			Method getBoolean = sp.getMethod("getBoolean", String.class, boolean.class);
			return (Boolean) getBoolean.invoke(null, key, def);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		return def;
	}
}
