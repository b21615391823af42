/*
 * Builds an ad description from a JSON object and sends its tracking events. The constructor reads
 * each field with the opt* getters, so missing keys become empty strings or zero rather than
 * exceptions. The codes list is turned into ordered EmpowerAdUnit entries. Each send method checks
 * its event string first and either logs a warning or passes the string to EMAManager.
 */
package net.lordevan.mobile.ads.models

import net.lordevan.mobile.ads.helpers.HelperUtil
import net.lordevan.mobile.ads.managers.DebugManager
import net.lordevan.mobile.ads.managers.EMAManager
import net.lordevan.mobile.ads.miscellaneous.AdType
import net.lordevan.mobile.ads.miscellaneous.LogLevel

import org.json.JSONObject

open class AdModel(json: JSONObject, val zoneId:String) {
    /**
     * An absent or unknown "type" becomes UNDEFINED through AdType.fromValue.
     */
    var type: AdType = AdType.fromValue(json.optString("type"))
    val adView : String = json.optString("adview")
    val viewEvent : String = json.optString("view")
    val clickEvent : String = json.optString("click")
    /**
     * optString gives an empty string, not null, when the key is missing.
     */
    var applovin : String?  = json.optString("applovin")
    /**
     * A missing or non-numeric "timeout" reads as 0.
     */
    var timeout : Long  = json.optLong("timeout")
    /**
     * A whitespace-only code such as "  " is stored as an empty string.
     */
    var code : String   = json.optString("code").ifBlank { "" }
    /**
     * Feeds adUnits below. For example, ["/1/x", "abc@slot"] becomes units ("/1/x", null, 0) and
     * ("abc", "slot", 1).
     */
    val codes : List<String> = with(HelperUtil) { json.optStringList("codes") }
    val url : String = json.optString("url")

    // priority is the code's index in the list
    val adUnits = codes
        .mapIndexed{ i: Int, s: String -> when{
            // AdMob / ad manager ids are used as they are, other codes are "id@amazonAdSlot"
            s.startsWith("ca") || s.startsWith("/") -> EmpowerAdUnit(s, null, i)
            else -> s.split("@").let { EmpowerAdUnit(it.first(), it.last(), i) }
        }
    }

    /**
     * Send the ad view event ("adView")
     */
    fun sendAdView() {
        // An empty event string is only logged, so EMAManager never receives it.
        if(adView.isEmpty()) {
            DebugManager.printLog("$type adView is empty", LogLevel.WARNING)
            return
        }

        // The label uses the enum name, for example "PREROLL adView", not the lowercase value.
        EMAManager.sendAdEvent(adView, "$type adView")
    }

    /**
     * Send the view event ("viewEvent")
     */
    fun sendViewEvent() {
        // Uses the same guard as sendAdView, applied to the "view" string.
        if(viewEvent.isEmpty()) {
            DebugManager.printLog("$type viewEvent is empty", LogLevel.WARNING)
            return
        }

        EMAManager.sendAdEvent(viewEvent, "$type viewEvent")
    }

    /**
     * Send the click event ("clickEvent")
     */
    fun sendClickEvent() {
        // Uses the same guard, applied to the "click" string.
        if(clickEvent.isEmpty()) {
            DebugManager.printLog("$type clickEvent is empty", LogLevel.WARNING)
            return
        }

        EMAManager.sendAdEvent(clickEvent, "$type clickEvent")
    }
}
