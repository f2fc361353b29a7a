/*
 * subscribeChannel takes a context and a channel and returns without acting.
 */
package com.zentania.newsflash.common;

import android.content.Context;

public class ParseCompat {
    public ParseCompat(){}

    public static void subscribeChannel(Context context, String channel) {
    }
}
