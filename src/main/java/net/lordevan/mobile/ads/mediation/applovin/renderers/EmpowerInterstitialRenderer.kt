/*
 * Loads a Google Ad Manager interstitial by working through a waterfall of ad unit codes held by
 * the model, and reports the result to the AppLovin MAX interstitial listener taken from the
 * shared renderer. loadInterstitial checks the priority list and then starts
 * loadEmpowerInterstitial, which requests the code at waterfallCodeIndex on the UI thread. Each
 * load failure moves the index on and retries, until no codes are left; then the index resets and
 * MAX is told the load failed. On success the ad is stored for showEmpowerInterstitial, and its
 * click and impression callbacks forward events to the model.
 */
package net.lordevan.mobile.ads.mediation.applovin.renderers

import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import net.lordevan.mobile.ads.mediation.applovin.managers.DebugManager
import net.lordevan.mobile.ads.mediation.applovin.managers.EmpowerAdManager
import net.lordevan.mobile.ads.mediation.applovin.models.EmpowerInterstitialAdModel

/**
 * The renderer's listener is cast to MaxInterstitialAdapterListener during construction, so
 * passing a renderer that holds any other listener type throws ClassCastException.
 */
class EmpowerInterstitialRenderer(empowerAdModel: EmpowerInterstitialAdModel, empowerAdRenderer: EmpowerAdRenderer) {

    internal var empowerAdModel: EmpowerInterstitialAdModel
    var empowerInterstitial: InterstitialAd? = null
    private var empowerAdRenderer: EmpowerAdRenderer
    private var priorityIndex = 0
    var applovinMaxAdapterListener: MaxInterstitialAdapterListener? = null
    /**
     * This is the position in empowerAdModel.codes that is being requested. The asynchronous
     * callbacks share it, and they reset it to 0 when a load succeeds or the whole waterfall
     * fails, so the next load starts again at the first code.
     */
    internal var waterfallCodeIndex = 0

    init {
        this.empowerAdModel = empowerAdModel
        this.empowerAdRenderer = empowerAdRenderer
        this.applovinMaxAdapterListener = empowerAdRenderer.listener as MaxInterstitialAdapterListener
    }

    fun loadInterstitial() {
        // When the priority list is empty, nothing is loaded and the MAX listener is never called.
        if (empowerAdModel.adConstraints.priority.isNotEmpty()) {
            // An index past the end of the list wraps back to the first entry instead of throwing.
            if (priorityIndex >= empowerAdModel.adConstraints.priority.size) {
                priorityIndex = 0
            }
            val priorityItem = empowerAdModel.adConstraints.priority[priorityIndex]

            DebugManager.printLog("Loading $priorityItem index $priorityIndex for interstitial")
            // Both branches start the same waterfall load.
            when (priorityItem) {
                "dfp" -> {
                    loadEmpowerInterstitial()
                }
                else -> {
                    loadEmpowerInterstitial()
                }
            }
        }
    }

    internal fun loadEmpowerInterstitial() {
        // The activity must be non-null. The request and all of its callbacks run on the UI
        // thread.
        empowerAdRenderer.activity!!.runOnUiThread {
            val adRequest = EmpowerAdManager.getInstance().loadEmpowerAdRequest(empowerAdModel.customParameters)
            // The codes list must hold at least one entry, or this indexing throws.
            DebugManager.printLog("Loading Empower Interstitial for waterfall index: $waterfallCodeIndex for ad unit: ${empowerAdModel.codes[waterfallCodeIndex]}")
            AdManagerInterstitialAd.load(
                empowerAdRenderer.activity!!,
                empowerAdModel.codes[waterfallCodeIndex],
                adRequest,
                object : AdManagerInterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                        super.onAdLoaded(interstitialAd)

                        DebugManager.printLog("Empower Interstitial ad loaded for index: $waterfallCodeIndex")
                        waterfallCodeIndex = 0
                        empowerInterstitial = interstitialAd
                        applovinMaxAdapterListener?.onInterstitialAdLoaded()

                        // Here the ad view is reported as soon as the ad loads. The view event is
                        // sent separately, only when the ad registers an impression.
                        empowerAdModel.sendAdView()
                        interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdClicked() {
                                super.onAdClicked()
                                empowerAdModel.sendClickEvent()
                            }

                            override fun onAdImpression() {
                                super.onAdImpression()
                                empowerAdModel.sendViewEvent()
                            }
                        }
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)

                        // Fall through to the next ad unit code of the waterfall, if any is left
                        if (empowerAdModel.codes.size - 1 > waterfallCodeIndex) {
                            waterfallCodeIndex += 1
                            DebugManager.printLog("EmpowerInterstitial failed to load for index: $waterfallCodeIndex with error :$loadAdError. Trying next index.")
                            loadEmpowerInterstitial()
                        } else {
                            DebugManager.printLog("Empower Interstitial failed to load with error $loadAdError")
                            waterfallCodeIndex = 0
                            // MAX hears about a failure only after the last code has failed.
                            applovinMaxAdapterListener?.onInterstitialAdLoadFailed(MaxAdapterError(-100, "Empower Interstitial failed to load"))
                        }
                    }
                })
        }
    }

    fun showEmpowerInterstitial() {
        // If no ad has loaded, this does nothing.
        empowerInterstitial?.show(empowerAdRenderer.activity!!)
    }
}
