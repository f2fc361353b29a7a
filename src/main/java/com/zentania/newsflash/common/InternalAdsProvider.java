package com.zentania.newsflash.common;

import android.app.Activity;

/**
 * Stand-in for the ad service (interstitial ads between the list and an article): it reaches no
 * ad network, so no ad is ever loaded and Api.openLinkWithInterstitial opens links at once.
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
