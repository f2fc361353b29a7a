// Stand-in for Crashlytics Answers (a hosted analytics service): logs each event through
// android.util.Log and sends nothing.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logLogin(LoginEvent event) {
        Log.d(TAG, "login " + event);
    }

    public void logSearch(SearchEvent event) {
        Log.d(TAG, "search " + event);
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, "custom " + event);
    }
}
