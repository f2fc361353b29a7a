package com.zentania.newsflash.common;

import android.text.TextUtils;

/**
 * Xiaomi's MIUI keeps the overlay permission in its own security screen, so the app tells it apart.
 */
public class MiuiUtils {

    /**
     * True when the system property ro.miui.ui.version.name is set.
     */
    public static boolean isMIUI() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            String version = (String) systemProperties.getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            return !TextUtils.isEmpty(version);
        } catch (Exception e) {
            return false;
        }
    }
}
