/*
 * Extends AdModel with vast, dfpStartRequest and provider strings read from the same JSON, each
 * empty when its key is missing.
 */
package net.lordevan.mobile.ads.models

import org.json.JSONObject

class VastModel(jsonObject: JSONObject, zoneId: String) : AdModel(jsonObject, zoneId) {
    var vast: String = jsonObject.optString("vast")
    val dfpStartRequest: String = jsonObject.optString("dfpStartRequest")
    val provider: String = jsonObject.optString("provider")
}
