/*
 * Runs one ad zone: it creates a banner manager per ad unit and loads them all, then after one
 * shared timeout shows the ready banner with the lowest priority number and destroys the others. A
 * once-per-second visibility timer counts the seconds shown and reloads the whole zone when
 * refreshTime is reached. adIsVisible and adIsInvisible resume and pause that count. All jobs run
 * on one main-thread supervisor scope, so they share the fields below without locking, and destroy
 * cancels that scope for good.
 */
package net.lordevan.mobile.ads.managers

import android.view.ViewGroup

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import net.lordevan.mobile.ads.managers.ad.AdStatusListener
import net.lordevan.mobile.ads.managers.ad.EmpowerBannerManager
import net.lordevan.mobile.ads.miscellaneous.AdStatus
import net.lordevan.mobile.ads.miscellaneous.LogLevel
import net.lordevan.mobile.ads.models.programmatic.EmpowerBannerAdModel

class EmpowerZoneManager(
    val bannerContainer: ViewGroup,
    val bannerModel: EmpowerBannerAdModel
) : AdStatusListener {
    /**
     * Set true only when a banner is displayed and false only in destroy. The visibility loop
     * exits once it is false.
     */
    private var isAdVisible = false

    private var lastVisibilityStart: Long = 0L
    /**
     * Whole seconds the displayed banner has been counted as visible. It is reset on display and
     * on reload, and carried across pause and resume.
     */
    private var totalVisibleTime: Long = 0L

    private var bannerTimerJob: Job? = null
    private var bannerVisibilityJob: Job? = null

    // Handler for uncaught exceptions
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        DebugManager.printLog("ZoneManager: Uncaught coroutine exception: ${throwable.message}", LogLevel.ERROR)
    }

    // Main-thread scope with a supervisor job
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main + exceptionHandler)

    // Use a thread-safe map to store loaded banner ads
    private val loadedBannerAds = ConcurrentHashMap<String, EmpowerBannerManager>()

    /**
     * Banner managers report here. Only COMPLETE_PLAYING acts, by reloading the whole zone.
     */
    override fun empowerBannerStatusChanged(adStatus: AdStatus) {
        super.empowerBannerStatusChanged(adStatus)
        DebugManager.printLog("ZoneManager: Banner ad status changed: $adStatus")
        when (adStatus) {
            AdStatus.COMPLETE_PLAYING -> {
                DebugManager.printLog("ZoneManager: Ad completed playing, reloading banners")
                reloadBanners()
            }

            else -> {
                DebugManager.printLog("ZoneManager: Unhandled ad status: $adStatus")
            }
        }
    }


    fun loadBanners() {
        DebugManager.printLog("ZoneManager: Loading banners zone ${bannerModel.zoneId} size: ${bannerModel.adUnits.size}")
        // Initialize all banner ads
        bannerModel.adUnits.forEach { ad ->
            val bannerManager = EmpowerBannerManager(bannerContainer, bannerModel, ad, this)
            // Entries are keyed by ad id. If two units share an id, the later manager replaces the
            // earlier one in the map, although both were started.
            loadedBannerAds[ad.id] = bannerManager
            bannerManager.loadBannerAd()
        }

        // Start a single load timeout for all banners
        startBannerLoadTimeout(5000)
    }

    /**
     * Cancelling first keeps at most one timeout pending, so each reload restarts the full wait.
     */
    private fun startBannerLoadTimeout(timeoutDuration: Long) {
        DebugManager.printLog("ZoneManager: Starting banner load timeout of $timeoutDuration ms")
        bannerTimerJob?.cancel()
        bannerTimerJob = coroutineScope.launch {
            delay(timeoutDuration)
            DebugManager.printLog("ZoneManager: Banner load timeout reached")
            evaluateLoadedAds() // Check if any banner is ready to display
        }
    }

    /**
     * Ready banners are sorted by ascending priority, so with ready priorities 3 and 1 the unit
     * with 1 is shown. With none ready, any INITIALIZING banner causes a retry after 1 s.
     * Otherwise the zone reloads, and an empty unit list reloads every 5 s.
     */
    private fun evaluateLoadedAds() {
        DebugManager.printLog("ZoneManager: Evaluating loaded ads")
        val readyAds = loadedBannerAds.values
            .filter { it.status == AdStatus.READY }
            .sortedBy { it.empowerAdUnit.priority }

        if (readyAds.isNotEmpty()) {
            DebugManager.printLog("ZoneManager: Found ${readyAds.size} ready ads\n${readyAds.joinToString("\n") { "Ad ID: ${it.empowerAdUnit.id}, Priority: ${it.empowerAdUnit.priority}" }}")
            val highestPriorityAd = readyAds.first()
            displayHighestPriorityAd(highestPriorityAd)
        } else {
            if (loadedBannerAds.values.isNotEmpty()) {
                loadedBannerAds.values.forEach {
                    if (it.status == AdStatus.INITIALIZING) {
                        DebugManager.printLog("ZoneManager: No ads found. Some ads are still initializing, waiting for them to finish")
                        // Kept as the load timeout, so pausing the zone stops this retry too.
                        bannerTimerJob = coroutineScope.launch {
                            delay(1000)
                            evaluateLoadedAds()
                        }
                        // Leaves the whole method, so each pass schedules at most one retry.
                        return
                    }
                }
            }

            DebugManager.printLog("ZoneManager: No ads are initializing, reloading banners")
            reloadBanners()

        }
    }

    private fun displayHighestPriorityAd(ad: EmpowerBannerManager) {
        DebugManager.printLog("ZoneManager: Displaying ad with ID: ${ad.empowerAdUnit.id}")

        ad.appendAdView()
        isAdVisible = true

        // Destroy other ads
        loadedBannerAds.filter { it.value != ad }.forEach { (id, bannerAd) ->
            bannerAd.destroy()
            // filter builds a separate map, so removing from loadedBannerAds inside this loop does
            // not disturb the iteration.
            loadedBannerAds.remove(id)
        }
        totalVisibleTime = 0L

        // Stops any pending load timeout so it cannot run a second evaluation after a banner is
        // shown.
        bannerTimerJob?.cancel()
        // Start the ad visibility timer using the stored visible time
        if (!ad.empowerAdUnit.id.startsWith("https://")) {
            startAdVisibilityTimer(totalVisibleTime)
        }

    }

    private fun startAdVisibilityTimer(adResumeSeconds: Long = 0) {
        DebugManager.printLog("ZoneManager: Starting ad visibility timer (resuming from ${adResumeSeconds} seconds)")

        bannerVisibilityJob?.cancel()
        bannerVisibilityJob = coroutineScope.launch {
            // Back-dates the start by the resumed seconds. Resuming at 12 sets the start 12000 ms
            // earlier, so the first tick yields about 13, and with refreshTime 30 a reload follows
            // roughly 17 ticks later.
            lastVisibilityStart = System.currentTimeMillis() - (adResumeSeconds * 1000)
            // Ensure we don't run when not active or not visible
            while (isActive && isAdVisible) {
                delay(1000)
                totalVisibleTime = (System.currentTimeMillis() - lastVisibilityStart) / 1000

                if (totalVisibleTime >= bannerModel.refreshTime) {
                    DebugManager.printLog("ZoneManager: Refreshing ad after ${bannerModel.refreshTime} seconds")
                    // The reload runs inside this job. The break stops the old loop once the new
                    // load has begun.
                    reloadBanners()
                    break
                }
            }
        }
    }

    /**
     * Every banner is resumed. The count restarts if a banner was already displayed, continuing
     * from totalVisibleTime; otherwise the load timeout starts again.
     */
    fun adIsVisible() {
        DebugManager.printLog("ZoneManager: Ad became visible isAdVisible: $isAdVisible")
        loadedBannerAds.values.forEach {
            it.adResumed()
        }
        if (isAdVisible) {
            DebugManager.printLog("ZoneManager: Ad is already visible, resuming timer")
            startAdVisibilityTimer(adResumeSeconds = totalVisibleTime)
        } else {
            DebugManager.printLog("ZoneManager: Ad is not visible, starting timer")
            // Pausing cancelled the load timeout, so the wait for the loading banners starts again.
            startBannerLoadTimeout(5000)
        }
    }

    /**
     * Both timers stop, but isAdVisible and totalVisibleTime are kept, so a later adIsVisible
     * continues the count.
     */
    fun adIsInvisible() {
        DebugManager.printLog("ZoneManager: Ad became invisible zoneId: ${bannerModel.zoneId}")
        loadedBannerAds.values.forEach {
            it.adPaused()
        }
        bannerVisibilityJob?.cancel()
        bannerTimerJob?.cancel()
    }

    fun reloadBanners() {
        DebugManager.printLog("ZoneManager: Reloading banners")
        totalVisibleTime = 0L
        // isAdVisible stays as it is. The next banner shown starts its count from zero.
        lastVisibilityStart = 0L
        loadedBannerAds.values.forEach { it.destroy() }
        loadedBannerAds.clear()
        loadBanners()
    }

    fun destroy() {
        DebugManager.printLog("ZoneManager: Destroying manager")
        isAdVisible = false
        totalVisibleTime = 0L
        lastVisibilityStart = 0L
        bannerVisibilityJob?.cancel()
        bannerTimerJob?.cancel()
        // After this, launches on the scope never run, so no timeout or timer can start from a
        // later load.
        coroutineScope.cancel()
        loadedBannerAds.values.forEach { it.destroy() }
        loadedBannerAds.clear()
    }
}
