/*
 * Adds a fixed VAST tag URL, plus a start request and provider read from JSON, to the base ad
 * model.
 */
package net.lordevan.mobile.ads.mediation.applovin.models

import org.json.JSONObject

internal class VastModel constructor(vastData: JSONObject) : AdModel(vastData) {
    var vast = "https://pubads.g.doubleclick.net/gampad/ads?iu=/21775744923/external/single_preroll_skippable&sz=640x480&ciu_szs=300x250%2C728x90&gdfp_req=1&output=vast&unviewed_position_start=1&env=vp&impl=s&correlator="
    var dfpStartRequest = ""
    var provider = ""

    init {
        // Repeats parsing already done by the base constructor; the result stays the same.
        adConstraints.setData(vastData)
        dfpStartRequest = vastData.optString("dfpStartRequest")
        provider = vastData.optString("provider")
    }

}
