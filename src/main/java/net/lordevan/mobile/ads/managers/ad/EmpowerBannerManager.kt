/*
 * Runs one banner slot. It works out which ad source to use from the banner model and the ad unit
 * id: a Virgul web page, a Google Ad Manager banner, an IMA video, or an AppLovin MAX banner with
 * an optional Amazon bid first. It builds that source's view and turns its callbacks into AdStatus
 * changes for the optional listener. Loading and showing are separate steps: loadBannerAd only
 * builds and loads a view, and appendAdView later puts it into the container. All view work runs
 * as coroutines on the main thread, and destroy ends the manager for good.
 */
package net.lordevan.mobile.ads.managers.ad

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import net.lordevan.mobile.ads.helpers.EMASettings
import net.lordevan.mobile.ads.managers.DebugManager
import net.lordevan.mobile.ads.miscellaneous.AdStatus
import net.lordevan.mobile.ads.miscellaneous.AdTestingType
import net.lordevan.mobile.ads.models.EmpowerAdUnit
import net.lordevan.mobile.ads.models.programmatic.EmpowerBannerAdModel

/**
 * bannerContainer is the only view this class adds ad views to, and it also resizes and hides it;
 * listener may be null, in which case status changes are only stored in status.
 */
class EmpowerBannerManager(
    private val bannerContainer: ViewGroup,
    private val bannerModel: EmpowerBannerAdModel,
    val empowerAdUnit: EmpowerAdUnit,
    private val listener: AdStatusListener? = null
) {

    // MARK: - Private Properties

    var status = AdStatus.UNDEFINED
        private set
    /**
     * Provider and ad unit never change for one manager, so normally only one of these view
     * holders is set; getCurrentAdView and getCurrentProviderName check them in the same order.
     */
    private var adManagerAdView: AdManagerAdView? = null
    private var appLovinBanner: MaxAdView? = null
    private var imaPlayerManager: ImaPlayerManager? = null
    private var empowerVirgulView: WebView? = null
    /**
     * Set only on the AppLovin path, and only when the ad unit has an Amazon slot.
     */
    private var amazonAdLoader: DTBAdRequest? = null

    /**
     * Main-dispatcher scope for all view changes; once destroy cancels it, later launches never
     * start, so a destroyed manager can't be reused.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)

    // MARK: - Public Methods

    fun loadBannerAd() {
        // A load already INITIALIZING or ads disabled globally ends here without any status
        // change.
        if (!canLoadAd()) return

        // INITIALIZING is also what canLoadAd checks to stop a second load while this one is under
        // way.
        updateAdStatus(AdStatus.INITIALIZING)
        logInfo("Loading ${getProviderName()} banner for adUnitId: ${empowerAdUnit.id}")

        when (getAdProvider()) {
            AdProvider.VIRGUL -> loadVirgulBanner()
            AdProvider.GOOGLE -> loadGoogleBanner()
            AdProvider.VIDEO -> loadVideoBanner()
            AdProvider.APPLOVIN -> loadAppLovinBanner()
        }
    }

    fun appendAdView() {
        logInfo("Appending ${getCurrentProviderName()} ad view")

        // Clearing first means the container holds only the current ad view, even if appendAdView
        // is called twice.
        scope.launch {
            clearContainer()
            bannerContainer.visibility = View.VISIBLE

            getCurrentAdView()?.let { view ->
                bannerContainer.addView(view)
                // Video playback is resumed only when the IMA player view is the one just
                // appended.
                if (view == imaPlayerManager?.playerView) {
                    imaPlayerManager?.resume()
                }
            }
        }
    }

    fun adResumed() {
        // Only the Google view and the video player take pause and resume; AppLovin and Virgul
        // views are left alone.
        scope.launch {
            adManagerAdView?.resume()
            imaPlayerManager?.resume()
        }
        logInfo("Resuming status: $status")
    }

    fun adPaused() {
        scope.launch {
            adManagerAdView?.pause()
            imaPlayerManager?.pause()
        }
        logInfo("Pausing status: $status")
    }

    fun destroy() {
        logInfo("Destroying banner manager")
        // Teardown is launched on the main scope and, started atomically, still runs although
        // cancel is called on the next line.
        scope.launch(start = CoroutineStart.ATOMIC) {
            clearAllAds()
        }
        scope.cancel()
    }

    fun updateAdStatus(newStatus: AdStatus) {
        // While the app is in the background status still changes, but the listener hears
        // nothing.
        status = newStatus
        if (!EMASettings.isAppInBackground) {
            listener?.empowerBannerStatusChanged(newStatus)
        }
    }

    // MARK: - Private Methods

    private fun canLoadAd(): Boolean {
        if (EMASettings.isAdsDisabled) {
            logInfo("Skipping load ad. Reason: Ads are disabled")
            return false
        }
        // Only INITIALIZING blocks a reload; READY, FAILED and every other status allow a fresh
        // load.
        if (status == AdStatus.INITIALIZING) {
            logInfo("Skipping load ad. Reason: Status initializing")
            return false
        }
        return true
    }

    private fun getAdProvider(): AdProvider {
        return when {
            bannerModel.provider == "virgul" -> AdProvider.VIRGUL
            empowerAdUnit.id.startsWith("ca") || empowerAdUnit.id.startsWith("/") -> AdProvider.GOOGLE
            empowerAdUnit.id.startsWith("https://") -> AdProvider.VIDEO
            else -> AdProvider.APPLOVIN
        }
    }

    /**
     * Lowercased enum name for logs, so a Google unit logs as "google".
     */
    private fun getProviderName(): String = getAdProvider().name.lowercase()

    private fun getCurrentProviderName(): String = when {
        appLovinBanner != null -> "AppLovin"
        adManagerAdView != null -> "Google"
        imaPlayerManager != null -> "Video"
        empowerVirgulView != null -> "Virgul"
        else -> "Unknown"
    }

    private fun getCurrentAdView(): View? = appLovinBanner
        ?: adManagerAdView
        ?: imaPlayerManager?.playerView
        ?: empowerVirgulView

    /**
     * After the named removals, removeAllViews also drops any other child, such as the Virgul web
     * view. The container is left GONE until appendAdView shows it again.
     */
    private fun clearContainer() {
        bannerContainer.removeView(appLovinBanner)
        bannerContainer.removeView(adManagerAdView)
        bannerContainer.removeView(imaPlayerManager?.playerView)
        bannerContainer.removeAllViews()
        bannerContainer.visibility = View.GONE
    }

    /**
     * Called only from destroy; tears down every source, whichever one was used. The shared
     * container is emptied only when it shows this manager's view, so destroying the banners that
     * lost to the shown one leaves it in place.
     */
    private fun clearAllAds() {
        if (getCurrentAdView()?.parent == bannerContainer) clearContainer()
        clearGoogleAd()
        clearAppLovinAd()
        clearVideoAd()
        clearAmazonAdLoader()
        clearEmpowerWebView()
    }

    // MARK: - Virgul Implementation

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadVirgulBanner() {
        // A page left from an earlier load is released first.
        clearEmpowerWebView()
        // Built on the application context, like the other ad views here.
        val webView = WebView(EMASettings.application).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.cacheMode = WebSettings.LOAD_DEFAULT

            setWebViewClient(object : WebViewClient() {
                // A navigation with a URL opens in an outside browser, and true stops the WebView
                // from loading it; with no request the WebView handles it as usual.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    return request?.url?.let { url ->
                        openExternalBrowser(url)
                        true
                    } ?: false
                }

                // Older Android versions call this String overload instead of the request one, so
                // links open outside the app there as well.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return url?.let { Uri.parse(it) }?.let { uri ->
                        openExternalBrowser(uri)
                        true
                    } ?: false
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // Resize the web view to fit the loaded content
                    view?.post {
                        val displayMetrics = resources.displayMetrics
                        val height = (view.contentHeight * displayMetrics.density).toInt()
                        view.layoutParams = view.layoutParams.apply {
                            this.height = height
                        }
                    }

                    // A page that failed still finishes, and stays FAILED.
                    if (status != AdStatus.FAILED) updateAdStatus(AdStatus.READY)
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    // Only an error on the page itself sets FAILED; one on an image or script the
                    // page loads leaves the banner to finish.
                    if (request?.isForMainFrame == true) updateAdStatus(AdStatus.FAILED)
                }

                override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    if (request?.isForMainFrame == true) updateAdStatus(AdStatus.FAILED)
                }
            })
        }

        // Kept before loading so appendAdView can attach it; it isn't added to the container here.
        empowerVirgulView = webView
        webView.loadUrl(bannerModel.url)
    }

    private fun openExternalBrowser(uri: Uri) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not an Activity.
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            // With no app able to open the link, the exception is swallowed and the tap does
            // nothing.
            EMASettings.application.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
        }
    }

    // MARK: - Video Implementation

    private fun loadVideoBanner() {

        scope.launch {
            // Any earlier player is destroyed before a new one is made, so only one IMA player
            // exists at a time.
            clearVideoAd()

            setupVideoContainer()

            imaPlayerManager = ImaPlayerManager(
                createVideoAdEventListener(),
                createVideoAdErrorListener()
            )
            imaPlayerManager?.initializePlayer()
            imaPlayerManager?.loadAd(empowerAdUnit.id)
        }
    }

    private fun setupVideoContainer() {
        // The first entry of adSizes wins, and adSize is used only when that list is empty; the
        // container is set to that size in pixels.
        val adSize = bannerModel.adSizes.firstOrNull() ?: bannerModel.adSize

        bannerContainer.layoutParams = bannerContainer.layoutParams.apply {
            width = adSize.getWidthInPixels(EMASettings.application)
            height = adSize.getHeightInPixels(EMASettings.application)
        }
    }

    private fun createVideoAdEventListener() = AdEvent.AdEventListener { event ->
        logInfo("IMA ad event: ${event.type}")

        when (event.type) {
            AdEvent.AdEventType.LOADED -> {
                updateAdStatus(AdStatus.READY)
            }
            AdEvent.AdEventType.STARTED -> {
                logInfo("IMA ad started")
                updateAdStatus(AdStatus.ACTIVE)
                sendViewEventIfNotTesting()
            }
            // Completion and skipping both tear down the player, hide the container and report
            // COMPLETE_PLAYING.
            AdEvent.AdEventType.ALL_ADS_COMPLETED, AdEvent.AdEventType.SKIPPED -> {
                logInfo("IMA ad completed")
                clearVideoAd()
                clearContainer()
                updateAdStatus(AdStatus.COMPLETE_PLAYING)
            }
            // A click reports WILL_LEAVE before the click event is sent.
            AdEvent.AdEventType.CLICKED -> {
                logInfo("IMA ad clicked")
                updateAdStatus(AdStatus.WILL_LEAVE)
                sendClickEventIfNotTesting()
            }
            else -> {}
        }
    }

    /**
     * Any IMA error, whether during load or playback, sets FAILED.
     */
    private fun createVideoAdErrorListener() = AdErrorEvent.AdErrorListener { event ->
        updateAdStatus(AdStatus.FAILED)
        logInfo("IMA ad failed: ${event.error.message} (${event.error.errorCode})")
    }

    // MARK: - Google Implementation

    private fun loadGoogleBanner() {
        scope.launch {
            // Destroys any earlier Google view before making a new one.
            clearGoogleAd()

            adManagerAdView = AdManagerAdView(EMASettings.application).apply {
                adUnitId = getGoogleAdUnitId()
                setGoogleAdSizes(this)
                adListener = createGoogleAdListener()
            }

            // A plain request with no targeting or extras.
            val adRequest = AdManagerAdRequest.Builder().build()
            adManagerAdView?.loadAd(adRequest)
        }
    }

    private fun setGoogleAdSizes(adView: AdManagerAdView) {
        // The adaptive anchored size is worked out for a 360 dp width in the current orientation,
        // and then the model's sizes are set as well.
        val adaptive = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(EMASettings.application, 360)
        adView.setAdSize(adaptive)
        adView.setAdSizes(*bannerModel.adSizes.toTypedArray())
    }

    private fun createGoogleAdListener() = object : AdListener() {
        override fun onAdLoaded() {
            updateAdStatus(AdStatus.READY)
            logInfo("Google AdManager banner loaded")
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            updateAdStatus(AdStatus.FAILED)
            logInfo("Google AdManager failed: ${error.message} (${error.code})")
        }

        override fun onAdImpression() {
            logInfo("Google AdManager impression callback")
            sendViewEventIfNotTesting()
        }

        override fun onAdClicked() {
            updateAdStatus(AdStatus.WILL_LEAVE)
            logInfo("Google AdManager click callback")
            sendClickEventIfNotTesting()
        }
    }

    /**
     * In testing mode the test unit value is used and no ad view is reported; otherwise sendAdView
     * fires as a side effect of getting the id.
     */
    private fun getGoogleAdUnitId(): String = if (isTesting()) {
        AdTestingType.ADMOB_BANNER.value
    } else {
        bannerModel.sendAdView()
        empowerAdUnit.id
    }

    // MARK: - AppLovin Implementation

    private fun loadAppLovinBanner() {
        // Order matters: the view must exist and have its listener before any load starts.
        // sendAdView runs as soon as the load is started, whether or not testing is on.
        scope.launch {
            clearAppLovinAd()
            setupAppLovinContainer()
            initializeAppLovinBanner()

            appLovinBanner?.setListener(createAppLovinListener())

            if (!empowerAdUnit.amazonAdSlot.isNullOrEmpty()) {
                loadAmazonAd()
            } else {
                appLovinBanner?.loadAd()
            }

            bannerModel.sendAdView()
        }
    }

    private fun setupAppLovinContainer() {
        // The adaptive height is in dp, and dpToPx turns it into pixels for the container's layout
        // params.
        val height = MaxAdFormat.BANNER.getAdaptiveSize(EMASettings.application).height
        val heightPx = AppLovinSdkUtils.dpToPx(EMASettings.application, height)

        bannerContainer.layoutParams = bannerContainer.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            this.height = heightPx
        }
    }

    private fun initializeAppLovinBanner() {
        // Anchored adaptive banner at a 400 dp width.
        val config = MaxAdViewConfiguration.builder()
            .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
            .setAdaptiveWidth(400)
            .build()

        appLovinBanner = MaxAdView(empowerAdUnit.id, config).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                AppLovinSdkUtils.dpToPx(
                    EMASettings.application,
                    MaxAdFormat.BANNER.getAdaptiveSize(EMASettings.application).height
                )
            )
            // Auto refresh is stopped, so this banner loads only when loadAd is called here.
            setExtraParameter("allow_pause_auto_refresh_immediately", "true")
            stopAutoRefresh()
        }
    }

    private fun createAppLovinListener() = object : MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            logInfo("AppLovin ad loaded")
            updateAdStatus(AdStatus.READY)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            logInfo("AppLovin ad impression")
            sendViewEventIfNotTesting()
        }

        override fun onAdClicked(ad: MaxAd) {
            updateAdStatus(AdStatus.WILL_LEAVE)
            logInfo("AppLovin ad clicked")
            sendClickEventIfNotTesting()
        }

        // Both load failures and display failures end in FAILED.
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            updateAdStatus(AdStatus.FAILED)
            logInfo("AppLovin ad failed: ${error.message} (${error.code})")
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            updateAdStatus(AdStatus.FAILED)
            logInfo("AppLovin ad display failed: ${error.message} (${error.code})")
        }

        // Hiding changes no status.
        override fun onAdHidden(ad: MaxAd) {
            logInfo("AppLovin ad hidden")
        }

        override fun onAdCollapsed(ad: MaxAd) {}
        override fun onAdExpanded(ad: MaxAd) {}
    }

    // MARK: - Amazon Integration

    private fun loadAmazonAd() {
        // The Amazon slot takes its size from applovinAdSize and its slot id from the ad unit, and
        // is bid for the MAX network.
        val adSize = bannerModel.applovinAdSize.size
        val slot = DTBAdSize(adSize.width, adSize.height, empowerAdUnit.amazonAdSlot)
        val network = DTBAdNetworkInfo(DTBAdNetwork.MAX)

        amazonAdLoader = DTBAdRequest(EMASettings.application, network).apply {
            // Auto refresh is paused, so the Amazon request runs once per load.
            pauseAutoRefresh()
            setSizes(slot)

            loadAd(object : DTBAdCallback {
                // On success the Amazon response is attached to the MAX banner as a local extra
                // parameter, and the banner is loaded.
                override fun onSuccess(adResponse: DTBAdResponse) {
                    logInfo("Amazon ad loaded successfully")
                    appLovinBanner?.setLocalExtraParameter("amazon_ad_response", adResponse)
                    appLovinBanner?.loadAd()
                }

                // On failure the error is attached instead and the banner still loads, so an
                // Amazon failure never blocks the AppLovin ad.
                override fun onFailure(adError: AdError) {
                    logInfo("Amazon ad failed: ${adError.message}")
                    appLovinBanner?.setLocalExtraParameter("amazon_ad_error", adError)
                    appLovinBanner?.loadAd()
                }
            })
        }
    }

    // MARK: - Utility Methods

    private fun clearGoogleAd() {
        adManagerAdView?.let { adView ->
            logInfo("Destroying existing AdManagerAdView")

            (adView.parent as? ViewGroup)?.removeView(adView)
            // An empty listener replaces the real one before destroy, so late callbacks from the
            // old view can't change status.
            adView.adListener = object : AdListener() {}
            adView.destroy()
            adManagerAdView = null
        }
    }

    private fun clearAppLovinAd() {
        appLovinBanner?.let { adView ->
            logInfo("Destroying existing MaxAdView")

            (adView.parent as? ViewGroup)?.removeView(adView)
            // Removing the listener stops callbacks from the old banner before the field is
            // cleared.
            adView.setListener(null)
            appLovinBanner = null
        }
    }

    private fun clearVideoAd() {
        imaPlayerManager?.destroy()
        imaPlayerManager = null
    }

    private fun clearAmazonAdLoader() {
        // Stops the Amazon request before dropping it.
        amazonAdLoader?.stop()
        amazonAdLoader = null
    }

    private fun clearEmpowerWebView() {
        (empowerVirgulView?.parent as? ViewGroup)?.removeView(empowerVirgulView)
        empowerVirgulView?.removeAllViews()
        empowerVirgulView?.destroy()
    }

    private fun sendViewEventIfNotTesting() {
        // View and click events are sent only outside testing, on every provider path.
        if (!isTesting()) bannerModel.sendViewEvent()
    }

    private fun sendClickEventIfNotTesting() {
        if (!isTesting()) bannerModel.sendClickEvent()
    }

    private fun isTesting(): Boolean {
        val testingTypes = listOf(
            AdTestingType.ADMOB_BANNER,
            AdTestingType.DFP_BANNER,
            AdTestingType.DFP_ALL
        )
        // Testing means one of the three banner test types is selected, or global test mode is on.
        return testingTypes.contains(EMASettings.testingType) || EMASettings.testMode
    }

    private fun logInfo(message: String) {
        // Every message is logged under the one TAG.
        DebugManager.printLog(message, tag = TAG)
    }

    // MARK: - Enums

    private enum class AdProvider {
        /**
         * Chosen by getAdProvider; the lowercased name appears in load logs.
         */
        VIRGUL, GOOGLE, VIDEO, APPLOVIN
    }

    // MARK: - Companion Object

    companion object {
        /**
         * Log tag shared by all messages from this manager.
         */
        private const val TAG = "BannerManager"
    }
}
