/*
 * Reads prebid settings from a JSON object in the constructor, with a nested PrebidHeaders built
 * from its "headers" object.
 */
package net.lordevan.mobile.ads.models

import org.json.JSONException
import org.json.JSONObject

class Prebid @Throws(JSONException::class) constructor(prebidData: JSONObject) {
    var id: String = ""
    var host: String = ""
    var url: String = ""
    /**
     * The init block always replaces this 1000 with optInt, which gives 0 when "timeout" is
     * missing.
     */
    var timeout: Int = 1000
    var headers: PrebidHeaders?
    var configId = ""

    init {
        id = prebidData.optString("id")
        host =  prebidData.optString("host")
        url = prebidData.optString("url")
        timeout = prebidData.optInt("timeout")
        // getJSONObject throws JSONException when "headers" is missing or is not an object, so
        // construction fails.
        headers = PrebidHeaders(prebidData.getJSONObject("headers"))
        configId = prebidData.optString("configId")
    }
}
