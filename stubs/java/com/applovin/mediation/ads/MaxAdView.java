/*
 * Stand-in for AppLovin MAX (the served release lacks the calls the code makes): called members
 * only. Every load ends as no fill through the listener.
 */
package com.applovin.mediation.ads;

import android.app.Application;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        super(currentApplication());
        this.adUnitId = adUnitId;
    }

    /** The real SDK keeps the application it was started with; this one asks the framework. */
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setExtraParameter(String key, String value) {
    }

    public void setLocalExtraParameter(String key, Object value) {
    }

    public void stopAutoRefresh() {
    }

    public void loadAd() {
        AppLovinSdkUtils.runOnUiThread(() -> {
            if (listener != null) listener.onAdLoadFailed(adUnitId, MaxError.NO_FILL_ERROR);
        });
    }
}
