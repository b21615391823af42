/*
 * Holds the zone ID read from JSON, empty if the key is absent.
 */
package net.lordevan.mobile.ads.mediation.applovin.models

import org.json.JSONObject

class RTBParams(rtbParams: JSONObject) {

    // The AppLovin zone ID
    var zoneId: String

    init {
        zoneId = rtbParams.optString("zoneId")
    }
}
