/*
 * Names each ad placement kind by a lowercase string, and fromValue turns such a string back into
 * the enum.
 */
package net.lordevan.mobile.ads.miscellaneous

enum class AdType(val value: String) {
    UNDEFINED("undefined"),
    MID_ROLL("midroll"),
    PREROLL("preroll"),
    POST_ROLL("postroll"),
    PAUSE_ROLL("pauseroll"),
    APP_OPEN("appopen"),
    EMPOWER_BANNER("bannersdk"),
    EMPOWER_STICKY("sticky"),
    EMPOWER_INTERSTITIAL("interstitial"),
    MRAID("mraid"),
    NATIVE("native"),
    REWARDED("rewarded");

    companion object {
        private val map = AdType.values().associateBy(AdType::value)
        /**
         * Matching is exact and case-sensitive, so "preroll" gives PREROLL while "Preroll", an
         * unknown string or null all give UNDEFINED.
         */
        fun fromValue(value: String?) = map[value] ?: UNDEFINED
    }
}
