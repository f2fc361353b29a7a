/*
 * Global debug level, 20 unless init reads a debug_level integer resource; a failed read is logged
 * and leaves the value unchanged.
 */
package com.zentania.newsflash.common;

import android.content.Context;

public class AppDefaults {
    public static int debugLevel = 20;

    public static void init(Context context){
        try {
            debugLevel = Utils.getIntegerResource("debug_level", 20, context);
        } catch (Exception e){
            ExceptionHandler.logException(e);
        }
    }

}
