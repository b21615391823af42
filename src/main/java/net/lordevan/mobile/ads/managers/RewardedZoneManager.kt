/*
 * Loads all rewarded units of a zone and shows the best ready one, with each per-unit manager
 * reporting back through rewardedStatusChanged. Unlike the interstitial zone, an empty pool or a
 * failed show calls reloadRewardedAds. That method destroys every manager and starts loading all
 * units again, so a later showRewarded can find ready ads without the caller reloading. A SKIPPED
 * unit only clears the pool.
 */
package net.lordevan.mobile.ads.managers

import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.ConcurrentHashMap
import net.lordevan.mobile.ads.managers.ad.AdStatusListener
import net.lordevan.mobile.ads.managers.ad.EmpowerRewardedManager
import net.lordevan.mobile.ads.miscellaneous.AdStatus
import net.lordevan.mobile.ads.miscellaneous.LogLevel
import net.lordevan.mobile.ads.models.programmatic.EmpowerInterstitialModel

class RewardedZoneManager(private val rewardedModel: EmpowerInterstitialModel,
                          private val adStatusListener: AdStatusListener? = null) : AdStatusListener {

    /**
     * Holds one manager per unit id for the current round; reloadRewardedAds rebuilds it from
     * scratch.
     */
    private val loadedRewardedAds = ConcurrentHashMap<String, EmpowerRewardedManager>()

    /**
     * Creates a manager for every ad unit of the zone and starts loading it
     */
    fun loadRewardAds() {
        DebugManager.printLog("RewardedZoneManager: Loading loadRewardAds zone ${rewardedModel.zoneId} size: ${rewardedModel.adUnits.size}")
        rewardedModel.adUnits.forEach {
            val rewardedManager = EmpowerRewardedManager(rewardedModel, it, this)
            loadedRewardedAds[it.id] = rewardedManager
            rewardedManager.loadRewarded()
        }
    }

    /**
     * Show rewarded ad as an ordered list
     * Pick up the highest priority and show it to user
     */
    fun showRewarded(activity: AppCompatActivity, rewardedSkippedListener: (() -> Unit)? = null) {
        try {
            // Ready units are sorted by ascending priority value, so a unit with priority 1 is
            // shown before one with priority 2.
            val orderedList = loadedRewardedAds
                    .values.filter { it.status == AdStatus.READY }
                    .sortedBy { it.empowerAdUnit.priority }

            if (orderedList.isEmpty()) {
                DebugManager.printLog("RewardedZoneManager: No rewarded ads loaded".plus(", reloading"), LogLevel.WARNING)
                // The skipped callback runs before the reload starts.
                rewardedSkippedListener?.let { it() }

                reloadRewardedAds()
                return
            }

            DebugManager.printLog("RewardedZoneManager: Rewarded found " + "${orderedList.size} ready ads")
            orderedList.first().show(activity, rewardedSkippedListener)

            // The remaining ready units are destroyed but kept in the map: with three ready ads,
            // two are destroyed.
            for (i in 1 until orderedList.size) {
                val unLoadedAd = orderedList[i]
                unLoadedAd.destroy()
            }

        } catch (exception: Exception) {
            DebugManager.printLog("EMAManager: Error showing interstitial ad: ${exception.message}", LogLevel.ERROR)
            // Here the reload runs before the callback, the reverse of the order used for an empty
            // pool.
            reloadRewardedAds()
            rewardedSkippedListener?.let { it() }
        }
    }

    /**
     * Destroys and forgets all managers, then recreates one per unit from rewardedModel; on an
     * empty map it simply loads the whole zone.
     */
    private fun reloadRewardedAds() {
        DebugManager.printLog("RewardedZoneManager: Reloading interstitials")
        loadedRewardedAds.values.forEach { unit ->
            unit.destroy()
        }
        loadedRewardedAds.clear()
        loadRewardAds()
    }

    /**
     * Unlike reloadRewardedAds, leaves the pool empty until loadRewardAds is called again.
     */
    fun clear() {
        DebugManager.printLog("RewardedZoneManager: Clearing manager")
        loadedRewardedAds.values.forEach { unit ->
            unit.destroy()
        }
        loadedRewardedAds.clear()
    }

    override fun rewardedStatusChanged(manager: EmpowerRewardedManager) {
        super.rewardedStatusChanged(manager)
        // The status is read from the reporting manager itself, and a skipped unit clears every
        // manager, including ones still loading, before the outer listener is notified.
        if (manager.status == AdStatus.SKIPPED) {
            clear()
        }
        this.adStatusListener?.rewardedStatusChanged(manager)
    }
}
