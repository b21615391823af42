/*
 * Builds a banner ad's sizing from JSON in a fixed order. First, the single "adSize" string picks
 * the AdMob size and the matching AppLovin format. Then the "provider" value decides whether the
 * screen size or the "adSizes" list sets width, height and adSizes. Provider values other than
 * "virgul" and "dfp" keep width and height at 0. A companion test ad fills in the refresh time and
 * the size string.
 */
package net.lordevan.mobile.ads.models.programmatic

import com.applovin.mediation.MaxAdFormat
import com.google.android.gms.ads.AdSize

import java.util.ArrayList

import net.lordevan.mobile.ads.helpers.EMASettings
import net.lordevan.mobile.ads.helpers.HelperUtil
import net.lordevan.mobile.ads.miscellaneous.AdType
import net.lordevan.mobile.ads.models.AdModel

import org.json.JSONArray
import org.json.JSONObject

class EmpowerBannerAdModel(data: JSONObject, zoneId: String)

    : AdModel(data, zoneId) {
    /**
     * The height of the ad model.
     */
    var height = 0

    /**
     * The width of the ad model.
     */
    var width = 0

    /**
     * The refresh time of the ad model.
     */
    var refreshTime = 0

    /**
     * The provider of the ad model.
     */
    var provider = ""

    /**
     * The size of the ad model.
     */
    var size = ""

    /**
     * Ad size list
     */
    var adSizes = mutableListOf<AdSize>()

    /**
     * Ad size if the provider is AdMob
     */
    var adSize = AdSize.BANNER

    /**
     * Ad size if the provider is AppLovin
     */
    var applovinAdSize = MaxAdFormat.BANNER

    /**
     * Initializes the ad model with the data provided.
     */
    init {
        // Missing keys give 0 or an empty string. size must be read before parseSize, which works
        // from it.
        refreshTime = data.optInt("refresh")
        provider = data.optString("provider")
        size = data.optString("adSize")
        adSizes = ArrayList()
        adSize = AdSize.BANNER
        applovinAdSize = MaxAdFormat.BANNER

        parseSize()
        handleProviderSpecificLogic(data)
    }

    /**
     * Parses the size of the ad model.
     */
    private fun parseSize() {
        // Unknown or empty strings fall back to BANNER, e.g. "728x90" gives AdSize.BANNER.
        adSize = when (size) {
            "320x50" -> AdSize.BANNER
            "320x100" -> AdSize.LARGE_BANNER
            "300x250" -> AdSize.MEDIUM_RECTANGLE
            else -> AdSize.BANNER
        }
        // Only 300x250 maps to MREC; 320x50 and 320x100 both map to MaxAdFormat.BANNER.
        applovinAdSize =
            if (adSize == AdSize.MEDIUM_RECTANGLE) MaxAdFormat.MREC else MaxAdFormat.BANNER
    }

    /**
     * Handles provider-specific logic for parsing the ad model.
     */
    private fun handleProviderSpecificLogic(data: JSONObject) {
        // This runs after parseSize, so dfp list entries can overwrite the adSize chosen from the
        // single size string.
        when (provider) {
            "virgul" -> {
                parseVirgulSizes()
            }

            "dfp" -> {
                parseDfpSizes(data.optJSONArray("adSizes"))
            }
        }
    }

    /**
     * Parses the DFP sizes of the ad model.
     */
    private fun parseDfpSizes(jsonArraySizes: JSONArray?) {
        // A missing or empty list sizes the banner to the full screen width with a height of 100
        // and leaves adSizes empty. Without display metrics, both width and height stay 0.
        if (jsonArraySizes == null || jsonArraySizes.length() == 0) {
            val displayMetrics = HelperUtil.getDisplayMetrics(EMASettings.application)
            if (displayMetrics != null) {
                width = displayMetrics.widthPixels
                height = 100
            }
            return
        }
        // Each recognized entry overwrites width, height and adSize, so the last one wins:
        // ["300x250","320x50"] ends at 320 by 50 with BANNER, while adSizes keeps both.
        for (i in 0 until jsonArraySizes.length()) {
            when (jsonArraySizes.optString(i)) {
                "320x50" -> setSize(320, 50, AdSize.BANNER)
                "320x100" -> setSize(320, 100, AdSize.LARGE_BANNER)
                "300x250" -> setSize(300, 250, AdSize.MEDIUM_RECTANGLE)
                else -> {}
            }
        }
    }

    /**
     * Parses the Virgul sizes of the ad model.
     */
    private fun parseVirgulSizes() {
        // Only a size with exactly one "x" whose first part is "100" takes the screen's full width
        // and height. "100x100" qualifies, but "320x50" and "100x50x2" do not.
        val parts = size.split("x")
        if (parts.size != 2) return

        if (parts[0] != "100") return

        val displayMetrics = HelperUtil.getDisplayMetrics(EMASettings.application)
        if (displayMetrics != null) {
            width = displayMetrics.widthPixels
            height = displayMetrics.heightPixels
        }
    }

    /**
     * Sets the size of the ad model.
     */
    private fun setSize(width: Int, height: Int, adSize: AdSize) {
        // Called only from the dfp list parsing. It appends to adSizes, so duplicate entries in
        // the data are kept.
        this.width = width
        this.height = height
        this.adSize = adSize
        adSizes.add(adSize)
    }

    companion object {

        /**
         * EMPOWER_BANNER gets the "320x100" string and any other type gets "320x50". Both values
         * are set on the built object after init has run, so the size is parsed again.
         */
        fun getTestAd(type: AdType = AdType.EMPOWER_BANNER): EmpowerBannerAdModel =
            EmpowerBannerAdModel(JSONObject(), "").apply {
                refreshTime = 30
                size = if (type == AdType.EMPOWER_BANNER) "320x100" else "320x50"
                parseSize()
            }

    }
}
