/*
 * Maps each ad format to a fixed test identifier exposed as value, with AdMob-style and DFP-style
 * variants for banner, interstitial, native and rewarded units, plus app-open and a full
 * IMA_PREROLL request URL.
 */
package net.lordevan.mobile.ads.miscellaneous

enum class AdTestingType(val value: String) {
    NONE(""),
    ADMOB_BANNER("ca-app-pub-3940256099942544/6300978111"),
    ADMOB_INTERSTITIAL("ca-app-pub-3940256099942544/1033173712"),
    ADMOB_REWARDED("ca-app-pub-3940256099942544/5224354917"),
    ADMOB_NATIVE("ca-app-pub-3940256099942544/2247696110"),
    ADMOB_APP_OPEN("ca-app-pub-3940256099942544/3419835294"),
    /**
     * Its value is its own name rather than an ad unit path.
     */
    DFP_ALL("DFP_ALL"),
    DFP_BANNER("/6499/example/banner"),
    DFP_NATIVE("/6499/example/native"),
    DFP_INTERSTITIAL("/6499/example/interstitial"),
    /**
     * Shares its value with ADMOB_REWARDED rather than using a DFP path.
     */
    DFP_REWARDED("ca-app-pub-3940256099942544/5224354917"),
    IMA_PREROLL("https://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/124319096/external/single_ad_samples&ciu_szs=300x250&impl=s&gdfp_req=1&env=vp&output=vast&unviewed_position_start=1&cust_params=deployment%3Ddevsite%26sample_ct%3Dskippablelinear&correlator=")
}
