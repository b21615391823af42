/*
 * Callbacks for ad status changes, each with an empty default body, so implementers override only
 * what they need.
 */
package net.lordevan.mobile.ads.managers.ad

import net.lordevan.mobile.ads.miscellaneous.AdStatus

open interface AdStatusListener {
    fun empowerBannerStatusChanged(adStatus: AdStatus) {}
    fun empowerInterstitialStatusChanged(adStatus: AdStatus) {}
    fun rewardedStatusChanged(manager: EmpowerRewardedManager) {}
}
