/*
 * Loads and shows one full-screen interstitial, either from a single AppLovin MAX unit or from a
 * waterfall of Google Ad Manager units listed in the model. loadInterstitial walks the model's
 * codes by waterfallCodeIndex and retries the next code after each load failure until the list
 * runs out. loadAppLovinInterstitial tries the AppLovin unit and, on a load or display failure,
 * hands off to that same waterfall. State changes are written to the inherited status and, in most
 * transitions, reported to listener through DFPInterstitialStatusChanged. show prefers a ready
 * AppLovin ad and otherwise presents the Google ad, so one of the load methods must have succeeded
 * first; the AdManager overrides at the end repeat the waterfall and event handling.
 */
package net.lordevan.mobile.ads.managers.ad

import android.os.Handler

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.interstitial.InterstitialAd

import net.lordevan.mobile.ads.helpers.EMASettings
import net.lordevan.mobile.ads.managers.AdSessionsManager
import net.lordevan.mobile.ads.managers.DebugManager
import net.lordevan.mobile.ads.managers.EMAManager
import net.lordevan.mobile.ads.miscellaneous.AdStatus
import net.lordevan.mobile.ads.miscellaneous.AdTestingType
import net.lordevan.mobile.ads.miscellaneous.LogLevel
import net.lordevan.mobile.ads.models.programmatic.DFPInterstitialModel

class DFPInterstitialManager : AdManager {
    /**
     * Set by the one-argument constructor. With the no-argument constructor it stays
     * uninitialized, and both load methods read it directly, so it must be assigned before any
     * load.
     */
    lateinit var interstitialModel : DFPInterstitialModel
    /**
     * Google ad set on a successful waterfall load and cleared when it fails to show.
     */
    var interstitial: InterstitialAd? = null
    /**
     * Created by loadAppLovinInterstitial and set to null when it fails to load or display.
     */
    var appLovinInterstitial: MaxInterstitialAd? = null
    private var isAdsYieldRequestSent = false
    private var isGoogleInterstitialInProgress = false
    private var applovinInterstitialTimeout: Handler? = null
    /**
     * Set to true when the AppLovin load fails and reset to false on the next AppLovin load
     * success.
     */
    private var isAppLovinFailed = false
    /**
     * Position in interstitialModel.codes of the unit being tried. It is reset to 0 after a
     * success and after the last code fails, so the next load starts from the first code.
     */
    private var waterfallCodeIndex = 0

    constructor(data: DFPInterstitialModel) : super() {
        interstitialModel = data
    }
    constructor() : super()

    /**
     * True when the testing type targets DFP interstitials or test mode is on; view and click
     * events are not sent in that case.
     */
    internal fun isTesting() : Boolean {
        return (EMASettings.getInstance().testingType === AdTestingType.DFP_ALL
                || EMASettings.getInstance().testingType === AdTestingType.DFP_INTERSTITIAL
                || EMASettings.getInstance().testMode)
    }

    /**
     * The two DFP testing types get the DFP interstitial test value. Every other case, including
     * plain test mode, gets the AdMob interstitial one.
     */
    internal fun getAdUnitIdForTestingType() : String {
        return if (EMASettings.getInstance().testingType === AdTestingType.DFP_ALL || EMASettings.getInstance().testingType === AdTestingType.DFP_INTERSTITIAL) {
            AdTestingType.DFP_INTERSTITIAL.value
        } else {
            AdTestingType.ADMOB_INTERSTITIAL.value
        }
    }

    /**
     * With no model or no Google ad, readiness is the AppLovin ad's isReady alone; otherwise it is
     * status READY. For example, a model set, a null Google ad and a ready AppLovin ad give true.
     */
    internal fun isReadyForPresenting() : Boolean {
        if (!this::interstitialModel.isInitialized || interstitial == null) {
            return if (appLovinInterstitial != null) {
                appLovinInterstitial!!.isReady
            } else {
                false
            }
        }
        return status === AdStatus.READY
    }

    /**
     * Loads the Google ad for codes[waterfallCodeIndex], so codes must be non-null and the index
     * in range. It returns early if the model's constraints forbid loading.
     */
    fun loadInterstitial() {
        if (!isLoadingAvailable(interstitialModel.adConstraints)) return
        status = AdStatus.INITIALIZING
        listener?.DFPInterstitialStatusChanged(this)
        isGoogleInterstitialInProgress = true
        // The load call and its callbacks run on the UI thread of the stored activity, which must
        // be non-null.
        EMASettings.getInstance().activity!!.runOnUiThread{
            val adRequest = AdManagerAdRequest.Builder().build()
            DebugManager.printLog("Ads-Interstitial Loading waterfall interstitial for waterfall index: $waterfallCodeIndex" + " for ad unit: " + interstitialModel.codes!![waterfallCodeIndex])
            AdManagerInterstitialAd.load(EMASettings.getInstance().activity!!, interstitialModel.codes!![waterfallCodeIndex], adRequest, object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                    super.onAdLoaded(interstitialAd)
                    DebugManager.printLog("Banner response info " + interstitialAd.responseInfo)
                    DebugManager.printLog("Ads-Interstitial Waterfall Interstitial loaded for waterfall index: $waterfallCodeIndex for adUnit: ${interstitialModel.codes!![waterfallCodeIndex]}")
                    waterfallCodeIndex = 0
                    interstitial = interstitialAd
                    status = AdStatus.READY
                    listener?.DFPInterstitialStatusChanged(this@DFPInterstitialManager)
                    // The full-screen callback is attached to each loaded ad, so every show
                    // reports through this object's status and listener.
                    interstitial?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent()
                            // USED makes isReadyForPresenting false until a new load succeeds.
                            status = AdStatus.USED
                            DebugManager.printLog("Interstitial Closed for: " + interstitialAd.adUnitId)
                            listener?.DFPInterstitialStatusChanged(this@DFPInterstitialManager)
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            super.onAdFailedToShowFullScreenContent(adError)
                            // Dropping the ad makes isReadyForPresenting fall back to the AppLovin
                            // ad.
                            interstitial = null
                            status = AdStatus.FAILED
                            listener?.DFPInterstitialStatusChanged(this@DFPInterstitialManager)
                        }

                        override fun onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent()
                            status = AdStatus.PRESENT
                            listener?.DFPInterstitialStatusChanged(this@DFPInterstitialManager)
                            // Starts sessions for the model's session ids; adConstraints must be
                            // non-null here.
                            AdSessionsManager.getInstance().startSessionFor(interstitialModel.adConstraints!!.sessionIds)
                            // The view event is sent once, from onAdImpression.
                            DebugManager.printLog("Interstitial Opened for: " + interstitialAd.adUnitId)
                        }

                        override fun onAdImpression() {
                            super.onAdImpression()
                            // Views are counted only outside testing.
                            if (!isTesting()) {
                                interstitialModel.sendViewEvent()
                            }
                            DebugManager.printLog("Interstitial Impression for: " + interstitialAd.adUnitId)
                        }
                    }
                }

                override fun onAdFailedToLoad(loadError: LoadAdError) {
                    super.onAdFailedToLoad(loadError)
                    // Falls through to the next ad unit of the waterfall while any are left
                    if (interstitialModel.codes!!.size - 1 > waterfallCodeIndex) {
                        // With three codes and index 1, the check 2 > 1 holds, so the index
                        // becomes 2 and the load retries. At index 2 the check fails and the else
                        // branch runs.
                        waterfallCodeIndex++
                        status = AdStatus.FAILED
                        DebugManager.printLog("Ads-Interstitial - Waterfall1 Interstitial failed to load for: " + interstitialModel.codes!![waterfallCodeIndex - 1] + " with code: " + loadError.code + " trying another ad units with index " + waterfallCodeIndex)
                        // The retry re-enters loadInterstitial, which rechecks the constraints and
                        // reports INITIALIZING, so the intermediate FAILED is never reported to
                        // the listener.
                        loadInterstitial()
                    } else {
                        DebugManager.printLog("Ads-Interstitial Waterfall Interstitial2 failed to load with failCode: " + loadError.code + " load error: " + loadError.message, LogLevel.ERROR)
                        // The last code failed, so the index restarts at 0 and the listener sees
                        // FAILED.
                        waterfallCodeIndex = 0
                        status = AdStatus.FAILED
                        listener?.DFPInterstitialStatusChanged(this@DFPInterstitialManager)
                    }
                }
            })
        }
    }
    /**
     * Loads the AppLovin unit named by interstitialModel.applovin under the same constraint check
     * as the Google path. Its failures fall back to the Google waterfall.
     */
    fun loadAppLovinInterstitial() {
        if (!isLoadingAvailable(interstitialModel.adConstraints)) return
        // Unlike loadInterstitial, this path does not report INITIALIZING to the listener.
        status = AdStatus.INITIALIZING
        EMASettings.getInstance().activity!!.runOnUiThread {
            // The ad of an earlier load is released before it is replaced.
            appLovinInterstitial?.destroy()
            appLovinInterstitial = MaxInterstitialAd(interstitialModel.applovin,
                EMASettings.getInstance().activity!!)
            appLovinInterstitial!!.setListener(object : MaxAdListener {
                override fun onAdLoaded(ad: MaxAd) {
                    DebugManager.printLog("AppLovin Interstitial loaded for: " + interstitialModel.applovin)
                    status = AdStatus.READY
                    isAppLovinFailed = false
                    listener?.DFPInterstitialStatusChanged(this@DFPInterstitialManager)
                }

                override fun onAdDisplayed(ad: MaxAd) {
                    AdSessionsManager.getInstance().startSessionFor(interstitialModel.adConstraints!!.sessionIds)
                    // An AppLovin display goes straight to USED, while the Google path passes
                    // through PRESENT first.
                    status = AdStatus.USED
                    if (!isTesting()) {
                        interstitialModel.sendViewEvent()
                    }
                    listener?.DFPInterstitialStatusChanged(this@DFPInterstitialManager)
                    DebugManager.printLog("AppLovin Interstitial Opened for: " + interstitialModel.applovin)
                }

                // Hide and click are ignored, so no status change or click event follows an
                // AppLovin dismissal or click.
                override fun onAdHidden(ad: MaxAd) {

                }

                override fun onAdClicked(ad: MaxAd) {

                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    DebugManager.printLog("AppLovin Interstitial failed to load for: $adUnitId for reason: " + error.message)
                    // Records the failure, drops the ad and falls back to the Google waterfall at
                    // the current index.
                    isAppLovinFailed = true
                    appLovinInterstitial = null
                    status = AdStatus.FAILED

                    loadInterstitial()
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    DebugManager.printLog("AppLovin Interstitial failed to display for reason: " + error.message)
                    // A display failure also falls back to a Google load; the status change is
                    // left to loadInterstitial.
                    appLovinInterstitial = null
                    loadInterstitial()
                }

            })
            // The listener is set before loadAd, so the load callbacks reach it.
            appLovinInterstitial?.loadAd()
        }
    }

    /**
     * Shows the AppLovin ad when the SDK is initialized and that ad is ready. Otherwise it shows
     * the Google ad, which must be non-null, as must the activity.
     */
    fun show() {
        if (EMAManager.getInstance().isAppLovinInitialized() && appLovinInterstitial != null && appLovinInterstitial!!.isReady) {
            appLovinInterstitial?.showAd()
        } else {
            interstitial!!.show(EMASettings.getInstance().activity!!)
        }
    }

    /**
     * The base-class hooks mirror the waterfall callbacks above but log the single code field
     * instead of the codes entry.
     */
    override fun onAdLoaded() {
        super.onAdLoaded()
        waterfallCodeIndex = 0
        listener?.DFPInterstitialStatusChanged(this)
        DebugManager.printLog("Waterfall Interstitial loaded for2: " + interstitialModel!!.code)
    }

    override fun onAdFailedToLoad(loadError: LoadAdError) {
        super.onAdFailedToLoad(loadError)
        // Same fall-through rule as the load callback: advance while a later code exists,
        // otherwise reset the index and report FAILED.
        if (interstitialModel!!.codes!!.size - 1 > waterfallCodeIndex) {
            waterfallCodeIndex++
            status = AdStatus.FAILED
            DebugManager.printLog("Waterfall Interstitial3 failed to load for: " + interstitialModel!!.codes!![waterfallCodeIndex - 1] + " with code: " + loadError.code + " trying another ad units with index " + waterfallCodeIndex)
            loadInterstitial()
        } else {
            waterfallCodeIndex = 0
            status = AdStatus.FAILED
            listener?.DFPInterstitialStatusChanged(this)
            DebugManager.printLog("Waterfall Interstitial4 failed to load with failCode: " + loadError.code + " load error: " + loadError.message, LogLevel.ERROR)
        }
    }

    /**
     * Starts sessions and, outside testing, sends a view event when the ad opens.
     */
    override fun onAdOpened() {
        super.onAdOpened()
        AdSessionsManager.getInstance().startSessionFor(interstitialModel.adConstraints!!.sessionIds)
        if (!isTesting()) {
            interstitialModel!!.sendViewEvent()
        }
        DebugManager.printLog("Interstitial Opened for: " + interstitialModel!!.code)
    }

    override fun onAdImpression() {
        super.onAdImpression()
        if (!isTesting()) {
            interstitialModel!!.sendViewEvent()
        }
        DebugManager.printLog("Interstitial Impression for: " + interstitialModel!!.code)
    }

    /**
     * Closing marks the ad used and notifies the listener.
     */
    override fun onAdClosed() {
        super.onAdClosed()
        status = AdStatus.USED
        DebugManager.printLog("Interstitial Closed for: " + interstitialModel!!.code)
        listener?.DFPInterstitialStatusChanged(this)
    }

    /**
     * A click sets WILL_LEAVE without notifying the listener and, outside testing, sends a click
     * event.
     */
    override fun onAdClicked() {
        super.onAdClicked()
        status = AdStatus.WILL_LEAVE
        if (!isTesting()) {
           interstitialModel.sendClickEvent()
        }
        DebugManager.printLog("Interstitial Clicked for: " + interstitialModel!!.code)
    }

}
