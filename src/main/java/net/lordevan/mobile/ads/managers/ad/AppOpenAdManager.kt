/*
 * Loads one app open ad as soon as the manager is built, then shows it on demand and reports load,
 * failure and completion to an optional listener. The ad unit comes from the AppOpen model and
 * falls back to the testing unit when the model's code is empty. Impressions and clicks are
 * forwarded to the model only when a non-testing unit is in use. The loading flag, the showing
 * flag and the nullable ad reference hold all the state. A loaded ad is kept until it is dismissed
 * or fails to show; after that, the next showAdIfAvailable call starts a new load instead of
 * showing.
 */
package net.lordevan.mobile.ads.managers.ad

import android.app.Activity
import android.content.Context

import com.applovin.sdk.AppLovinSdkUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

import net.lordevan.mobile.ads.managers.DebugManager
import net.lordevan.mobile.ads.miscellaneous.AdTestingType
import net.lordevan.mobile.ads.miscellaneous.LogLevel
import net.lordevan.mobile.ads.models.programmatic.AppOpen

class AppOpenAdManager(context: Context, ad: AppOpen) {

    private val ad: AppOpen
    private var appOpenAd: AppOpenAd? = null
    private var adUnitId: String

    /**
     * Read only when a callback fires, so a load that finishes before this is assigned notifies
     * nobody.
     */
    var appOpenEventListener: AppOpenEventListener? = null

    /** Keep track of if an ad is loading and if an ad is showing. */
    private var isLoadingAd = false
    private var isShowingAd = false

    init {
        this.ad = ad
        // isTesting compares against this same fallback value to decide whether events are
        // reported.
        adUnitId = ad.code.ifEmpty { AdTestingType.ADMOB_APP_OPEN.value }
        // The first load is posted through AppLovin's UI-thread helper, so the flags and the ad
        // reference are first touched on the main thread.
        AppLovinSdkUtils.runOnUiThread { loadAd(context) }
    }

    private fun loadAd(context: Context) {
        // Do not load ad if there is an unused ad or one is already loading.
        if (isLoadingAd || isAdAvailable()) {
            return
        }
        // Set before the asynchronous load so that a call made while loading returns early; both
        // load callbacks clear it.
        isLoadingAd = true
        val request: AdRequest = AdRequest.Builder().build()
        AppOpenAd.load(
            context,
            adUnitId,
            request,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(appOpenAd: AppOpenAd) {
                    // Storing the ad makes isAdAvailable true, so later loadAd calls return at
                    // once until the ad is dismissed or fails to show.
                    this@AppOpenAdManager.appOpenAd = appOpenAd
                    isLoadingAd = false
                    appOpenEventListener?.onAdLoaded()
                    DebugManager.printLog("onAdLoaded", LogLevel.DEFAULT)
                }

                // Only the flag is reset and no retry is scheduled, so the next attempt waits for
                // the next showAdIfAvailable call.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    isLoadingAd = false
                    appOpenEventListener?.onAdFailedToLoad()
                    DebugManager.printLog("onAdFailedToLoad: " + loadAdError.message, LogLevel.WARNING)

                }
            })
    }

    private fun isAdAvailable(): Boolean {
        return appOpenAd != null
    }

    /** Shows the ad if one is loaded; otherwise starts loading one. */
    fun showAdIfAvailable(activity: Activity) {
        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd) {
            DebugManager.printLog("The app open ad is already showing.", LogLevel.WARNING)
            return
        }

        // If the app open ad is not available yet, load the ad.
        if (!isAdAvailable()) {
            DebugManager.printLog("The app open ad is not ready yet.", LogLevel.WARNING)
            // Nothing is shown when this load completes; the caller has to call again once
            // onAdLoaded has arrived.
            loadAd(activity)
            return
        }

        DebugManager.printLog("Will show ad.", LogLevel.DEFAULT)

        // The callback is attached to each ad right before it is shown and clears the state that
        // lets a new load begin.
        appOpenAd?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Set the reference to null so isAdAvailable() returns false.
                    appOpenAd = null
                    isShowingAd = false
                    appOpenEventListener?.onShowAdComplete()
                    DebugManager.printLog("onAdDismissedFullScreenContent.", LogLevel.DEFAULT)

                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Set the reference to null so isAdAvailable() returns false.
                    appOpenAd = null
                    isShowingAd = false
                    // Failure to show is reported with the same onShowAdComplete as dismissal, so
                    // listeners see both cases alike.
                    appOpenEventListener?.onShowAdComplete()
                    DebugManager.printLog("onAdFailedToShowFullScreenContent: " + adError.message, LogLevel.DEFAULT)
                }

                override fun onAdShowedFullScreenContent() {
                    DebugManager.printLog("onAdShowedFullScreenContent.", LogLevel.DEFAULT)
                }

                override fun onAdImpression() {
                    if (!isTesting()) {
                        ad.sendImpressionEvent()
                    }
                }

                override fun onAdClicked() {
                    if (!isTesting()) {
                        ad.sendClickEvent()
                    }
                }

            }
        // Set before show() so that a re-entrant call returns early; only the dismiss and
        // show-failure callbacks clear it.
        isShowingAd = true
        appOpenAd?.show(activity)
    }

    private fun isTesting(): Boolean {
        // True for the fallback unit, and also when the model's code equals that same value.
        return adUnitId == AdTestingType.ADMOB_APP_OPEN.value
    }
}
