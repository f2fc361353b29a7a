package com.zentania.sdk;

import android.content.Context;

/**
 * The user's bubble settings from the settings footer, kept in the "uprf" UI preferences. A bubble
 * size of -1 means the mini app's own size.
 */
class SettingsStore {
    private static final String BUBBLE_SIZE = "uiBubbleSize";
    private static final String FULL_SCREEN = "uiFullScreen";
    private static final String HIDE_BALLOON = "uiHideBalloon";

    private final PrefStore prefs;

    private SettingsStore(Context context) {
        prefs = new PrefStore("uprf", context);
    }

    static SettingsStore from(Context context) {
        return new SettingsStore(context);
    }

    int getBubbleSize() {
        return prefs.getInt(BUBBLE_SIZE, -1);
    }

    void setBubbleSize(int size) {
        prefs.put(BUBBLE_SIZE, size).commit();
    }

    boolean isFullScreenEnabled() {
        return prefs.getBoolean(FULL_SCREEN, true);
    }

    void setFullScreenEnabled(boolean enabled) {
        prefs.put(FULL_SCREEN, enabled).commit();
    }

    boolean isHideBalloon() {
        return prefs.getBoolean(HIDE_BALLOON, false);
    }

    void setHideBalloon(boolean hide) {
        prefs.put(HIDE_BALLOON, hide).commit();
    }

    String getVersionName() {
        return ZentaniaSDKInfo.ZENTANIA_SDK_VERSION;
    }
}
