/*
 * Groups a zone id, status listener, custom parameters mapped to value lists, and keywords, all
 * nullable and defaulting to empty or null.
 */
package net.lordevan.mobile.ads.models

import net.lordevan.mobile.ads.managers.ad.AdStatusListener

data class LoadingInterstitialObject(
    var zoneId : String? = "",
    var listener : AdStatusListener? = null,
    var customParameters : Map<String, List<String>>? = mapOf(),
    var keywords : String? = ""
)
