/*
 * Passes the given Activity to InternalAdsProvider and adds no behaviour of its own.
 */
package com.zentania.newsflash;

import android.app.Activity;

import com.zentania.newsflash.common.InternalAdsProvider;

/**
 * Provide in-app ads
 */

public class AdsProvider extends InternalAdsProvider {
    public AdsProvider(Activity activity) {
        super(activity);
    }
}
