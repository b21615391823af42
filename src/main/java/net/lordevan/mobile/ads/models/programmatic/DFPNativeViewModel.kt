/*
 * Reads a display ad's size settings from JSON. Each name in "adSizes" maps to a Google Mobile Ads
 * AdSize and, for fixed banners, to a pixel width and height, and the sizes are collected into
 * adSizes in order. Without that array the ad falls back to the screen width by 100. The refresh
 * interval comes from "refresh".
 */
package net.lordevan.mobile.ads.models.programmatic

import com.google.android.gms.ads.AdSize

import java.util.ArrayList

import net.lordevan.mobile.ads.helpers.EMASettings
import net.lordevan.mobile.ads.helpers.HelperUtil
import net.lordevan.mobile.ads.models.AdModel

import org.json.JSONObject

class DFPNativeViewModel(data: JSONObject, zoneId: String)

    : AdModel(data, zoneId) {
    var size: String = ""

    var adSizes = ArrayList<AdSize>()

    var adSize: AdSize

    var width: Int = 0

    var height: Int = 0

    var refreshTime = 0

    init {
        // FLUID is the starting size, so it is also what gets recorded for any leading entries the
        // loop does not recognize.
        adSize = AdSize.FLUID

        size = data.optString("adSize")

        val adSizes = data.optJSONArray("adSizes")
        if (adSizes != null) {
            for (i in 0..<adSizes.length()) {
                val size: String? = adSizes.optString(i)
                if (size != null) {
                    // Only the fixed sizes set width and height; "fluid" and "smart" leave them at
                    // whatever the earlier entries set.
                    when (size) {
                        "fluid" -> this.adSize = AdSize.FLUID
                        "smart" -> this.adSize = AdSize.SMART_BANNER
                        "320x50" -> {
                            this.width = 320
                            this.height = 50
                            this.adSize = AdSize.BANNER
                        }

                        "320x100" -> {
                            this.width = 320
                            this.height = 100
                            this.adSize = AdSize.LARGE_BANNER
                        }

                        "300x250" -> {
                            this.width = 300
                            this.height = 250
                            this.adSize = AdSize.MEDIUM_RECTANGLE
                        }

                        else -> {}
                    }
                }
                // This runs for every entry, so an unknown name repeats the previous size. For
                // example, ["300x250","x"] records MEDIUM_RECTANGLE twice, and width and height
                // end as 300 by 250.
                this.adSizes.add(this.adSize)
            }
        } else {
            // When display metrics are unavailable, width becomes 0 while height is still 100.
            val width = HelperUtil.getDisplayMetrics(EMASettings.application)?.widthPixels ?: 0
            this.width = width
            this.height = 100
        }

        // optInt yields 0 when "refresh" is absent.
        refreshTime = data.optInt("refresh")
    }
}
