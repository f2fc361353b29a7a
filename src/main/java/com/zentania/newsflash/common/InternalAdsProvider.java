package com.zentania.newsflash.common;

import android.app.Activity;

/**
 * The ad service (interstitial ads between the list and an article), with no ad network behind
 * it: no ad is ever loaded, so Api.openLinkWithInterstitial opens links at once.
 */
public class InternalAdsProvider {
    private Runnable onInterstitialAdClose;

    public InternalAdsProvider(Activity activity) {
    }

    public boolean isAdLoaded(int adType) {
        return false;
    }

    public void setOnInterstitialAdClose(Runnable onInterstitialAdClose) {
        this.onInterstitialAdClose = onInterstitialAdClose;
    }

    /**
     * With no ad to show, the ad counts as closed at once.
     */
    public void showInterstitial() {
        if (onInterstitialAdClose != null) {
            onInterstitialAdClose.run();
        }
    }
}
