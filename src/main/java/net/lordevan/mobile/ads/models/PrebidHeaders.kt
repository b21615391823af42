/*
 * Reads the nested "headers" string, which is empty when the key is missing.
 */
package net.lordevan.mobile.ads.models

import org.json.JSONObject

class PrebidHeaders(data: JSONObject) {
    var headers: String = ""

    init {
        headers = data.optString("headers")
    }
}
