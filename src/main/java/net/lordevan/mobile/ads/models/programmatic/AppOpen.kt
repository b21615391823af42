/*
 * Holds an app open ad's data as parsed by AdModel. It reports an impression by passing the
 * inherited viewEvent to EMAManager, or logs a warning instead when that event is empty.
 */
package net.lordevan.mobile.ads.models.programmatic

import net.lordevan.mobile.ads.managers.DebugManager
import net.lordevan.mobile.ads.managers.EMAManager
import net.lordevan.mobile.ads.miscellaneous.LogLevel
import net.lordevan.mobile.ads.models.AdModel

import org.json.JSONObject

class AppOpen(data: JSONObject, zoneId: String)

    : AdModel(data, zoneId) {
    /**
     * Sends an impression event for the app open ad.
     */
    fun sendImpressionEvent() {
        if (viewEvent.isEmpty()) {
            DebugManager.printLog("App Open viewEvent is empty", LogLevel.WARNING)
            return
        }

        EMAManager.sendAdEvent(viewEvent, "App Open viewEvent")
    }
}
