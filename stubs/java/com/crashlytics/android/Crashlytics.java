// Stand-in for Crashlytics (Fabric crash reporting, a hosted service): logs what it is given through
// android.util.Log and sends nothing.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "exception", throwable);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
