// Stand-in for a Google Analytics tracker (hosted analytics): keeps the values set on it and logs each
// hit with them through android.util.Log; sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> values = new HashMap<>();

    Tracker(String trackingId) {
        values.put("&tid", trackingId);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        set("&aip", String.valueOf(!enabled));
    }

    public void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(values);
        all.putAll(hit);
        Log.d(GoogleAnalytics.TAG, "hit " + all);
    }
}
