package com.zentania.sdk;

import java.util.Hashtable;

// Hands out view ids for named view elements, starting above 0xF000.
/* package */ class ViewIdRegistry {
    public static Hashtable<String, Integer> viewIdsByName = new Hashtable<String, Integer>();

    private static int nextViewId = 0xF000;

    /**
     * Pre-increment, so the first id is 0xF001. This shares the counter with getViewId, so ids
     * from the two methods never repeat.
     */
    public static int generateViewId() {
        return ++nextViewId;
    }

    /**
     * A name always gets the same id. New names take the next counter value.
     */
    public static int getViewId(String viewName) {
        Integer viewId = viewIdsByName.get(viewName);
        if (viewId == null) {
            // Not registered yet: generate a new id.
            viewId = ++nextViewId;
        }
        viewIdsByName.put(viewName, viewId);

        return viewId;
    }
}
