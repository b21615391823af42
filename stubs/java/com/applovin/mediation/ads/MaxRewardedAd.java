/*
 * Stand-in for AppLovin MAX (the served release lacks the calls the code makes): called members
 * only. Every load ends as no fill through the listener.
 */
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdkUtils;

public class MaxRewardedAd {
    private final String adUnitId;
    private MaxRewardedAdListener listener;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static MaxRewardedAd getInstance(String adUnitId) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AppLovinSdkUtils.runOnUiThread(() -> {
            if (listener != null) listener.onAdLoadFailed(adUnitId, MaxError.NO_FILL_ERROR);
        });
    }

    public boolean isReady() {
        return false;
    }

    public void showAd() {
    }
}
