// Stand-in for BugSense (a hosted crash-reporting service): logs what it is given through
// android.util.Log and sends nothing.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
    private static final String TAG = "BugSense";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started for " + context.getPackageName());
    }

    public static void sendException(Exception exception) {
        Log.w(TAG, "exception", exception);
    }

    public static void addCrashExtraData(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }
}
