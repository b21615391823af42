/*
 * Runs one banner slot by trying ad sources in the order of the model's priority list: a VAST
 * video player, Google Ad Manager units with a waterfall and a fallback code, AppLovin MAX units
 * with their own waterfall, or a web page when the provider is "virgul". Each source sets the
 * shared status field and reports through listener.DFPBannerStatusChanged. Failures advance
 * priorityIndex through tryNextPriorityBanner, which ends in FAILED after the last entry. After
 * adIsVisible, a one-second timer counts totalVisibleTime and reloads from the first priority once
 * refreshTime is reached. A "HIDE_ADS" broadcast turns ads off and destroys every banner manager,
 * and destroy releases views, receivers and the timer.
 */
package net.lordevan.mobile.ads.managers.ad

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView

import java.util.Timer
import java.util.TimerTask

import net.lordevan.mobile.ads.databinding.LayoutItemWebviewBannerBinding
import net.lordevan.mobile.ads.helpers.EMASettings
import net.lordevan.mobile.ads.managers.AdSessionsManager
import net.lordevan.mobile.ads.managers.DebugManager.Companion.printLog
import net.lordevan.mobile.ads.managers.EMAManager
import net.lordevan.mobile.ads.miscellaneous.AdStatus
import net.lordevan.mobile.ads.miscellaneous.AdTestingType
import net.lordevan.mobile.ads.miscellaneous.AdType
import net.lordevan.mobile.ads.miscellaneous.IMAAdsStatusListener
import net.lordevan.mobile.ads.miscellaneous.LogLevel
import net.lordevan.mobile.ads.models.programmatic.DFPBannerViewModel

/**
 * Being a data class, the constructor properties take part in equals, hashCode and copy, and the
 * body fields do not. bannerContainer is the parent that every ad source adds its view into.
 * refreshTimer is replaced with a new Timer on each adIsVisible, because a cancelled
 * java.util.Timer cannot schedule again.
 */
data class DFPBannerManager(
    var bannerModel: DFPBannerViewModel = DFPBannerViewModel(),
    var banner: AdManagerAdView? = null,
    var webView: WebView? = null,
    var refreshTimer: Timer = Timer(),
    var lastVisibleCall: Long = 0,
    var bannerContainer: ViewGroup? = null,
    var appLovinAdView: MaxAdView? = null,
) : AdManager() {
    /**
     * While true, adIsVisible returns early and tryNextPriorityBanner stops instead of advancing.
     * Within this class it is only set, to true, by adIsInvisible.
     */
    var activityInvisible = false
    /**
     * Set by destroy. tryNextPriorityBanner checks it first, so late callbacks from any source end
     * in destroy rather than in a new load.
     */
    var activityDestroyed = false
    /**
     * Index into bannerModel.codes for the Google waterfall. It is reset to 0 after a successful
     * load and after the last code and fallback have failed.
     */
    private var waterfallCodeIndex = 0
    /**
     * Index into bannerModel.appLovinCodes. When it is past the end of that list,
     * loadAppLovinBanner uses bannerModel.applovin instead.
     */
    private var applovinWaterfallCodeIndex = 0
    /**
     * Becomes true only after every entry in codes has failed and fallbackCode is non-empty. This
     * allows exactly one fallback request before giving up on Google.
     */
    private var isFallbackMode = false
    /**
     * Seconds counted while the ad is visible. It is reset to 0 whenever any source starts
     * loading.
     */
    private var totalVisibleTime = 0
    /**
     * Position in bannerModel.adConstraints.priority. It is reset to 0 on refresh and when a video
     * starts or completes.
     */
    private var priorityIndex = 0
    /**
     * Holds the current video player wrapper, so pause, resume and destroy can reach its player.
     */
    var videoBannerManager: VideoBannerAdManager? = null

    /**
     * One receiver is used for both context registration in init and LocalBroadcastManager
     * registration in adIsVisible. destroy therefore unregisters it from both.
     */
    private var broadcastReceiver: BroadcastReceiver

    /**
     * Set to true when an AppLovin banner loads.
     */
    var shouldAppLovinContinue = false
    /**
     * Set to false when the Google waterfall and fallback are exhausted.
     */
    var shouldGoogleContinue = false

    /**
     * The receiver object is created before the try block, because registration needs it and
     * destroy unregisters it even if registration failed.
     */
    init {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                printLog("Received hide ads event. Hiding ads.")

                // The filter already limits delivery to this action; the check guards the global
                // settings flag that makes loadBanner return early from then on.
                if (intent.action == "HIDE_ADS") {
                    EMASettings.getInstance().isAdsDisabled = true
                    for (manager in EMAManager.getInstance().getBannerManagers()) {
                        manager.destroy()
                    }
                }
            }
        }

        // Registration failures, including failure to obtain the activity, are only logged, so
        // construction still completes with an unregistered receiver.
        try {
            val filter = IntentFilter()
            filter.addAction("HIDE_ADS")

            // From Android 13 a context-registered receiver can state whether other apps may send
            // to it. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                EMASettings.getInstance().getActivity().registerReceiver(
                    broadcastReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                EMASettings.getInstance().getActivity().registerReceiver(broadcastReceiver, filter)
            }
        } catch (e: Exception) {
            printLog("DFPBannerManager broadcast receiver: ${e.message}")
        }
    }

    /**
     * True when the model's configured position equals the requested one. Nothing else about the
     * ad's state is checked.
     */
    fun isAvailableFor(position: Int): Boolean = this.bannerModel.adConstraints.position == position

    /**
     * Returns the width in dp for adaptive sizes. It uses the container width, or the screen width
     * when the container has no width yet. Example: container width 0, screen 1080 px, density
     * 2.625 gives 1080 / 2.625 = 411.4, which truncates to 411.
     */
    private val adWidth: Int
        get() {
            val display = EMASettings.getInstance().getActivity().windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            var adWidthPixels = (bannerContainer?.width ?: 0).toFloat()
            if (adWidthPixels == 0f) adWidthPixels = outMetrics.widthPixels.toFloat()
            return (adWidthPixels / density).toInt()
        }

    /**
     * Entry point for loading. With priority ["video", "dfp"] and priorityIndex 0, it plays the
     * VAST ads; if they fail, tryNextPriorityBanner moves to index 1 and calls this again, which
     * loads the Google banner. With an empty priority list it goes straight to the Google banner.
     */
    fun loadBanner(
        customParameters: Map<String, List<String>>? = null,
        keywords: String? = null,
    ) {

        if (EMASettings.getInstance().isAdsDisabled) return

        if (bannerModel.adConstraints.priority.isNotEmpty()) {
            // Wraps an out-of-range index back to the first entry, for example after the priority
            // list became shorter than a stored index.
            if (priorityIndex >= bannerModel.adConstraints.priority.size) priorityIndex = 0
            val currentPriority: String = bannerModel.adConstraints.priority[priorityIndex]

            // A priority string not matched here falls through to tryNextPriorityBanner after the
            // when block, so unknown entries are skipped.
            when (currentPriority) {
                "video" -> {
                    if (bannerModel.vasts.isEmpty()) {
                        printLog("Vasts are empty for banner. Trying another priority")
                        tryNextPriorityBanner()
                        return
                    }
                    // Only exceptions thrown while setting up the player are caught here, such as
                    // a null bannerContainer failing the non-null assertion in loadVideoBanner.
                    // Playback errors arrive later through onAdErrorEvent.
                    try {
                        loadVideoBanner()
                        return
                    } catch (e: Exception) {
                        printLog("VideoBannerException : ${e.message}. Trying another priority")
                        tryNextPriorityBanner()
                        return
                    }
                }

                "dfp" -> {
                    loadBannerAd(customParameters, keywords)
                    return
                }

                "applovin" -> {
                    // Without an AppLovin unit in the model this entry is skipped, even if
                    // appLovinCodes holds entries.
                    if (bannerModel.applovin == null) {
                        tryNextPriorityBanner()
                        return
                    }
                    loadAppLovinBanner(bannerContainer)
                    return
                }
            }
            tryNextPriorityBanner()
            return
        }
        loadBannerAd(customParameters, keywords)
    }

    /**
     * Advances to the next priority or ends in FAILED. Example: with 3 priorities and
     * priorityIndex 1, the index becomes 2 and loadBanner runs again; with index 2, status becomes
     * FAILED and the listener is told. The reload passes no custom parameters or keywords, so
     * later Google attempts send an empty parameter map.
     */
    private fun tryNextPriorityBanner() {
        if (activityDestroyed) {
            destroy()
            return
        }

        if (activityInvisible) {
            adIsInvisible()
            return
        }

        if ((bannerModel.adConstraints.priority.size - 1) > priorityIndex) {
            priorityIndex++
            loadBanner()
            return
        }

        status = AdStatus.FAILED
        listener?.DFPBannerStatusChanged(this)
    }

    private fun loadVideoBanner() {
        // The player of an earlier cycle is released before a new manager replaces it.
        videoBannerManager?.onDestroy()
        // initialize asserts a non-null container, which turns a missing container into the
        // exception caught in loadBanner.
        videoBannerManager = VideoBannerAdManager(bannerModel)
        videoBannerManager?.initialize(this.bannerContainer!!)
        // Any playback error is treated as a failed attempt and moves on through the priority
        // list.
        videoBannerManager?.adListener = object : IMAAdsStatusListener {
            override fun onAdErrorEvent(adErrorEvent: AdStatus) {
                status = AdStatus.FAILED
                tryNextPriorityBanner()
            }

            override fun onAdEvent(adEvent: AdEventType) {
                when (adEvent) {
                    // The index is reset to 0 before advancing, so the entry at index 1 loads
                    // next. With a one-entry list, tryNextPriorityBanner sets FAILED before the
                    // following report is sent.
                    AdEventType.COMPLETED -> {
                        status = AdStatus.COMPLETE_PLAYING
                        Log.d("BannerManager", "Ad Completed")
                        priorityIndex = 0
                        tryNextPriorityBanner()
                        listener?.DFPBannerStatusChanged(this@DFPBannerManager)
                    }
                    AdEventType.SKIPPED -> {
                        Log.d("BannerManager", "Ad Skipped")
                        status = AdStatus.SKIPPED
                        tryNextPriorityBanner()
                        listener?.DFPBannerStatusChanged(this@DFPBannerManager)
                    }
                    // A started video counts as the active ad. Resetting the index means a later
                    // failure chain starts again from the top of the list.
                    AdEventType.STARTED -> {
                        priorityIndex = 0
                        status = AdStatus.ACTIVE
                        listener?.DFPBannerStatusChanged(this@DFPBannerManager)
                    }
                    else -> Unit
                }
            }
        }
    }


    @JvmOverloads
    fun loadBannerAd(
        customParameters: Map<String, List<String>>? = HashMap(),
        keywords: String? = null,
    ) {
        if (!isLoadingAvailable(bannerModel.adConstraints)) return

        // The "virgul" provider bypasses Google entirely and shows a web page. That path has no
        // waterfall and never advances priorityIndex.
        if (bannerModel.provider == "virgul") {
            loadWebViewBanner(bannerContainer)
            return
        }

        // All view work runs later on the UI thread, so fields such as waterfallCodeIndex and
        // isFallbackMode are read when the runnable executes, not when this method is called.
        EMASettings.getInstance().getActivity().runOnUiThread(Runnable {
            //Deleting old banner to prevent duplication
            if (banner != null) {
                banner!!.visibility = View.GONE
                banner!!.destroy()
                banner = null
            }

            // Clears every child of the container, including AppLovin or web views placed there by
            // other sources.
            if (bannerContainer != null) {
                if (bannerContainer?.childCount!! > 0) {
                    bannerContainer!!.removeAllViews()
                }
            }

            // Listeners see INITIALIZING at the start of every waterfall step, not only at the
            // first request.
            status = AdStatus.INITIALIZING
            listener?.DFPBannerStatusChanged(this)

            // Stops any running visibility countdown so it cannot trigger a refresh during the
            // load. Counting restarts only when adIsVisible is called again.
            cancelRefreshTimer()
            totalVisibleTime = 0
            banner = AdManagerAdView(EMASettings.getInstance().getActivity())
            // Adaptive sizing is chosen from the size string. A size other than "320x50",
            // "300x250" or "320x100" leaves the view without sizes set here. The "300x250" case
            // asks for an inline adaptive size of at most 300 dp in height.
            if (bannerModel.isAdaptive) {
                when (bannerModel.size) {
                    "320x50" -> {
                        var width = adWidth
                        if (bannerModel.adConstraints.type != AdType.DFP_STICKY)
                            width -= bannerModel.adaptivePadding
                        banner?.setAdSizes(
                            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                                EMASettings.getInstance().getActivity(),
                                index
                            )
                        )
                    }
                    "300x250" ->
                        banner?.setAdSizes(
                            AdSize.getInlineAdaptiveBannerAdSize(
                                adWidth - bannerModel.adaptivePadding,
                                300
                            )
                        )
                    "320x100" -> {
                        var width = adWidth
                        if (bannerModel.adConstraints.type != AdType.DFP_STICKY)
                            width = adWidth - bannerModel.adaptivePadding
                        banner?.setAdSizes(
                            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                                EMASettings.getInstance().getActivity(),
                                index
                            )
                        )
                    }
                }
            } else {
                // Non-adaptive banners use the model's size list as given. An empty list sets no
                // size at all.
                val adSizes = bannerModel.adSizes.toTypedArray<AdSize>()
                if (adSizes.isNotEmpty()) {
                    banner?.setAdSizes(*adSizes)
                }
            }

            banner?.adListener = object : AdListener() {

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // Ad sessions for the configured ids start only on a successful load, not on
                    // each request.
                    AdSessionsManager.getInstance()
                        .startSessionFor(bannerModel.adConstraints.sessionIds)
                    banner?.let { banner ->

                        printLog("Banner response info ${banner.responseInfo}")

                        // The view is added to the container only after it loads, so a failed
                        // attempt leaves the container empty.
                        if (bannerContainer != null) {
                            bannerContainer!!.addView(banner)
                        }
                        banner.visibility = View.VISIBLE
                    }

                    if (isFallbackMode) {
                        printLog("Fallback Banner loaded for ${bannerModel.adConstraints.zoneId}  for ad unit: ${bannerModel.codes[waterfallCodeIndex]}")
                    } else {
                        printLog("Waterfall Banner loaded for ${bannerModel.adConstraints.zoneId} for waterfallIndex: $waterfallCodeIndex for ad unit: ${bannerModel.codes[waterfallCodeIndex]}")
                    }

                    // Resetting these means the next refresh starts again from the first code, not
                    // from the unit that succeeded.
                    isFallbackMode = false
                    waterfallCodeIndex = 0

                    status = AdStatus.READY
                    listener?.DFPBannerStatusChanged(this@DFPBannerManager)
                }

                override fun onAdFailedToLoad(loadError: LoadAdError) {
                    super.onAdFailedToLoad(loadError)

                    // Example with codes [A, B, C]: A fails, index 1 loads B; B fails, index 2
                    // loads C. If C fails, fallbackCode is tried once when non-empty. If the
                    // fallback fails, or none exists, tryNextPriorityBanner moves on.
                    if ((bannerModel.codes.size - 1) > waterfallCodeIndex) {
                        printLog("Waterfall banner failed to load for waterfall index: $waterfallCodeIndex for adUnit: ${bannerModel.codes[waterfallCodeIndex]} withCode: ${loadError.code}")

                        waterfallCodeIndex++
                        status = AdStatus.FAILED
                        printLog("trying another waterfall banner ad units with index $waterfallCodeIndex")
                        // Each retry calls loadBannerAd again, which destroys this failed view and
                        // builds a new one with the same parameters and keywords.
                        loadBannerAd(customParameters, keywords)
                    } else {
                        if (!isFallbackMode && bannerModel.fallbackCode.isNotEmpty()) {
                            isFallbackMode = true
                            status = AdStatus.FAILED
                            printLog("Banner failed to load with failCode: ${loadError.code} for: ${bannerModel.codes[waterfallCodeIndex]}, trying as fallback mode.", LogLevel.ERROR)
                            loadBannerAd(customParameters, keywords)
                        } else {
                            // Reaching here in fallback mode means the fallback request itself
                            // failed. The flag is cleared so the next cycle starts with the
                            // waterfall.
                            if (isFallbackMode) {
                                isFallbackMode = false
                                printLog("Fallback banner failed to load with code: ${loadError.code} for adUnit: ${bannerModel.fallbackCode} for zoneId: ${bannerModel.adConstraints.zoneId}")
                            } else {
                                printLog("Banner failed to load with code: ${loadError.code} for: ${bannerModel.adConstraints.zoneId}")
                            }
                            waterfallCodeIndex = 0
                            shouldGoogleContinue = false
                            status = AdStatus.FAILED
                            // Moves on to a later priority, or reports FAILED after the last one.
                            tryNextPriorityBanner()
                        }
                    }
                }

                // Outside test mode each impression sends a view event. The listener is notified
                // even though status is unchanged.
                override fun onAdImpression() {
                    super.onAdImpression()
                    if (!isTesting()) {
                        bannerModel.sendViewEvent()
                    }
                    listener?.DFPBannerStatusChanged(this@DFPBannerManager)
                    printLog("Banner Impression for: ${bannerModel.code}")
                }

                // WILL_LEAVE tells the listener that the user is leaving through a click. Click
                // events are sent only outside test mode.
                override fun onAdClicked() {
                    super.onAdClicked()
                    status = AdStatus.WILL_LEAVE
                    if (!isTesting()) {
                        bannerModel.sendClickEvent()
                    }
                    listener?.DFPBannerStatusChanged(this@DFPBannerManager)
                    printLog("Banner Clicked for: ${bannerModel.code}")
                }
            }

            // In testing the configured units are replaced by a test unit, and sendAdView is not
            // called.
            if (isTesting()) {
                printLog("Loading test banner for ${bannerModel.adConstraints.zoneId}")
                banner?.adUnitId = adUnitIdForTestType
            } else {
                if (isFallbackMode) {
                    banner?.adUnitId = bannerModel.fallbackCode
                    printLog("Loading fallback banner for ${bannerModel.adConstraints.zoneId} with adUnitId: ${bannerModel.fallbackCode}")
                } else {
                    banner?.adUnitId = bannerModel.codes[waterfallCodeIndex]
                    printLog("Loading banner for ${bannerModel.adConstraints.zoneId} with waterfall for adUnitId: ${bannerModel.codes[waterfallCodeIndex]} with waterfall index: $waterfallCodeIndex")
                }
                // Runs once per request, so every waterfall and fallback step reports its own ad
                // view.
                bannerModel.sendAdView()
            }

            // A null map is replaced by an empty one, so loadDFPAdRequest always receives a map.
            // The request itself is issued there.
            if (customParameters != null) {
                EMAManager.getInstance().loadDFPAdRequest(
                    bannerModel,
                    banner!!,
                    customParameters,
                    keywords
                )
            } else {
                EMAManager.getInstance().loadDFPAdRequest(bannerModel, banner!!, HashMap(), keywords)
            }
        })
    }

    @JvmOverloads
    fun loadAppLovinBanner(viewGroup: ViewGroup? = null) {
        if (!isLoadingAvailable(bannerModel.adConstraints)) return
        EMASettings.getInstance().getActivity().runOnUiThread {
            //Deleting old banner to prevent duplication
            if (appLovinAdView != null) {
                appLovinAdView!!.visibility = View.INVISIBLE
                appLovinAdView!!.setListener(null)
                appLovinAdView!!.destroy()
                appLovinAdView = null
            }

            // Unlike the Google path, this state change is not reported to the listener.
            status = AdStatus.INITIALIZING
            cancelRefreshTimer()
            totalVisibleTime = 0
            // Example: with appLovinCodes [X, Y] and index 1, unit Y is used. With an empty list,
            // getOrNull returns null and bannerModel.applovin is used.
            appLovinAdView =
                MaxAdView(
                    bannerModel.appLovinCodes.getOrNull(applovinWaterfallCodeIndex) ?: bannerModel.applovin,
                    MaxAdFormat.BANNER,
                    EMASettings.getInstance().getActivity()
                )
            appLovinAdView!!.setListener(object : MaxAdViewAdListener {
                override fun onAdLoaded(ad: MaxAd?) {
                    AdSessionsManager.getInstance()
                        .startSessionFor(bannerModel.adConstraints.sessionIds)
                    // Stopping MAX's own refresh leaves reloads to this class's visibility timer.
                    if (appLovinAdView != null) appLovinAdView!!.stopAutoRefresh()
                    if (appLovinAdView != null) {
                        appLovinAdView!!.visibility = View.VISIBLE
                    }

                    if (viewGroup != null) {
                        viewGroup.addView(appLovinAdView)
                    }
                    // Resetting the index means the next refresh starts from the first AppLovin
                    // code.
                    applovinWaterfallCodeIndex = 0
                    isFallbackMode = false
                    shouldAppLovinContinue = true
                    status = AdStatus.READY
                    listener?.DFPBannerStatusChanged(this@DFPBannerManager)
                    printLog("AppLovin Banner loaded for: ${bannerModel.applovin}")

                    // Unlike the Google path, the ad view is reported only after a successful
                    // load, once per loaded banner.
                    bannerModel.sendAdView()
                }

                override fun onAdDisplayed(ad: MaxAd?) {
                    printLog("AppLovin banner displayed")
                    bannerModel.sendViewEvent()
                }

                override fun onAdHidden(ad: MaxAd?) {
                    printLog("AppLovin banner hidden")
                }

                // Moves to the next AppLovin code while one remains; there is no fallback code for
                // AppLovin. After the last code, the view is destroyed and the next priority is
                // tried. The index is left at the last entry here; only onAdLoaded resets it.
                override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                    printLog("AppLovin banner ad failed to load for: $adUnitId ${error?.code}")
                    if ((bannerModel.appLovinCodes.size - 1) > applovinWaterfallCodeIndex) {
                        printLog("AppLovin Waterfall banner failed to load for waterfall index: $applovinWaterfallCodeIndex for adUnit: ${bannerModel.appLovinCodes[applovinWaterfallCodeIndex]} withCode: ${error?.message}")
                        applovinWaterfallCodeIndex++
                        status = AdStatus.FAILED
                        printLog("trying another waterfall banner ad units with index $applovinWaterfallCodeIndex")
                        loadAppLovinBanner(viewGroup)
                    } else {
                        if (appLovinAdView != null) {
                            appLovinAdView!!.visibility = View.INVISIBLE
                            appLovinAdView!!.setListener(null)
                            appLovinAdView!!.destroy()
                            appLovinAdView = null
                        }
                        tryNextPriorityBanner()
                    }
                }

                // A display failure follows the same waterfall path as a load failure.
                override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
                    printLog("AppLovin Waterfall banner failed to load for waterfall index: $applovinWaterfallCodeIndex for adUnit: ${bannerModel.appLovinCodes[applovinWaterfallCodeIndex]} withCode: ${error?.message}")
                    if ((bannerModel.appLovinCodes.size - 1) > applovinWaterfallCodeIndex) {
                        printLog("AppLovin Waterfall banner failed to load for waterfall index: $applovinWaterfallCodeIndex for adUnit: ${bannerModel.appLovinCodes[applovinWaterfallCodeIndex]} withCode: ${error?.message}")
                        applovinWaterfallCodeIndex++
                        status = AdStatus.FAILED
                        printLog("trying another waterfall banner ad units with index $applovinWaterfallCodeIndex")
                        loadAppLovinBanner(viewGroup)
                    } else {
                        if (appLovinAdView != null) {
                            appLovinAdView!!.visibility = View.INVISIBLE
                            appLovinAdView!!.setListener(null)
                            appLovinAdView!!.destroy()
                            appLovinAdView = null
                        }
                        tryNextPriorityBanner()
                    }
                }

                override fun onAdClicked(ad: MaxAd?) = Unit
                override fun onAdCollapsed(ad: MaxAd?) = Unit
                override fun onAdExpanded(ad: MaxAd?) = Unit
            })

            printLog("AppLovin banner loading")
            // The load is started through EMAManager, and the results arrive in the listener set
            // above.
            EMAManager.getInstance().loadAppLovinRequest(appLovinAdView)
        }
    }

    /**
     * One WebView is created lazily and reused on later calls. Its status becomes READY when a
     * page finishes loading, and it has no waterfall or priority fallback.
     */
    fun loadWebViewBanner(viewGroup: ViewGroup?) {
        cancelRefreshTimer()
        totalVisibleTime = 0
        status = AdStatus.INITIALIZING
        EMASettings.getInstance().getActivity().runOnUiThread {
            if (webView == null) {
                val bannerBinding =
                    LayoutItemWebviewBannerBinding.inflate(LayoutInflater.from(EMASettings.getInstance().getActivity()))

                // JavaScript, content access and DOM storage are enabled so the loaded page can
                // run its scripts and keep local storage.
                bannerBinding.bannerWebView.settings.javaScriptEnabled = true
                bannerBinding.bannerWebView.settings.allowContentAccess = true
                bannerBinding.bannerWebView.settings.builtInZoomControls = false
                bannerBinding.bannerWebView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
                bannerBinding.bannerWebView.settings.loadWithOverviewMode = true
                bannerBinding.bannerWebView.settings.domStorageEnabled = true
                bannerBinding.bannerWebView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        status = AdStatus.READY
                        listener?.DFPBannerStatusChanged(this@DFPBannerManager)
                    }
                }

                webView = bannerBinding.bannerWebView
            }

            // A view may have only one parent, and addView throws if it already has one. So the
            // reused WebView is first detached from wherever it was shown.
            if (this.webView!!.parent != null) {
                val parentViewGroup = this.webView!!.parent as ViewGroup
                parentViewGroup.removeView(this.webView)
            }

            if (viewGroup != null) {
                viewGroup.addView(this.webView)
            }

            // "[timestamp]" is replaced, case-sensitively, with the current epoch milliseconds,
            // which gives each load a distinct URL. Without a container nothing is loaded.
            if (viewGroup != null) {
                this.webView!!.loadUrl(
                    bannerModel.url.replace(
                        "[timestamp]",
                        System.currentTimeMillis().toString(),
                        false
                    )
                )
            } else {
                // With no container, the listener is told 200 ms later while status is still
                // INITIALIZING. Handler() binds to the calling thread's looper, which is the UI
                // thread inside runOnUiThread.
                Handler().postDelayed(
                    {
                        listener?.DFPBannerStatusChanged(
                            this
                        )
                    },
                    200
                )
            }
        }
    }

    /**
     * Reloads the page only when it has not yet reached READY. It needs a WebView already created
     * by loadWebViewBanner.
     */
    fun loadWebViewURL() {
        if (status != AdStatus.READY) {
            webView!!.loadUrl(
                bannerModel.url.replace(
                    "[timestamp]",
                    System.currentTimeMillis().toString(),
                    false
                )
            )
        }
    }

    /**
     * Only affects the video player, and only when it is currently playing.
     */
    fun pause() {
        videoBannerManager?.player?.let { player ->
            if (player.isPlaying) player.playWhenReady = false
        }
    }

    /**
     * Starts playback whenever a video player exists, whatever its earlier state.
     */
    fun resume() {
        videoBannerManager?.player?.let { player -> player.playWhenReady = true }
    }

    /**
     * Reloads the current ad unit with an empty listener. Results from this load do not change
     * status, advance the waterfall, start sessions or send events.
     */
    fun refreshBanner() {
        if (banner != null) {
            banner!!.adListener = object : AdListener() {}
        }
        if (banner != null) {
            EMAManager.getInstance().loadDFPAdRequest(bannerModel, banner!!, HashMap(), null, null)
        }
    }

    /**
     * Starts the refresh countdown only once a load has ended, in READY or FAILED, and only while
     * not marked invisible.
     */
    fun adIsVisible() {
        if (activityInvisible) return

        if (!(status == AdStatus.READY || status == AdStatus.FAILED)) return

        // Unregistered first, so repeated calls keep a single registration.
        LocalBroadcastManager.getInstance(EMASettings.getInstance().getActivity())
            .unregisterReceiver(broadcastReceiver)
        LocalBroadcastManager.getInstance(EMASettings.getInstance().getActivity())
            .registerReceiver(broadcastReceiver, IntentFilter("HIDE_ADS"))

        // A cancelled Timer cannot be rescheduled, so a new one replaces it. The first tick runs
        // immediately, then one runs every 1000 ms.
        cancelRefreshTimer()
        refreshTimer = Timer()
        refreshTimer.schedule(object : TimerTask() {
            override fun run() {
                increaseTotalVisibleTime()
            }
        }, 0, 1000)
    }

    /**
     * Runs on the timer thread. Example: with refreshTime 30, the 30th tick triggers, about 29
     * seconds after adIsVisible, since the first tick is at 0. The reload starts again at priority
     * 0, and the timer stays cancelled until adIsVisible runs again.
     */
    private fun increaseTotalVisibleTime() {
        if (status == AdStatus.READY || status == AdStatus.FAILED) {
            totalVisibleTime += 1

            if (totalVisibleTime >= bannerModel.refreshTime) {
                printLog("Refreshing banner for ${bannerModel.adConstraints.zoneId}")
                cancelRefreshTimer()
                // The hide is posted to the UI thread because this method runs on the timer
                // thread.
                EMASettings.getInstance().getActivity().runOnUiThread {
                    banner?.visibility = View.GONE
                    bannerContainer?.visibility = View.INVISIBLE
                }
                priorityIndex = 0
                loadBanner()
            }
        }
    }

    /**
     * Marks the slot invisible and stops counting. In this class the flag is not set back to
     * false.
     */
    fun adIsInvisible() {
        activityInvisible = true
        cancelRefreshTimer()
    }

    /**
     * Cancel stops future ticks and purge drops cancelled tasks from the queue. Calling this again
     * on a cancelled timer has no further effect.
     */
    internal fun cancelRefreshTimer() {
        refreshTimer.cancel()
        refreshTimer.purge()
    }

    /**
     * Sets the destroyed flag first, so pending callbacks that reach tryNextPriorityBanner call
     * destroy instead of loading. It then unregisters both receiver registrations and releases the
     * AppLovin, Google, video and web views.
     */
    fun destroy() {
        activityDestroyed = true
        adIsInvisible()
        // Context.unregisterReceiver throws IllegalArgumentException when the receiver is not
        // registered, for example when registration in init failed. That case is only logged.
        try {
            EMASettings.getInstance().getActivity().unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
            printLog("Receiver not registered. ")
        }
        LocalBroadcastManager.getInstance(EMASettings.getInstance().getActivity())
            .unregisterReceiver(broadcastReceiver)
        if (appLovinAdView != null) {
            (appLovinAdView!!.parent as? ViewGroup)?.removeView(appLovinAdView)
            appLovinAdView!!.setListener(null)
            appLovinAdView!!.destroy()
            appLovinAdView = null
        }
        if (banner != null) {
            banner!!.visibility = View.GONE
        }
        if (banner != null) {
            banner!!.destroy()
        }
        if (bannerContainer != null) {
            bannerContainer!!.visibility = View.INVISIBLE
        }
        banner = null
        // Clearing the listener stops any later status reports from reaching the owner.
        listener = null
        videoBannerManager?.onDestroy()

        if (webView != null) {
            destroyWebViewBanner()
        }
    }

    /**
     * Hides and destroys the WebView, stops the timer and clears the listener. The webView field
     * itself is kept.
     */
    fun destroyWebViewBanner() {
        adIsInvisible()
        if (webView != null) {
            webView!!.visibility = View.GONE
        }
        if (webView != null) {
            webView!!.destroy()
        }
        listener = null
    }

    /**
     * True for the ADMOB_BANNER, DFP_BANNER and DFP_ALL testing types, or when testMode is on.
     */
    internal fun isTesting(): Boolean {
        if (EMASettings.getInstance().testingType == AdTestingType.ADMOB_BANNER ||
            EMASettings.getInstance().testingType == AdTestingType.DFP_BANNER || EMASettings.getInstance().testingType == AdTestingType.DFP_ALL || EMASettings.getInstance().testMode) return true
        return false
    }

    /**
     * These three getters return fixed testing types whatever the settings hold.
     */
    val testAdUnitForBanner: AdTestingType
        get() {
            return AdTestingType.ADMOB_BANNER
        }
    val testAdUnitForInterstitial: AdTestingType
        get() {
            return AdTestingType.DFP_INTERSTITIAL
        }
    val testAdUnitForRewarded: AdTestingType
        get() {
            return AdTestingType.DFP_REWARDED
        }

    /**
     * DFP_ALL and DFP_BANNER map to the DFP banner test unit. Every other case, including testMode
     * alone, uses the ADMOB_BANNER value.
     */
    internal val adUnitIdForTestType: String
        get() {
            if (EMASettings.getInstance().testingType == AdTestingType.DFP_ALL || EMASettings.getInstance().testingType == AdTestingType.DFP_BANNER) return AdTestingType.DFP_BANNER.value
            return AdTestingType.ADMOB_BANNER.value
        }

}
