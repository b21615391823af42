/*
 * The SDK's entry point. loadBannerAd asks the ad server for a zone's description, runs an
 * EmpowerZoneManager for it in the given container and follows the owner's lifecycle: resume
 * shows, pause hides and destroy ends the zone. Zones are kept by the owner's hash code and the
 * zone id, the descriptor that onDescriptorDestroy names. The ad server is
 * https://ads.lookup.example/ unless the system property ema.server names another.
 */
package net.lordevan.mobile.ads.managers

import android.app.Activity
import android.app.Application
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.lordevan.mobile.ads.helpers.AdNetworkClient
import net.lordevan.mobile.ads.helpers.EMASettings
import net.lordevan.mobile.ads.miscellaneous.LogLevel
import net.lordevan.mobile.ads.models.programmatic.EmpowerBannerAdModel

object EMAManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val zones = HashMap<String, EmpowerZoneManager>()

    /** The page the app shows, passed to the ad networks that target by content; none is set. */
    @JvmField
    var contentUrl: String? = null

    fun loadBannerAd(lifecycleOwner: LifecycleOwner, zoneId: String, targetViewGroup: ViewGroup) {
        EMASettings.application = targetViewGroup.context.applicationContext as Application
        AdLocalDataManager.getInstance().sharedPreferencesStorage =
            AdLocalDataManager.SharedPreferencesStorage(EMASettings.application)
        if (lifecycleOwner is Activity) EMASettings.setInitialActivity(lifecycleOwner)
        if (EMASettings.isAdsDisabled) return

        val server = System.getProperty("ema.server", "https://ads.lookup.example/")
        val url = server + "zone?z=" + zoneId + EMASettings.getAdRequestParams()
        scope.launch {
            AdNetworkClient.fetchAppView(url).onSuccess { json ->
                if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) return@onSuccess
                EMASettings.setNoktaId(json)
                val zone = EmpowerZoneManager(targetViewGroup, EmpowerBannerAdModel(json, zoneId))
                zones.put(descriptor(lifecycleOwner.hashCode(), zoneId), zone)?.destroy()
                zone.loadBanners()
                lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_RESUME -> zone.adIsVisible()
                        Lifecycle.Event.ON_PAUSE -> zone.adIsInvisible()
                        Lifecycle.Event.ON_DESTROY -> onDescriptorDestroy(lifecycleOwner.hashCode(), zoneId)
                        else -> {}
                    }
                })
            }.onFailure {
                DebugManager.printLog("EMAManager: zone $zoneId could not be loaded: ${it.message}", LogLevel.ERROR)
            }
        }
    }

    fun onDescriptorDestroy(ownerHashCode: Int, zoneId: String) {
        zones.remove(descriptor(ownerHashCode, zoneId))?.destroy()
    }

    fun sendAdEvent(url: String, label: String) {
        scope.launch { AdNetworkClient.fireAdEvent(url, label) }
    }

    fun getContentURL(): String? = contentUrl

    private fun descriptor(ownerHashCode: Int, zoneId: String) = "$ownerHashCode:$zoneId"
}
