package com.mirino.appmart;

import android.app.Application;
import android.util.Log;

import com.mirino.api.SystemPropertiesProxy;

/**
 * Application class. Holds the debug flag used by the test logger.
 */
public class AppMartApplication extends Application {
    
    private static boolean isDebuggingOn = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The default is true, so debug logging stays on unless the property is present and reads
        // as false.
        isDebuggingOn = SystemPropertiesProxy.getBoolean(
                getApplicationContext(), "bst.debug.appmart",
                true);
    }

    /**
     * Returns the debug mode of application
     * @return true if in debug mode
     */
    public static boolean isInDebugMode() {
        return isDebuggingOn;
    }

    /**
     * Test logger, will not print anything if debugging is not on.
     * @param tag Application tag
     * @param message Message
     */
    public static void logForTest(String tag, String message) {
        // Checked on every call, so output follows the value read in onCreate.
        if (isInDebugMode()) {
            Log.d(tag, message);
        }
    }
}
