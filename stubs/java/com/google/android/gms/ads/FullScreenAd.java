/*
 * Stand-in for the Google Mobile Ads SDK (not served): called members only. Every load ends as
 * no fill through the normal failure callback.
 */
package com.google.android.gms.ads;

import android.app.Activity;

/** What the stand-in's full-screen ads share; none is ever loaded, so none is shown. */
public abstract class FullScreenAd {
    private FullScreenContentCallback fullScreenContentCallback;

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public String getAdUnitId() {
        return "";
    }

    public void show(Activity activity) {
    }
}
