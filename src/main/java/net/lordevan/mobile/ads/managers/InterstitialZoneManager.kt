/*
 * Loads every ad unit of an interstitial zone at once, then shows the single best ready one.
 * loadInterstitials must run before showInterstitial, because only the per-unit managers it
 * creates can fill the ready pool. Each manager reports status changes back through this class,
 * which passes them on to the optional outer listener. A SKIPPED status from any unit empties the
 * pool through clear, so nothing can be shown again until loadInterstitials runs again.
 */
package net.lordevan.mobile.ads.managers

import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.ConcurrentHashMap
import net.lordevan.mobile.ads.managers.ad.AdStatusListener
import net.lordevan.mobile.ads.managers.ad.EmpowerInterstitialManager
import net.lordevan.mobile.ads.miscellaneous.AdStatus
import net.lordevan.mobile.ads.miscellaneous.LogLevel
import net.lordevan.mobile.ads.models.programmatic.EmpowerInterstitialModel

/**
 * InterstitialZoneManager manage an interstitial zone
 * it handle multi units per type
 * @param interstitialModel is interstitial model with ad units
 */
class InterstitialZoneManager(
        private val interstitialModel: EmpowerInterstitialModel,
        private val adStatusListener: AdStatusListener? = null) : AdStatusListener {

    /**
     * Holds one manager per ad unit id for the current load round; a repeated unit id keeps only
     * the last manager created for it.
     */
    private val loadedInterstitialAds = ConcurrentHashMap<String, EmpowerInterstitialManager>()

    /**
     * Creates a manager for every ad unit of the zone and starts loading it
     */
    fun loadInterstitials() {
        DebugManager.printLog("InterstitialZoneManager: Loading interstitials zone " +
                "${interstitialModel.zoneId} size: ${interstitialModel.adUnits.size}")
        // Every unit starts loading right away, so the show step later chooses among whichever
        // units reached READY.
        interstitialModel.adUnits.forEach { unit ->
            val interstitialManager = EmpowerInterstitialManager(interstitialModel, unit, this)
            loadedInterstitialAds[unit.id] = interstitialManager
            interstitialManager.loadInterstitial()
        }
    }

    /**
     * Show interstitial ad as an ordered list
     * Pick up the highest priority and show it to user
     */
    fun showInterstitial(activity: AppCompatActivity,
                         interstitialSkippedListener: (() -> Unit)? = null) {
        try {
            // Only READY units qualify, ordered by ascending priority value: three ready units
            // with priorities 3, 1 and 2 give the order 1, 2, 3.
            val orderedList = loadedInterstitialAds
                    .values.filter { it.status == AdStatus.READY }
                    .sortedBy { it.empowerAdUnit.priority }

            if (orderedList.isNotEmpty()) {
                DebugManager.printLog("InterstitialZoneManager: Interstitial found " + "${orderedList.size} ready ads")
                // The lowest priority number wins, and the skipped callback is passed on to that
                // unit's show call.
                orderedList.first().show(activity, interstitialSkippedListener)

                // The other ready units are destroyed (priorities 2 and 3 in the example) but stay
                // in the map, and units still loading are not touched.
                for (i in 1 until orderedList.size) {
                    val unLoadedAd = orderedList[i]
                    unLoadedAd.destroy()
                }

            } else {
                DebugManager.printLog("InterstitialZoneManager: No interstitial ads loaded, reloading", LogLevel.WARNING)
                // No load is started here, so the caller must call loadInterstitials again to
                // refill the pool.
                interstitialSkippedListener?.let { it() }
            }
        } catch (exception: Exception) {
            DebugManager.printLog("EMAManager: Error showing interstitial ad: ${exception.message}", LogLevel.ERROR)
            // Any failure while filtering or showing ends the same way as an empty pool, by
            // invoking the skipped callback.
            interstitialSkippedListener?.let { it() }
        }
    }

    /**
     * Prepared for reloading of ads
     */
    fun clear() {
        DebugManager.printLog("InterstitialZoneManager: Clearing manager")
        loadedInterstitialAds.values.forEach { unit ->
            unit.destroy()
        }
        // The zone stays empty until loadInterstitials runs again.
        loadedInterstitialAds.clear()
    }

    override fun empowerInterstitialStatusChanged(adStatus: AdStatus) {
        super.empowerInterstitialStatusChanged(adStatus)
        // A skipped unit clears the whole zone before the outer listener is notified, so the
        // listener always sees an already empty pool.
        if (adStatus == AdStatus.SKIPPED) {
            clear()
        }
        this.adStatusListener?.empowerInterstitialStatusChanged(adStatus)
    }
}
