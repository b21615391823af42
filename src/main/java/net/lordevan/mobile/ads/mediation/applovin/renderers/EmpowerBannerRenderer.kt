/*
 * Loads one banner for AppLovin MAX mediation from an EmpowerBannerAdModel and reports the result
 * through the renderer's listener, used as a MaxAdViewAdapterListener. A provider of "virgul"
 * shows the model's url in a WebView. Any other provider walks the model's priority list, where
 * "dfp" runs an AdManagerAdView waterfall over the model's codes and "video" hands off to a
 * VideoBannerManager. The indices priorityIndex and waterfallCodeIndex and the counter adFailCount
 * are shared by all these paths and their callbacks, so each load continues from where the last
 * one stopped. Load failure is reported to MAX once adFailCount reaches the size of the priority
 * list, and destroy() cancels the timer and tears down whichever views were created.
 */
package net.lordevan.mobile.ads.mediation.applovin.renderers

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import java.util.Timer
import net.lordevan.mobile.ads.mediation.applovin.interfaces.IMAAdsStatusListener
import net.lordevan.mobile.ads.mediation.applovin.managers.DebugManager
import net.lordevan.mobile.ads.mediation.applovin.managers.EmpowerAdManager
import net.lordevan.mobile.ads.mediation.applovin.managers.VideoBannerManager
import net.lordevan.mobile.ads.mediation.applovin.models.AdStatus
import net.lordevan.mobile.ads.mediation.applovin.models.EmpowerBannerAdModel

class EmpowerBannerRenderer(
    internal var empowerBannerAdModel: EmpowerBannerAdModel,
    internal var empowerAdRenderer: EmpowerAdRenderer
) {

    /**
     * Number of priorities that failed since the last successful load; compared with the priority
     * list size to decide when MAX is told the load failed, and reset to 0 on each successful
     * load.
     */
    internal var adFailCount = 0

    /**
     * The unchecked cast runs at construction, so the renderer's listener must already be a
     * MaxAdViewAdapterListener; a null or other listener makes the constructor throw.
     */
    var maxAdViewAdapterListener: MaxAdViewAdapterListener? =
        empowerAdRenderer.listener as MaxAdViewAdapterListener

    /**
     * The current Ad Manager view; replaced on every dfp load and set to null by destroy().
     */
    internal var empowerAdView: AdManagerAdView? = null

    /**
     * WebView used only by the "virgul" path.
     */
    internal var empowerVirgulAdView: WebView? = null

    private var videoBannerManager: VideoBannerManager? = null

    /**
     * A java.util.Timer accepts no new tasks once cancelled, and cancelRefreshTimer cancels this
     * one on every dfp load and in destroy().
     */
    private var refreshTimer = Timer()

    /**
     * Position in empowerBannerAdModel.codes of the ad unit tried next; advanced on each dfp
     * failure and reset to 0 only by a successful dfp load.
     */
    internal var waterfallCodeIndex = 0

    /**
     * Position in the priority list of the source being tried; moved by tryNextPriorityBanner and
     * reset to 0 by the video callbacks.
     */
    private var priorityIndex = 0

    private var totalVisibleTime = 0

    private var activityDestroyed = false

    fun load() {

        // Any provider other than "virgul", including null, takes the priority path.
        if (empowerBannerAdModel.provider == "virgul") {
            loadVirgulBanner()

        } else {
            loadBanner()
        }
    }

    /**
     * Load banner for specified priority order
     * **/
    private fun loadBanner() {
        // With an empty priority list the dfp waterfall is the only source tried.
        if (empowerBannerAdModel.adConstraints.priority.isNotEmpty()) {
            // An index past the end returns without loading anything or calling the listener.
            if (priorityIndex >= empowerBannerAdModel.adConstraints.priority.size) {
                return
            }
            // Entries must be Strings, or this cast throws outside any try.
            val priority: String = empowerBannerAdModel.adConstraints.priority[priorityIndex] as String

            DebugManager.printLog("Loading priority index : $priorityIndex for applovin banner: $priority")

            when (priority) {
                "dfp" -> loadEmpowerBanner()

                "video" -> {
                    if (empowerBannerAdModel.vasts.isNotEmpty()) {
                        try {
                            loadVideoBanner()
                        } catch (ex: Exception) {
                            DebugManager.printLog("VideoBannerException : ${ex.message}. Trying another priority")
                            adFailCount++
                            tryNextPriorityBanner()
                        }

                    } else {
                        DebugManager.printLog("Empower vasts are empty for banner. Trying another priority.")
                        // A skipped priority counts as failed, so the count can still reach the
                        // size of the list.
                        adFailCount++
                        tryNextPriorityBanner()
                    }
                }

                else -> {
                    // Priority names other than "dfp" and "video" are skipped, and counted as failed.
                    adFailCount++
                    tryNextPriorityBanner()
                }
            }
        } else {
            loadEmpowerBanner()
        }
    }

    /**
     * Stores the next priority banner index and trying to load the priority banner
     * **/
    internal fun tryNextPriorityBanner() {
        // Moves to the next priority and loads it if one is left; otherwise wraps the index to 0
        // without loading. Example with ["dfp", "video"]: from index 0, 1 > 0 holds, so the index
        // becomes 1 and video loads; from index 1, 1 > 1 is false, so the index returns to 0 and
        // the chain stops, leaving any failure report to the caller's count check.
        if (empowerBannerAdModel.adConstraints.priority.size - 1 > this.priorityIndex) {
            priorityIndex++
            loadBanner()
        } else {
            priorityIndex = 0
        }
    }

    /**
     * Load banner video ad.
     * **/
    private fun loadVideoBanner() {
        // A new manager is built on each video load, and its activity and context are set before
        // initialize() is called.
        videoBannerManager = VideoBannerManager(empowerBannerAdModel)
        videoBannerManager?.activity = empowerAdRenderer.activity
        videoBannerManager?.context = empowerAdRenderer.context
        videoBannerManager?.initialize()
        videoBannerManager!!.adListener = object : IMAAdsStatusListener {

            override fun onAdErrorEvent(adErrorEvent: AdStatus) {
                DebugManager.printLog("Empower banner video onAdErrorEvent: $adErrorEvent")

                adFailCount++

                DebugManager.printLog("AdError $adFailCount ${empowerBannerAdModel.adConstraints.priority.size}")

                // Failure reaches MAX only when the count equals the list size exactly. Example
                // with ["dfp", "video"]: the dfp waterfall fails (count 1, move to video), then
                // video errors (count 2 == 2), so onAdViewAdLoadFailed is called.
                if (adFailCount == empowerBannerAdModel.adConstraints.priority.size) {
                    maxAdViewAdapterListener!!.onAdViewAdLoadFailed(
                        MaxAdapterError(
                            100,
                            "Empower banner ad failed to load: ${adErrorEvent.name}"
                        )
                    )
                } else {
                    tryNextPriorityBanner()
                }
            }

            override fun onAdEvent(adEvent: AdEventType) {
                when (adEvent) {
                    AdEventType.LOADED -> {
                        adFailCount = 0
                        // MAX receives the manager's container view as the banner.
                        maxAdViewAdapterListener!!.onAdViewAdLoaded(videoBannerManager!!.videoBannerContainer)
                    }

                    // After a completed video the index is set to 0 and then advanced, so with two
                    // or more priorities the second entry loads next; with a single priority
                    // nothing more loads.
                    AdEventType.COMPLETED -> {
                        DebugManager.printLog("Empower Video Ad Completed")
                        priorityIndex = 0
                        maxAdViewAdapterListener!!.onAdViewAdHidden()
                        tryNextPriorityBanner()
                    }

                    // A skip advances from the current index, which STARTED set to 0.
                    AdEventType.SKIPPED -> {
                        DebugManager.printLog("Empower Video Ad Skipped")
                        tryNextPriorityBanner()
                    }

                    AdEventType.STARTED -> {
                        priorityIndex = 0
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Load banner image ad.
     * Invoke to load the banner image using Empower.
     * **/
    internal fun loadEmpowerBanner() {
        // All view work runs on the UI thread; with no activity nothing is loaded and the listener
        // is never called.
        empowerAdRenderer.activity?.runOnUiThread {

            //Destroy empower ad view if already exists
            if (empowerAdView != null) {
                empowerAdView!!.visibility = View.GONE
                empowerAdView!!.destroy()
                empowerAdView = null
            }

            cancelRefreshTimer()
            totalVisibleTime = 0

            // The renderer's context must be non-null here.
            empowerAdView = AdManagerAdView(empowerAdRenderer.context!!).also {
                // Every size in the model is passed to the view through the vararg setter.
                val adSizes = empowerBannerAdModel.adSizes.toTypedArray()
                it.setAdSizes(*adSizes)
                it.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        empowerAdView!!.visibility = View.VISIBLE
                        DebugManager.printLog("Empower ad loaded for adUnit: ${empowerAdView?.adUnitId}")
                        // The model's view event is sent before MAX is told the ad loaded.
                        empowerBannerAdModel.sendAdView()
                        maxAdViewAdapterListener!!.onAdViewAdLoaded(empowerAdView)
                        // Both counters are reset, so the next failure sequence starts from the
                        // first code with zero failures.
                        waterfallCodeIndex = 0
                        adFailCount = 0
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        super.onAdFailedToLoad(error)

                        DebugManager.printLog("Empower banner failed to load for index $waterfallCodeIndex for adUnit ${empowerBannerAdModel.codes[waterfallCodeIndex]} with message: ${error.message}, $error")
                        // Tries the next code while one is left. Example with three codes:
                        // failures at index 0 and 1 load codes 1 and 2; a failure at index 2 (2 >
                        // 2 is false) ends the waterfall and counts as one failed priority, with
                        // waterfallCodeIndex left at 2.
                        if (empowerBannerAdModel.codes.size - 1 > waterfallCodeIndex) {
                            waterfallCodeIndex++
                            DebugManager.printLog("Empower is trying to load another banner for index $waterfallCodeIndex")
                            // The retry goes through loadEmpowerBanner, which destroys this failed
                            // view before building the next one.
                            loadEmpowerBanner()
                        } else {
                            adFailCount++
                            DebugManager.printLog("AdError $adFailCount ${empowerBannerAdModel.adConstraints.priority.size}")
                            // With no priority list the first full waterfall failure is final.
                            if (adFailCount >= empowerBannerAdModel.adConstraints.priority.size) {
                                maxAdViewAdapterListener!!.onAdViewAdLoadFailed(
                                    MaxAdapterError(
                                        100,
                                        "Empower banner ad failed to load: ${error.message}"
                                    )
                                )
                            } else {
                                tryNextPriorityBanner()
                            }
                        }
                    }

                    // Impressions and clicks are forwarded to the model's tracking calls.
                    override fun onAdImpression() {
                        super.onAdImpression()
                        empowerBannerAdModel.sendViewEvent()
                    }

                    override fun onAdClicked() {
                        super.onAdClicked()
                        empowerBannerAdModel.sendClickEvent()
                    }
                }
            }

            DebugManager.printLog("Loading Waterfall code index: $waterfallCodeIndex}")
            // codes must be non-empty and waterfallCodeIndex within its bounds, or this lookup
            // throws.
            empowerAdView!!.adUnitId = empowerBannerAdModel.codes[waterfallCodeIndex]
            // The request carries the model's customParameters and is built by the shared
            // EmpowerAdManager instance.
            val request = EmpowerAdManager.getInstance()
                .loadEmpowerAdRequest(empowerBannerAdModel.customParameters)
            empowerAdView!!.loadAd(request)
        }
    }

    /**
     * Load virgul ad.
     * Invoke mediation to show ad of virgul.
     * **/
    private fun loadVirgulBanner() {

        DebugManager.printLog("Loading virgul banner from Empower.")

        // WebView work runs on the UI thread; a null activity skips it and no callback is made.
        empowerAdRenderer.activity?.runOnUiThread {

            try {
                // A page that failed still finishes; it is then not reported as loaded.
                var pageFailed = false
                empowerVirgulAdView = WebView(empowerAdRenderer.activity!!)
                // The model's width and height are density-independent pixels, converted by toPx.
                empowerVirgulAdView!!.layoutParams = FrameLayout.LayoutParams(
                    toPx(empowerBannerAdModel.width, empowerAdRenderer.activity!!),
                    toPx(empowerBannerAdModel.height, empowerAdRenderer.activity!!)
                )
                // JavaScript and DOM storage are turned on for the ad page, and zoom controls are
                // off.
                empowerVirgulAdView!!.settings.javaScriptEnabled = true
                empowerVirgulAdView!!.settings.domStorageEnabled = true
                empowerVirgulAdView!!.settings.allowContentAccess = true
                empowerVirgulAdView!!.settings.builtInZoomControls = false
                empowerVirgulAdView!!.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
                empowerVirgulAdView!!.settings.loadWithOverviewMode = true
                empowerVirgulAdView!!.webViewClient = object : WebViewClient() {

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)

                        DebugManager.printLog("page started")
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        DebugManager.printLog("Page loaded successfully $url")
                        if (!pageFailed) maxAdViewAdapterListener!!.onAdViewAdLoaded(empowerVirgulAdView)
                    }

                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean {
                        // With a null request the string is "null", which matches neither scheme,
                        // so the WebView handles it.
                        val url = request?.url.toString()
                        // http and https links count as a click and open outside the WebView.
                        // Returning true keeps the WebView from navigating itself, while other
                        // schemes return false and load in place.
                        return if (url.startsWith("http://") || url.startsWith("https://")) {
                            empowerBannerAdModel.sendClickEvent()
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            empowerAdRenderer.context!!.startActivity(intent)
                            true
                        } else {
                            false
                        }
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        // This overload is called for failed subresources as well as the main
                        // page; only the main page's failure is reported to MAX.
                        super.onReceivedError(view, request, error)

                        DebugManager.printLog("Failed to load page $error")

                        if (request?.isForMainFrame == true) {
                            // Set before reporting, so the later onPageFinished does not also
                            // report a load.
                            pageFailed = true
                            maxAdViewAdapterListener!!.onAdViewAdLoadFailed(
                                MaxAdapterError(
                                    100,
                                    "Empower banner ad failed to load: $error"
                                )
                            )
                        }
                    }
                }
                // Loading is asynchronous; the callbacks above report the outcome.
                empowerVirgulAdView!!.loadUrl(empowerBannerAdModel.url)
            } catch (ex: Exception) {
                // Setup exceptions are reported to MAX as a load failure.
                DebugManager.printLog("exception $ex")
                maxAdViewAdapterListener?.onAdViewAdLoadFailed(
                    MaxAdapterError(100, "Empower banner ad failed to load: $ex")
                )
            }
        }
    }

    /**
     * cancel stops the timer's thread from running further tasks, and purge drops the cancelled
     * tasks from its queue.
     */
    internal fun cancelRefreshTimer() {
        refreshTimer.cancel()
        refreshTimer.purge()
    }

    /**
     * Destroying all the typed views binded with the renderer
     * **/
    fun destroy() {
        // Teardown runs in this order: timer, flag, Ad Manager view, video manager, then WebView.
        // Each view is null-checked, so destroy() works even when a path was never used.
        cancelRefreshTimer()

        activityDestroyed = true

        if (empowerAdView != null) {
            empowerAdView!!.visibility = View.GONE
        }

        if (empowerAdView != null) {
            empowerAdView!!.destroy()
        }

        empowerAdView = null

        if (videoBannerManager != null) {
            // The video manager is told to destroy, but its reference is kept.
            videoBannerManager!!.onDestroy()
        }

        empowerVirgulAdView?.destroy()
        empowerVirgulAdView = null
    }

    /**
     * Converts dp to pixels, truncating toward zero: 50 at density 2.625 gives 131.25, so 131.
     */
    private fun toPx(value: Int, context: Context): Int {
        val density = context.resources.displayMetrics.density
        return (value * density).toInt()
    }
}
