/*
 * Lists two broadcast kinds, each built with a notification name, visible only inside this module.
 */
package net.lordevan.mobile.ads.miscellaneous

internal enum class EMAAdBroadcastType(name: String) {
    ADS_READY_FOR_DISPLAY("AdsReadyForDisplayNotification"),
    HIDE_ADS("HideAdsNotification"),
}
