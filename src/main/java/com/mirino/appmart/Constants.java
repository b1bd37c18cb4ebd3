/*
 * Holds the package names of app stores that the apps grid hides when a feature bit is set.
 */
package com.mirino.appmart;

import java.util.Arrays;
import java.util.List;

public class Constants {

    public static final List<String> APP_STORE_PKGS = Arrays.asList("getjar.android.client","me.onemobile.android","com.amazon.venezia","me.onemobile.lite.android");

}
