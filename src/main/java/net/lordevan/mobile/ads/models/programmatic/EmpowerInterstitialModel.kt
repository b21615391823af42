/*
 * Marks an interstitial ad as sessionable from its JSON. Only when it is, it loads the session ids
 * that AdSessionsManager holds for the zone; otherwise the list stays empty. A companion test ad
 * picks an AdMob or DFP testing code based on the current testing type.
 */
package net.lordevan.mobile.ads.models.programmatic

import net.lordevan.mobile.ads.helpers.EMASettings
import net.lordevan.mobile.ads.managers.AdSessionsManager
import net.lordevan.mobile.ads.miscellaneous.AdTestingType
import net.lordevan.mobile.ads.miscellaneous.AdType
import net.lordevan.mobile.ads.models.AdModel

import org.json.JSONObject

class EmpowerInterstitialModel(data: JSONObject, zoneId: String) : AdModel(data, zoneId) {

    var sessionable = false
    var sessionIds: List<String> = emptyList()

    init {
        sessionable = data.optBoolean("sessionable")
        sessionIds = if (sessionable) AdSessionsManager.getSessionIdsFor(zoneId) else emptyList()
    }

    companion object {
        internal fun getTestAd(): EmpowerInterstitialModel =
            EmpowerInterstitialModel(JSONObject(), "").apply {
                type = AdType.EMPOWER_INTERSTITIAL
                // Any testing type other than ADMOB_INTERSTITIAL uses the DFP interstitial code.
                if (EMASettings.testingType == AdTestingType.ADMOB_INTERSTITIAL)
                    this.code = AdTestingType.ADMOB_INTERSTITIAL.value
                else
                    this.code = AdTestingType.DFP_INTERSTITIAL.value
            }
    }
}
