/*
 * Holds one ad placement read from a JSON object: its constraints, code, fallback codes, custom
 * parameters and three tracking event names. Missing keys leave empty strings and an empty code
 * list. Each send method reports its event through the shared EmpowerAdManager instance, but only
 * when that event name is non-empty.
 */
package net.lordevan.mobile.ads.mediation.applovin.models

import java.util.ArrayList

import net.lordevan.mobile.ads.mediation.applovin.managers.EmpowerAdManager

import org.json.JSONObject

internal open class AdModel constructor() {
    var adConstraints = AdConstraints()
    internal var adView = ""
    internal var viewEvent = ""
    internal var clickEvent = ""
    var code = ""
    var codes = ArrayList<String>()
    var customParameters: JSONObject? = JSONObject()

    constructor(data: JSONObject) : this() {
        adConstraints.setData(data)
        code = data.optString("code")
        adView = data.optString("adview")
        viewEvent = data.optString("view")
        clickEvent = data.optString("click")
        val codeValues = data.optJSONArray("codes")
        if (codeValues != null) {
            for (i in 0 until codeValues.length()) {
                codes.add(codeValues.optString(i))
            }
        }
        // Unlike the other fields, this becomes null when the key is absent.
        customParameters = data.optJSONObject("customParameters")
    }

    fun sendAdView() {
        if (adView != "") {
            EmpowerAdManager.instance.sendAdEvent(adView, "DFP Banner adView", code)
        }
    }

    fun sendViewEvent() {
        if (viewEvent != "") {
            EmpowerAdManager.instance.sendAdEvent(viewEvent, "DFP Banner viewEvent", code)
        }
    }

    fun sendClickEvent() {
        if (clickEvent != "") {
            // The click event is sent without the ad code, unlike the other two events.
            EmpowerAdManager.instance.sendAdEvent(clickEvent, "DFP Banner clickEvent")
        }
    }

}
