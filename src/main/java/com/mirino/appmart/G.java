/*
 * Holds app-wide values as static fields: a log tag prefix, a cache directory path, broadcast
 * action names, a broadcast permission name, other app stores' package names and preference keys.
 * Only APP_STORE_PKGS is final; any class can reassign the others.
 */
package com.mirino.appmart;

import java.util.Arrays;
import java.util.List;

public class G {

    public static String TAG = "Blue.";

    public static String CACHE_DIR = "/home/downloads/";
    
    public static String DOWNLOAD_FINISHED =
            "com.mirino.home.DOWNLOAD_FINISHED";
    public static String DOWNLOAD_STARTED =
            "com.mirino.home.DOWNLOAD_STARTED";
    /**
     * Arrays.asList gives a fixed-size list, so add or remove throw UnsupportedOperationException.
     */
    public static final List<String> APP_STORE_PKGS = Arrays.asList(
            new String[] { "getjar.android.client",
                    "me.onemobile.android",
                    "com.amazon.venezia",
                    "me.onemobile.lite.android",
            });

    public static String START_APPFINDER =
            "com.mirino.home.APP_FINDER_DOWNLOAD";
    public static String REFRESH_HOME_APPS = "com.mirino.home.REFRESH_HOME_APPS";
    /** Held by the home apps that send the download and app finder broadcasts (signature level). */
    public static String HOME_BROADCAST_PERMISSION = "com.mirino.appmart.permission.HOME_BROADCAST";

    public static String PREFS_CC_EMAIL_ID = "ccEmailId";
    public static String PREFS_CC_PIN = "ccPin";
}
