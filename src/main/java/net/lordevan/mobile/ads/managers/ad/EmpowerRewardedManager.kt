/*
 * Loads and shows one rewarded ad for a single ad unit, choosing AdMob, Ad Manager or AppLovin MAX
 * from the unit id's prefix. loadRewarded checks the gating rules, sets INITIALIZING, then, on a
 * main-thread coroutine, clears any earlier ad and starts the network-specific load. The SDK
 * callbacks move status through READY, SHOWN, REWARDED, SKIPPED or FAILED and report each change
 * to the listener. show uses whichever loaded ad is held, checking AdMob, then Ad Manager, then
 * AppLovin. The three ad fields are the shared state: each clear step detaches the callback and
 * nulls the field, and destroy cancels the scope and clears all of them.
 */
package net.lordevan.mobile.ads.managers.ad

import androidx.appcompat.app.AppCompatActivity
import com.amazon.device.ads.DTBAdRequest
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.lordevan.mobile.ads.helpers.EMASettings
import net.lordevan.mobile.ads.managers.AdSessionsManager
import net.lordevan.mobile.ads.managers.DebugManager
import net.lordevan.mobile.ads.managers.EMAManager
import net.lordevan.mobile.ads.miscellaneous.AdStatus
import net.lordevan.mobile.ads.miscellaneous.AdStatus.FAILED
import net.lordevan.mobile.ads.miscellaneous.AdStatus.INITIALIZING
import net.lordevan.mobile.ads.miscellaneous.AdStatus.READY
import net.lordevan.mobile.ads.miscellaneous.AdStatus.REWARDED
import net.lordevan.mobile.ads.miscellaneous.AdStatus.SHOWN
import net.lordevan.mobile.ads.miscellaneous.AdStatus.SKIPPED
import net.lordevan.mobile.ads.miscellaneous.AdStatus.WILL_LEAVE
import net.lordevan.mobile.ads.miscellaneous.AdTestingType
import net.lordevan.mobile.ads.models.EmpowerAdUnit
import net.lordevan.mobile.ads.models.programmatic.EmpowerInterstitialModel

/**
 * rewardedModel supplies the zone id and session ids and sends the ad-view, view and click events,
 * while the listener is told of every status change that updateAdStatus accepts.
 */
class EmpowerRewardedManager(
    var rewardedModel: EmpowerInterstitialModel,
    val empowerAdUnit: EmpowerAdUnit,
    val listener: AdStatusListener? = null
) {

    /**
     * Only updateAdStatus writes this, also while the app is in the background. Starting at
     * UNDEFINED lets the first load pass the INITIALIZING check.
     */
    var status = AdStatus.UNDEFINED
        private set
    /**
     * Work runs on the main dispatcher. Once destroy cancels this Job, coroutines launched later
     * by loadRewarded never run.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)
    private var admobRewarded: RewardedAd? = null
    private var amazonAdLoader: DTBAdRequest? = null
    private var applovinRewarded: MaxRewardedAd? = null
    /**
     * Set by show. It is invoked when an AppLovin ad is hidden, but when an AdMob or Ad Manager ad
     * is shown.
     */
    private var rewardedSkipped: (() -> Unit)? = null
    private var adManagerRewarded: RewardedAd? = null

    fun loadRewarded() {
        DebugManager.printLog("RewardedManager: Loading rewarded ad for adUnitId:" + empowerAdUnit.id)

        if (!rewardedCanLoadAd()) {
            return
        }

        // Status is set before the coroutine starts, so a second call made before the load
        // finishes is refused by rewardedCanLoadAd.
        updateAdStatus(INITIALIZING)

        // An id starting with "ca" loads through AdMob, one starting with "/" loads through Ad
        // Manager, and any other id is treated as an AppLovin MAX unit id.
        scope.launch {
            // Clearing first drops the earlier ad and its callbacks, so show cannot pick a stale
            // ad from another network.
            clearAds()
            if (empowerAdUnit.id.startsWith("ca")) {
                loadAdmobRewarded()
            } else if (empowerAdUnit.id.startsWith("/")) {
                loadAdManagerRewarded()
            } else {
                loadAppLovinRewarded()
            }
        }

        // This runs as soon as launch returns, so the ad-view event fires before the load request
        // is issued, and even if the load later fails.
        rewardedModel.sendAdView() //fire adView event when prepare to load
    }

    private fun clearAds() {
        clearAdmobRewarded()
        clearAdManagerRewarded()
        clearAppLovinRewarded()
    }

    /**
     * Checks run in order, and only the first failing reason is logged. READY, FAILED and the
     * other statuses do not block, so reloading while an ad is held is allowed, and the held ad is
     * cleared.
     */
    private fun rewardedCanLoadAd(): Boolean {
        if(EMASettings.isAdsDisabled) {
            DebugManager.printLog("RewardedManager: Skipping load ad for " + rewardedModel.zoneId + ". Reason: Ads are disabled.")
            return false
        } else if (status == INITIALIZING) {
            DebugManager.printLog("RewardedManager: Skipping load ad for " + rewardedModel.zoneId + ". Reason: Status initializing.")
            return false
        } else if (!AdSessionsManager.areSessionsSatisfiedFor(rewardedModel.sessionIds)) {
            DebugManager.printLog("RewardedManager: Skipping load ad for " + rewardedModel.zoneId + ". Reason: Ad is in session.")
            return false
        }

        return true
    }

    private fun loadAppLovinRewarded() {
        DebugManager.printLog("RewardedManager: Loading AppLovin Rewarded for adUnit: " + empowerAdUnit.id + ", amazonSlot=" + empowerAdUnit.amazonAdSlot)

        // getInstance is keyed by the unit id, and setting the listener replaces any listener set
        // earlier on that instance.
        applovinRewarded = MaxRewardedAd.getInstance(empowerAdUnit.id)
        applovinRewarded?.setListener(createAppLovinListener())
        applovinRewarded?.loadAd()
    }

    private fun clearAppLovinRewarded() {
        // Detaching the listener stops later callbacks from the instance reaching this manager,
        // and nulling the field makes show's isReady check fail.
        applovinRewarded?.let {
            DebugManager.printLog("RewardedManager: clearing Applovin rewarded ${empowerAdUnit.id}")
            it.setListener(null)
            applovinRewarded = null
        }
    }

    private fun createAppLovinListener(): MaxRewardedAdListener {
        return object: MaxRewardedAdListener {
            /**
             * Only the AppLovin path starts the model's sessions on load; the AdMob and Ad Manager
             * load callbacks go straight to READY.
             */
            override fun onAdLoaded(ad: MaxAd) {
                DebugManager.printLog("RewardedManager: AppLovin rewarded ad loaded for ${ad.adUnitId}")

                //activate the session ids that belong to the model
                AdSessionsManager.startSessionsFor(sessionIds = rewardedModel.sessionIds)

                //update status
                updateAdStatus(READY)
            }

            override fun onAdDisplayed(ad: MaxAd) {
                DebugManager.printLog("RewardedManager: AppLovin rewarded displayed for ${empowerAdUnit.id}")
                updateAdStatus(SHOWN)

                if (!isTesting()) rewardedModel.sendViewEvent()
            }

            /**
             * Hidden fires after both a skip and a completed view; only a view that earned no
             * reward ends as SKIPPED. The skip callback runs before that status change.
             */
            override fun onAdHidden(ad: MaxAd) {
                DebugManager.printLog("RewardedManager: AppLovin rewarded hidden for ${empowerAdUnit.id}")
                skipUnlessRewarded()
                clearAppLovinRewarded()
            }

            override fun onAdClicked(ad: MaxAd) {
                DebugManager.printLog("RewardedManager: AppLovin rewarded clicked for ${empowerAdUnit.id}")
                updateAdStatus(WILL_LEAVE)

                if (!isTesting()) rewardedModel.sendClickEvent()
            }

            /**
             * Clearing here leaves nothing for show to display, so a later show only logs.
             */
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                DebugManager.printLog("RewardedManager: AppLovin rewarded ad failed to load for ${empowerAdUnit.id} with error ${error.message}")
                clearAppLovinRewarded()
                updateAdStatus(FAILED)
            }

            /**
             * Unlike a load failure, this clears all three networks, not only AppLovin.
             */
            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                DebugManager.printLog("RewardedManager: AppLovin rewarded failed to display for ${empowerAdUnit.id} with error ${error.message}")

                updateAdStatus(FAILED)

                clearAds()
            }

            override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                DebugManager.printLog("RewardedManager: AppLovin user earned reward.")
                updateAdStatus(REWARDED)
            }
        }
    }

    private fun loadAdmobRewarded() {
        DebugManager.printLog("RewardedManager: Loading Admob Rewarded for adUnit: ${empowerAdUnit.id}")

        val adRequest = AdRequest.Builder()

        // The content URL is sent only when it is non-null and non-empty; getContentURL is called
        // up to three times.
        if (EMAManager.getContentURL() != null && EMAManager.getContentURL() != "") {
            adRequest.setContentUrl(EMAManager.getContentURL()!!)
        }

        RewardedAd.load(
            EMASettings.application,
            empowerAdUnit.id,
            adRequest.build(),
            createAdMobListener()
        )
    }

    private fun clearAdmobRewarded() {
        admobRewarded?.let {
            DebugManager.printLog("RewardedManager: clearing AdMob rewarded ${empowerAdUnit.id}")
            it.fullScreenContentCallback = null
            admobRewarded = null
        }
    }

    private fun createAdMobListener(): RewardedAdLoadCallback {
        return object: RewardedAdLoadCallback() {
            /**
             * The full-screen callback can be attached only here, because the RewardedAd exists
             * only after loading. A non-null admobRewarded is what show treats as loaded.
             */
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                super.onAdLoaded(rewardedAd)
                DebugManager.printLog("RewardedManager: Admob Rewarded ad loaded for adUnit: ${rewardedAd.adUnitId}")
                admobRewarded = rewardedAd
                admobRewarded?.fullScreenContentCallback = createAdMobFullScreenContentCallback() //add here, in onAdLoaded, the full screen content callback

                //update status
                updateAdStatus(READY)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                DebugManager.printLog("RewardedManager: Admob Rewarded ad failed to load for adUnit: ${empowerAdUnit.id} for reason: ${adError.message} code: ${adError.code}")
                clearAdmobRewarded()
                //update status
                updateAdStatus(FAILED)
            }
        }
    }

    private fun createAdMobFullScreenContentCallback(): FullScreenContentCallback {
        return object: FullScreenContentCallback() {

            override fun onAdClicked() {
                DebugManager.printLog("RewardedManager: AdMob rewarded clicked for ${empowerAdUnit.id}")
                if (!isTesting()) {
                    rewardedModel.sendClickEvent()
                }
            }

            /**
             * Dismissal clears the ad; a view that earned no reward is skipped, as on AppLovin.
             */
            override fun onAdDismissedFullScreenContent() {
                DebugManager.printLog("RewardedManager: AdMob rewarded dismissed for ${empowerAdUnit.id}")
                clearAdmobRewarded()
                skipUnlessRewarded()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                DebugManager.printLog("RewardedManager: AdMob rewarded failed to show for ${empowerAdUnit.id} with error ${adError.message} code: ${adError.code}")
                clearAds()
                updateAdStatus(FAILED)
            }

            override fun onAdImpression() {
                DebugManager.printLog("RewardedManager: AdMob rewarded impression for ${empowerAdUnit.id}")
                if (!isTesting()) {
                    rewardedModel.sendViewEvent()
                }
            }

            /**
             * On this path, SHOWN is never set; the skip callback waits for the dismissal.
             */
            override fun onAdShowedFullScreenContent() {
                DebugManager.printLog("RewardedManager: AdMob rewarded shown for ${empowerAdUnit.id}")
            }
        }
    }


    /**
     * Follows the same steps as loadAdmobRewarded, but uses an AdManagerAdRequest and stores the
     * result in adManagerRewarded.
     */
    private fun loadAdManagerRewarded() {
        DebugManager.printLog("RewardedManager: Loading AdManager Rewarded for adUnit: ${empowerAdUnit.id}")

        val adRequest = AdManagerAdRequest.Builder()

        if (EMAManager.getContentURL() != null && EMAManager.getContentURL() != "") {
            adRequest.setContentUrl(EMAManager.getContentURL()!!)
        }

        RewardedAd.load(
            EMASettings.application,
            empowerAdUnit.id,
            adRequest.build(),
            createAdManagerListener()
        )
    }

    private fun clearAdManagerRewarded() {
        adManagerRewarded?.let {
            DebugManager.printLog("RewardedManager: clearing AdManager rewarded ${empowerAdUnit.id}")
            it.fullScreenContentCallback = null
            adManagerRewarded = null
        }
    }

    private fun createAdManagerListener(): RewardedAdLoadCallback {
        return object: RewardedAdLoadCallback() {
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                super.onAdLoaded(rewardedAd)
                DebugManager.printLog("RewardedManager: AdManager Rewarded ad loaded for adUnit: ${rewardedAd.adUnitId}")
                adManagerRewarded = rewardedAd
                adManagerRewarded?.fullScreenContentCallback = createAdManagerFullScreenContentCallback() //add here, in onAdLoaded, the full screen content callback

                //update status
                updateAdStatus(READY)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                DebugManager.printLog("RewardedManager: AdManager Rewarded ad failed to load for adUnit: ${empowerAdUnit.id} for reason: ${adError.message} code: ${adError.code}")
                clearAdManagerRewarded()
                //update status
                updateAdStatus(FAILED)
            }
        }
    }

    private fun createAdManagerFullScreenContentCallback(): FullScreenContentCallback {
        return object: FullScreenContentCallback() {
            override fun onAdClicked() {
                DebugManager.printLog("RewardedManager: AdManager rewarded clicked for ${empowerAdUnit.id}")
                if (!isTesting()) {
                    rewardedModel.sendClickEvent()
                }
            }

            /**
             * As with AdMob, the ad is released and a view that earned no reward is skipped.
             */
            override fun onAdDismissedFullScreenContent() {
                DebugManager.printLog("RewardedManager: AdManager rewarded dismissed for ${empowerAdUnit.id}")
                clearAdManagerRewarded()
                skipUnlessRewarded()
            }

            /**
             * All networks are cleared before FAILED is reported, so a listener reacting to FAILED
             * sees no held ad.
             */
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                DebugManager.printLog("RewardedManager: AdManager rewarded failed to show for ${empowerAdUnit.id} with error ${adError.message} code: ${adError.code}")
                clearAds()
                updateAdStatus(FAILED)
            }

            override fun onAdImpression() {
                DebugManager.printLog("RewardedManager: AdManager rewarded impression for ${empowerAdUnit.id}")
                if (!isTesting()) {
                    rewardedModel.sendViewEvent()
                }
            }

            /**
             * The skip callback waits for the dismissal here too, matching the AdMob path.
             */
            override fun onAdShowedFullScreenContent() {
                DebugManager.printLog("RewardedManager: AdManager rewarded shown for ${empowerAdUnit.id}")
            }
        }
    }

    /**
     * Each call replaces the skip callback; passing null removes it. The Google ads set REWARDED
     * through the earned-reward lambda, while AppLovin reports the reward through onUserRewarded.
     * When nothing is ready, the method only logs and status stays as it was.
     */
    fun show(activity: AppCompatActivity, rewardedSkippedListener: (() -> Unit)? = null) {
        rewardedSkipped = rewardedSkippedListener

        if (admobRewarded != null) {
            admobRewarded?.show(activity) {
                updateAdStatus(REWARDED)
            }
        } else if (adManagerRewarded != null) {
            adManagerRewarded?.show(activity) {
                updateAdStatus(REWARDED)
            }
        } else if (applovinRewarded?.isReady == true) {
            applovinRewarded?.showAd()
        } else {
            DebugManager.printLog("Rewarded ad wasn't ready yet.")
        }
    }

    /**
     * Run when a shown ad closes, on every network: a view that earned no reward calls the skip
     * callback and ends as SKIPPED; a rewarded one keeps REWARDED.
     */
    private fun skipUnlessRewarded() {
        if (status != REWARDED) {
            rewardedSkipped?.invoke()
            updateAdStatus(SKIPPED)
        }
    }

    /**
     * While the app is in the background, status still changes but the listener is not called, so
     * a load that finishes in the background doesn't keep rewardedCanLoadAd refusing further loads.
     */
    private fun updateAdStatus(newStatus: AdStatus) {
        DebugManager.printLog("RewardedManager: ${empowerAdUnit.id} oldStatus: $status newStatus: $newStatus")
        status = newStatus
        if (!EMASettings.isAppInBackground) {
            listener?.rewardedStatusChanged(this)
        }
    }

    /**
     * Testing is true when the testing type is either of the two interstitial types or test mode
     * is on; view and click events are then not sent.
     */
    private fun isTesting(): Boolean {
        return listOf(AdTestingType.ADMOB_INTERSTITIAL, AdTestingType.DFP_INTERSTITIAL).contains(EMASettings.testingType) || EMASettings.testMode
    }

    /**
     * The scope is cancelled first, so a pending load coroutine cannot start a new ad after the
     * ads are cleared.
     */
    fun destroy() {
        scope.cancel()
        clearAds()
        amazonAdLoader?.stop()
        amazonAdLoader = null
        DebugManager.printLog("RewardedManager: Destroyed for ${empowerAdUnit.id}")
    }
}
