/*
 * Stand-in for the Google Mobile Ads SDK (not served): called members only. Every load ends as
 * no fill through the normal failure callback.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    public NativeAdView(Context context) {
        super(context);
    }
}
