/*
 * Holds a container ViewGroup and requires subclasses to turn a possibly null NativeAd into a
 * NativeAdView. Its internal constructor means only code in this module can create or subclass it.
 */
package net.lordevan.mobile.ads.models

import android.view.ViewGroup

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

abstract class EMANativeAdDisplayAdapter internal constructor(var container: ViewGroup) {
    abstract fun displayUnifiedAd(unifiedNativeAd: NativeAd?): NativeAdView
}
