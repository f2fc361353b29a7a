package com.zentania.newsflash;

import android.content.Context;

import com.zentania.newsflash.common.SharedAppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Global utils methods used in the app
 */

public class AppUtils extends SharedAppUtils {
    /**
     * Empty hook: this app needs no extra main screen setup.
     */
    public void initMainScreen(Context context) {
    }

    public void initApplication(Context context) {
    }

    /**
     * Date format
     */
    @Override
    public DateFormat getDateInstance() {
        // A new instance per call, since SimpleDateFormat is not thread safe and must not be
        // shared between threads.
        return new SimpleDateFormat("dd/MM/yyyy");
    }

    /**
     * Time format
     */
    @Override
    public DateFormat getTimeInstance() {
        return new SimpleDateFormat("HH:mm:ss");
    }

    /**
     * Generate Ab Testing string
     *
     * @param context
     */
    public static String generateAbTesting(Context context) {
        // Returns null, so callers get no A/B testing string and must handle null.
        return null;
    }
}
