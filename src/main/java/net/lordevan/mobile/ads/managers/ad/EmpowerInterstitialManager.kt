/*
 * Wraps one interstitial ad unit and loads it from AdMob, Google Ad Manager or AppLovin, which it
 * picks from the unit id's prefix; an AppLovin load can first fetch an Amazon bid.
 * loadInterstitial checks gating conditions, marks the status INITIALIZING and launches a
 * main-thread coroutine that clears any earlier ad objects before starting the chosen network's
 * load. Each network's load callback stores the loaded ad, starts the model's sessions and reports
 * READY or FAILED through updateAdStatus, which both sets status and notifies the listener. show()
 * then displays whichever stored ad is available, and the full-screen callbacks report clicks and
 * impressions to the model and clear the ad when it closes. destroy() cancels the scope, clears
 * every ad and stops the Amazon loader, so an instance is not meant to be reused afterwards.
 */
package net.lordevan.mobile.ads.managers.ad

import androidx.appcompat.app.AppCompatActivity
import com.amazon.aps.ads.model.ApsAdNetwork
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.lordevan.mobile.ads.helpers.EMASettings
import net.lordevan.mobile.ads.managers.AdSessionsManager
import net.lordevan.mobile.ads.managers.DebugManager
import net.lordevan.mobile.ads.miscellaneous.AdStatus
import net.lordevan.mobile.ads.miscellaneous.AdTestingType
import net.lordevan.mobile.ads.models.EmpowerAdUnit
import net.lordevan.mobile.ads.models.programmatic.EmpowerInterstitialModel

/**
 * Custom class that manages loading and showing interstitial ads for Applovin, Admob, Admanager.
 *
 * @property [interstitialModel] Data signature for the view we're wrapping
 *
 * @constructor
 * Creates a interstitial wrapper for given adUnit and status listener.
 *
 * @param empowerAdUnit Admob, Google Admanager or Applovin ad unit for interstitial ad
 * @param listener Callback for receiving ad status updates
 */
class EmpowerInterstitialManager(
    var interstitialModel: EmpowerInterstitialModel,
    val empowerAdUnit: EmpowerAdUnit,
    val listener: AdStatusListener? = null
) {
    /**
     * Main-dispatcher scope with its own Job, so cancelling it in destroy() drops a load block
     * that was launched but has not run yet without touching other coroutines.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)
    /**
     * Last status passed to updateAdStatus; it is only written there, also while the app is in
     * the background.
     */
    var status: AdStatus = AdStatus.UNDEFINED
        private set
    /**
     * At most one of the three network ad fields is non-null after a successful load, because
     * every load clears all of them first; show() relies on this to pick the network.
     */
    private var appLovinInterstitial: MaxInterstitialAd? = null
    /**
     * Kept only so destroy() can stop the Amazon request; clearAds() does not touch it.
     */
    private var amazonAdLoader: DTBAdRequest? = null
    private var admobInterstitial: InterstitialAd? = null
    private var adManagerInterstitial: AdManagerInterstitialAd? = null
    /**
     * Callback passed to show(); Google ads invoke it when the ad goes full screen, AppLovin
     * invokes it when the ad is hidden.
     */
    private var interstitialSkipped: (() -> Unit)? = null

    /**
     * Loads an interstitial ad based on provided zone and status listener.
     */
    fun loadInterstitial() {
        DebugManager.printLog("InterstitialManager: Loading interstitial ad for adUnitId:${empowerAdUnit.id}")
        // A rejected call returns before any status change or ad-view event.
        if (!interstitialCanLoadAd())
            return

        // Setting INITIALIZING here makes a second call fail the check in interstitialCanLoadAd
        // until a load callback moves the status on.
        updateAdStatus(AdStatus.INITIALIZING)

        scope.launch {
            // Runs inside the coroutine so that the old listeners are removed on the main thread
            // just before the new load replaces the ad objects.
            clearAds()
            // load specific type of ads depending on adUnit prefix
            when {
                // The id decides the network: an id beginning with "ca" goes to AdMob, one
                // beginning with "/" goes to Ad Manager, and any other id, including an empty one,
                // is treated as an AppLovin unit.
                empowerAdUnit.id.startsWith("ca") -> loadAdmobInterstitial()
                empowerAdUnit.id.startsWith("/") -> loadAdManagerInterstitial()
                else -> loadAppLovinInterstitial()
            }
        }
        // we send an ad view once loading has been started
        interstitialModel.sendAdView()
    }

    /**
     * Clears the stored ads of all three networks whatever network is in use; each clear is a
     * no-op when its field is already null.
     */
    private fun clearAds() {
        clearAdmobInterstitial()
        clearAdManagerInterstitial()
        clearAppLovinInterstitial()
    }

    /**
     * Checks various states and conditions to determine if we can load a new interstitial ad.
     *
     * @return
     * - Returns true if the conditions allow loading the interstitial ad, false otherwise.
     */
    private fun interstitialCanLoadAd(): Boolean {
        // Checks run in order and the first match wins, so disabled ads are reported ahead of a
        // load already in progress. Only INITIALIZING blocks a reload; READY, SHOWN or FAILED
        // allow a new load, which discards the existing ad.
        return when {
            EMASettings.isAdsDisabled -> {
                DebugManager.printLog("InterstitialManager: Skipping load ad for ${interstitialModel.zoneId}. Reason: Ads are disabled.")
                false
            }

            status == AdStatus.INITIALIZING -> {
                DebugManager.printLog("InterstitialManager: Skipping load ad for ${interstitialModel.zoneId}. Reason: Status initializing.")
                false
            }

            // make sure we don't load ads that need to be verified through sessions
            !AdSessionsManager.areSessionsSatisfiedFor(interstitialModel.sessionIds) -> {
                DebugManager.printLog("InterstitialManager: Skipping load ad for ${interstitialModel.zoneId}. Reason: Ad is in session.")
                false
            }

            else -> true
        }
    }

    private fun loadAdmobInterstitial() {
        DebugManager.printLog("InterstitialManager: Loading Admob Interstitial for adUnit: ${empowerAdUnit.id}")
        val adRequest = AdRequest.Builder().build()
        // The result arrives asynchronously in the callback from createAdMobListener, which is the
        // only place admobInterstitial is assigned.
        InterstitialAd.load(
            EMASettings.application,
            empowerAdUnit.id,
            adRequest,
            createAdMobListener()
        )
    }

    private fun clearAdmobInterstitial() {
        if (admobInterstitial != null) {
            DebugManager.printLog("InterstitialManager: clearing AdMob interstitial ${empowerAdUnit.id}")
            // Detaching the callback first stops a dropped ad from still reporting clicks,
            // impressions or status changes into this manager.
            admobInterstitial?.fullScreenContentCallback = null
            admobInterstitial = null
        }
    }

    private fun createAdMobListener(): InterstitialAdLoadCallback {
        return object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                super.onAdLoaded(interstitialAd)
                DebugManager.printLog("InterstitialManager: Admob Interstitial ad loaded for adUnit: ${interstitialAd.adUnitId}")
                // The full-screen callback is attached before READY is reported, so a listener
                // that calls show() right away still receives the display events.
                admobInterstitial = interstitialAd
                admobInterstitial?.fullScreenContentCallback = createAdMobFullScreenContentCallback()
                AdSessionsManager.startSessionsFor(interstitialModel.sessionIds)
                updateAdStatus(AdStatus.READY)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                DebugManager.printLog("InterstitialManager: Admob Interstitial ad failed to load for adUnit: ${empowerAdUnit.id} for reason: ${loadAdError.message} code: ${loadAdError.code}")
                // Clears any AdMob ad that a previous load had stored, so show() will not display
                // an older ad after this failure.
                clearAdmobInterstitial()
                updateAdStatus(AdStatus.FAILED)
            }
        }
    }

    private fun createAdMobFullScreenContentCallback(): FullScreenContentCallback {
        return object : FullScreenContentCallback() {
            override fun onAdClicked() {
                DebugManager.printLog("InterstitialManager: AdMob interstitial clicked for ${empowerAdUnit.id}")
                // Clicks and impressions reach the model only outside testing, so test traffic is
                // not counted.
                if (!isTesting()) {
                    interstitialModel.sendClickEvent()
                }
            }

            override fun onAdDismissedFullScreenContent() {
                DebugManager.printLog("InterstitialManager: AdMob interstitial dismissed for ${empowerAdUnit.id}")
                // clear this current instance so we can load a new one later
                clearAdmobInterstitial()
            }

            /**
             * A failed show clears every network's ad, not only AdMob's, and reports FAILED, so
             * the caller has to load again before the next show().
             */
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                DebugManager.printLog("InterstitialManager: AdMob interstitial failed to show for ${empowerAdUnit.id} with error ${adError.message} code: ${adError.code}")

                clearAds()
                updateAdStatus(AdStatus.FAILED)
            }

            override fun onAdImpression() {
                DebugManager.printLog("InterstitialManager: AdMob interstitial impression for ${empowerAdUnit.id}")
                // we send user interactions if the current user isn't a tester in EMA
                if (!isTesting()) {
                    interstitialModel.sendViewEvent()
                }
            }

            override fun onAdShowedFullScreenContent() {
                // Runs as soon as the ad covers the screen, so on AdMob the skipped callback fires
                // at display time rather than when the ad is dismissed.
                interstitialSkipped?.invoke()
                DebugManager.printLog("InterstitialManager: AdMob interstitial shown for ${empowerAdUnit.id}")
            }
        }
    }

    private fun loadAdManagerInterstitial() {
        DebugManager.printLog("Loading Google AdManager Interstitial for adUnit: ${empowerAdUnit.id}")
        val adRequest = AdManagerAdRequest.Builder().build()
        // Same flow as the AdMob path but with the Ad Manager request and ad types; its result is
        // stored only in adManagerInterstitial.
        AdManagerInterstitialAd.load(
            EMASettings.application,
            empowerAdUnit.id,
            adRequest,
            createAdManagerListener()
        )
    }

    private fun clearAdManagerInterstitial() {
        if (adManagerInterstitial != null) {
            DebugManager.printLog("InterstitialManager: clearing AdManager interstitial ${empowerAdUnit.id}")
            adManagerInterstitial?.fullScreenContentCallback = null
            adManagerInterstitial = null
        }
    }

    private fun createAdManagerListener(): AdManagerInterstitialAdLoadCallback {
        return object : AdManagerInterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                super.onAdLoaded(interstitialAd)
                DebugManager.printLog("InterstitialManager: AdManager Interstitial ad loaded for adUnit: ${interstitialAd.adUnitId}")

                // The callback is attached before sessions start and READY is reported, matching
                // the AdMob order for the same reason.
                adManagerInterstitial = interstitialAd
                adManagerInterstitial?.fullScreenContentCallback =
                    createAdManagerFullScreenContentCallback()

                AdSessionsManager.startSessionsFor(interstitialModel.sessionIds)
                updateAdStatus(newStatus = AdStatus.READY)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                DebugManager.printLog("InterstitialManager: AdManager Interstitial ad failed to load for adUnit: ${empowerAdUnit.id} for reason: ${loadAdError.message}")
                // Drops any Ad Manager ad stored by an earlier load before reporting FAILED.
                clearAdManagerInterstitial()
                updateAdStatus(newStatus = AdStatus.FAILED)
            }
        }
    }

    private fun createAdManagerFullScreenContentCallback(): FullScreenContentCallback {
        return object : FullScreenContentCallback() {
            override fun onAdClicked() {
                DebugManager.printLog("InterstitialManager: AdManager interstitial clicked for ${empowerAdUnit.id}")
                if (!isTesting()) {
                    interstitialModel.sendClickEvent()
                }
            }

            override fun onAdDismissedFullScreenContent() {
                DebugManager.printLog("InterstitialManager: AdManager interstitial dismissed for ${empowerAdUnit.id}")
                // clear this current instance so we can load a new one later

                clearAdManagerInterstitial()
            }

            /**
             * Clears all networks' ads and reports FAILED, the same recovery as the AdMob show
             * failure.
             */
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                DebugManager.printLog("InterstitialManager: AdManager interstitial failed to show for ${empowerAdUnit.id} with error ${adError.message} code: ${adError.code}")
                clearAds()
                updateAdStatus(newStatus = AdStatus.FAILED)
            }

            override fun onAdImpression() {
                DebugManager.printLog("InterstitialManager: AdManager interstitial impression for ${empowerAdUnit.id}")
                // we send user interaction if a user isn't a tester in EMA
                if (!isTesting()) {
                    interstitialModel.sendViewEvent()
                }
            }

            override fun onAdShowedFullScreenContent() {
                // Like AdMob, the skipped callback is invoked when the ad is shown, not when it is
                // dismissed.
                interstitialSkipped?.invoke()
                DebugManager.printLog("InterstitialManager: AdManager interstitial shown for ${empowerAdUnit.id}")
            }
        }
    }

    private fun loadAppLovinInterstitial() {
        DebugManager.printLog("InterstitialBanner: Loading AppLovin interstitial ${empowerAdUnit.id}, amazonSlot=${empowerAdUnit.amazonAdSlot}")
        // A new AppLovin ad object is built for every load, because clearAds has already destroyed
        // any previous one; the listener is set before any loadAd call so no load result is
        // missed.
        appLovinInterstitial = MaxInterstitialAd(empowerAdUnit.id)
        appLovinInterstitial?.setListener(createApplovinListener())

        // A null or empty Amazon slot skips the Amazon request and loads AppLovin directly.
        if (empowerAdUnit.amazonAdSlot?.isNotEmpty() == true) {
            loadAmazonAd()
        } else {
            appLovinInterstitial?.loadAd()
        }
    }

    /**
     * Loads an Amazon ad and hands its result to the AppLovin interstitial
     */
    private fun loadAmazonAd() {
        // The request is built for the MAX network so that its result can be passed to the
        // AppLovin interstitial.
        val adLoader = DTBAdRequest(
            EMASettings.application,
            DTBAdNetworkInfo(ApsAdNetwork.MAX)
        )
        // Auto refresh is paused so the Amazon request runs once for this load rather than
        // repeating on its own.
        adLoader.pauseAutoRefresh()
        adLoader.setSizes(DTBAdSize.DTBInterstitialAdSize(empowerAdUnit.amazonAdSlot))
        adLoader.loadAd(object : DTBAdCallback {
            /**
             * Attaches the Amazon ad response to AppLovin.
             */
            override fun onSuccess(adResponse: DTBAdResponse) {
                DebugManager.printLog("InterstitialManager: Amazon interstitial ad loaded for ${empowerAdUnit.id}")
                // The response goes in under a fixed key as a local extra parameter and the
                // AppLovin load starts only after it is attached, so the bid is available to that
                // load.
                appLovinInterstitial?.setLocalExtraParameter(
                    /* key = */ "amazon_ad_response",
                    /* value = */ adResponse
                )
                appLovinInterstitial?.loadAd()
            }

            /**
             * Attaches the Amazon ad error to AppLovin.
             */
            override fun onFailure(amazonError: com.amazon.device.ads.AdError) {
                DebugManager.printLog("InterstitialManager: Amazon interstitial ad failed to load for ${empowerAdUnit.id} with error: ${amazonError.message}")

                // Failure also ends in an AppLovin load, with the error attached instead of a
                // response, so an Amazon failure never stops the interstitial from loading.
                appLovinInterstitial?.setLocalExtraParameter(
                    /* key = */ "amazon_ad_error",
                    /* value = */ amazonError
                )
                appLovinInterstitial?.loadAd()
            }
        })
        // The loader is stored after loadAd is called; destroy() later stops it through this
        // field.
        amazonAdLoader = adLoader
    }

    private fun createApplovinListener(): MaxAdListener {
        return object : MaxAdListener {
            override fun onAdLoaded(maxAd: MaxAd) {
                DebugManager.printLog("InterstitialManager: AppLovin interstitial loaded for ${maxAd.adUnitId}")
                // Unlike the Google paths, the AppLovin listener reports SHOWN, SKIPPED and
                // WILL_LEAVE as well as READY and FAILED.
                AdSessionsManager.startSessionsFor(interstitialModel.sessionIds)
                updateAdStatus(AdStatus.READY)
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                DebugManager.printLog("InterstitialManager: AppLovin interstitial failed to load for ${empowerAdUnit.id} with error ${error.message}")
                // clear the applovin ad, we need to reload a new instance for future purposes
                clearAppLovinInterstitial()
                updateAdStatus(AdStatus.FAILED)
            }

            override fun onAdDisplayed(maxAd: MaxAd) {
                DebugManager.printLog("InterstitialManager: AppLovin interstitial displayed for ${empowerAdUnit.id}")
                // Impressions are reported here on display, because the AppLovin listener has no
                // separate impression callback.
                updateAdStatus(AdStatus.SHOWN)
                if (!isTesting()) {
                    interstitialModel.sendViewEvent()
                }
            }

            override fun onAdHidden(maxAd: MaxAd) {
                DebugManager.printLog("InterstitialManager: AppLovin interstitial hidden for ${empowerAdUnit.id}")
                // The skipped callback runs before SKIPPED is reported and before the ad is
                // destroyed, so it can still run while the ad object exists.
                interstitialSkipped?.invoke()
                updateAdStatus(AdStatus.SKIPPED)
                // clear the applovin ad, we need to reload a new instance for future purposes
                clearAppLovinInterstitial()
            }

            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                DebugManager.printLog("InterstitialManager: AppLovin interstitial failed to display for ${empowerAdUnit.id} with error ${error.message}")
                // Status is set before clearing here, the reverse of the Google show-failure
                // order; either way all three networks' ads end up cleared.
                updateAdStatus(AdStatus.FAILED)
                clearAds()
            }

            override fun onAdClicked(maxAd: MaxAd) {
                DebugManager.printLog("InterstitialManager: AppLovin interstitial clicked for ${empowerAdUnit.id}")
                // A click is reported as WILL_LEAVE to the listener before the click event is sent
                // to the model.
                updateAdStatus(AdStatus.WILL_LEAVE)
                if (!isTesting()) {
                    interstitialModel.sendClickEvent()
                }
            }
        }
    }

    private fun clearAppLovinInterstitial() {
        if (appLovinInterstitial != null) {
            DebugManager.printLog("InterstitialManager: clearing AppLovin interstitial ${empowerAdUnit.id}")
            // destroy() releases the ad first, and the listener is then detached so no later
            // callbacks reach this manager.
            appLovinInterstitial?.destroy()
            appLovinInterstitial?.setListener(null)
            appLovinInterstitial = null
        }
    }

    /**
     * Shows interstitial ad based on the current zone type and ad object
     *
     * @param activity The activity context required for showing the interstitial ad
     * @param interstitialSkippedListener Optional listener to handle when the interstitial ad is skipped
     */
    fun show(
        activity: AppCompatActivity,
        interstitialSkippedListener: (() -> Unit)? = null
    ) {
        // Overwrites any callback from an earlier show(); passing nothing clears it.
        interstitialSkipped = interstitialSkippedListener
        when {
            // AppLovin counts only when isReady is true, while the Google ads count as soon as
            // their field is non-null. With no ad loaded anywhere, the final branch does nothing
            // because admobInterstitial is null.
            appLovinInterstitial?.isReady == true -> {
                appLovinInterstitial?.showAd(activity)
            }
            adManagerInterstitial != null -> {
                adManagerInterstitial?.show(activity)
            }
            else -> {
                admobInterstitial?.show(activity)
            }
        }
    }

    /**
     * Updates the current status of the interstitial ad and sends it to the listener if app isn't in background
     *
     * @param newStatus The new status to update the interstitial ad with
     */
    private fun updateAdStatus(newStatus: AdStatus) {
        // While the app is in the background status still changes but the listener is not told,
        // so for example a READY from a load that finishes in the background is never reported.
        DebugManager.printLog("InterstitialManager: ${empowerAdUnit.id} oldStatus: $status newStatus: $newStatus")
        status = newStatus
        if (!EMASettings.isAppInBackground) {
            // The listener receives the new status after the field is set, so reading status
            // inside the callback gives the new value.
            listener?.empowerInterstitialStatusChanged(newStatus)
        }
    }

    /**
     * Checks if the current user is in testing environment based on the testing type or test mode
     */
    private fun isTesting(): Boolean {
        // True when the testing type is one of the two listed interstitial types, or when test
        // mode is on by itself; in either case click and view events are withheld for every
        // network, AppLovin included.
        return listOf(
            AdTestingType.ADMOB_INTERSTITIAL,
            AdTestingType.DFP_INTERSTITIAL
        ).contains(EMASettings.testingType) || EMASettings.testMode
    }

    /**
     * Destroys each ad manager object
     */
    fun destroy() {
        // Cancelling first drops a load block that has not started yet, so clearAds below cannot
        // be followed by a new load from that block.
        scope.cancel()
        clearAds()
        // Only destroy() stops the Amazon loader; a reload through loadInterstitial replaces the
        // field without stopping the previous one.
        amazonAdLoader?.stop()
        amazonAdLoader = null

        DebugManager.printLog("InterstitialManager: Destroyed for ${empowerAdUnit.id}")
    }
}
