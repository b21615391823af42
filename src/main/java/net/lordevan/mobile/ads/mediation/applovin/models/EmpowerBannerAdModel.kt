/*
 * Extends the base ad model with banner layout, refresh and video settings read from the same JSON
 * object. A size string such as "300x250" is split into width and height. For the dfp provider,
 * each listed size is mapped to a Google Mobile Ads AdSize. Each VAST entry becomes a VastModel
 * whose constraint type is replaced by this banner's type.
 */
package net.lordevan.mobile.ads.mediation.applovin.models

import com.google.android.gms.ads.AdSize

import java.util.ArrayList

import net.lordevan.mobile.ads.mediation.applovin.managers.DebugManager

import org.json.JSONException
import org.json.JSONObject

internal class EmpowerBannerAdModel : AdModel {
    val TAG = "EmpowerBannerAdModel"
    var size = ""
    var adSizes = ArrayList<AdSize>()
    var adSize: AdSize = AdSize.BANNER
    var width: Int = 0
    var height: Int = 0
    var isAdaptive: Boolean = false
    var videoWidth = 0
    var videoHeight = 0
    var volume: Double = 0.0
    var refreshTime = 0
    var vasts = ArrayList<VastModel>()
    var provider = ""
    var url = ""
    var showVideo = false
    var video = ""

    constructor() : super()

    @Throws(JSONException::class)
    constructor(data: JSONObject) : super(data) {
        size = data.optString("adSize")
        // A size without two numeric parts, such as an empty string, is logged and leaves width
        // and height at 0.
        try {
            val dimension = size.split("x")
            width = Integer.parseInt(dimension[0])
            height = Integer.parseInt(dimension[1])
        } catch (e: Exception) {
            DebugManager.printLog("AppLovin Banner exception")
        }
        provider = data.optString("provider")
        isAdaptive = data.optBoolean("adaptive")
        if (provider == "dfp") {
            val sizes = data.optJSONArray("adSizes")
            if (sizes != null) {
                for (i in 0 until sizes.length()) {
                    // An unlisted size keeps the previous AdSize, starting from BANNER, so
                    // ["300x250", "728x90"] adds MEDIUM_RECTANGLE twice.
                    when (sizes.optString(i)) {
                        "320x50" -> adSize = AdSize.BANNER
                        "320x100" -> adSize = AdSize.LARGE_BANNER
                        "300x250" -> adSize = AdSize.MEDIUM_RECTANGLE
                    }
                    adSizes.add(adSize)
                }
            }
        }
        refreshTime = data.optInt("refresh")
        val vastValues = data.optJSONArray("vasts")
        if (vastValues != null) {
            for (i in 0 until vastValues.length()) {
                // Throws JSONException for a non-object entry, which this constructor declares.
                val vastData = vastValues.getJSONObject(i)
                val vast = VastModel(vastData)
                vast.adConstraints.type = AdType.fromValue(data.optString("type"))
                vasts.add(vast)
            }
        }
        showVideo = data.optBoolean("showVideo")
        video = data.optString("video")
    }

}
