/*
 * Adds the provider name to a rewarded ad model parsed from JSON.
 */
package net.lordevan.mobile.ads.mediation.applovin.models

import org.json.JSONObject

internal class EmpowerRewardedAdModel constructor(data: JSONObject) : AdModel(data) {
    var provider = ""

    init {
        provider = data.optString("provider")
    }
}
