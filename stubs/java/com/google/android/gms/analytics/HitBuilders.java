// Stand-in for Google Analytics hit builders (hosted analytics): build the hit as a map of
// parameters for Tracker.send, which only logs it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        private EventBuilder put(String key, String value) {
            if (value != null) {
                hit.put(key, value);
            }
            return this;
        }

        public EventBuilder setCategory(String category) {
            return put("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return put("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return put("&el", label);
        }

        public EventBuilder setCustomDimension(int index, String dimension) {
            return put("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
