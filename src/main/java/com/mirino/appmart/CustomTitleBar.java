/*
 * Applies the customtitlebar layout as an activity's window title through FEATURE_CUSTOM_TITLE.
 */
package com.mirino.appmart;

import android.app.Activity;
import android.view.Window;

public class CustomTitleBar {
    public static void createCustomTitleBar(Activity activity) {
        activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                                 R.layout.customtitlebar);
    }
}
