/*
 * Maps each ad format to the lowercase string that names it in JSON.
 */
package net.lordevan.mobile.ads.mediation.applovin.models

enum class AdType(val value: String) {

    UNDEFINED("undefined"),
    MIDROLL("midroll"),
    PREROLL("preroll"),
    POSTROLL("postroll"),
    PAUSEROLL("pauseroll"),
    EMPOWER_APP_OPEN("appopen"),
    EMPOWER_BANNER("bannersdk"),
    EMPOWER_STICKY("sticky"),
    EMPOWER_INTERSTIAL("interstitial"),
    MRAID("mraid"),
    NATIVE("native"),
    REWARDED("rewarded");

    companion object {
        /**
         * Rebuilds the lookup map on every call; null or an unknown string such as "banner" gives
         * UNDEFINED.
         */
        fun fromValue(value: String?) = values().associateBy(AdType::value)[value] ?: UNDEFINED
    }
}
