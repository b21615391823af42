/*
 * Stand-in for AppLovin MAX (the served release lacks the calls the code makes): called members
 * only. Every load ends as no fill through the listener.
 */
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat(new AppLovinSdkUtils.Size(320, 50));
    public static final MaxAdFormat MREC = new MaxAdFormat(new AppLovinSdkUtils.Size(300, 250));

    private final AppLovinSdkUtils.Size size;

    private MaxAdFormat(AppLovinSdkUtils.Size size) {
        this.size = size;
    }

    public AppLovinSdkUtils.Size getSize() {
        return size;
    }

    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        return size;
    }
}
