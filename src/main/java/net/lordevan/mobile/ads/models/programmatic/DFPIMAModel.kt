/*
 * Parses the entries of the ad's "vasts" array into VastModels and treats them as a waterfall,
 * with waterfallCodeIndex marking the current entry. hasNextVast tells whether that index still
 * points inside the list, and getCurrentVast reads the entry at it.
 */
package net.lordevan.mobile.ads.models.programmatic

import java.util.ArrayList

import net.lordevan.mobile.ads.miscellaneous.AdTestingType
import net.lordevan.mobile.ads.miscellaneous.AdType
import net.lordevan.mobile.ads.models.AdModel
import net.lordevan.mobile.ads.models.VastModel

import org.json.JSONArray
import org.json.JSONObject

class DFPIMAModel(data: JSONObject, zoneId: String)

    : AdModel(data, zoneId) {
    var waterfallCodeIndex = 0
    var vasts = ArrayList<VastModel>()

    /**
     * True only while the index is a valid position: with 3 vasts, indices 0 to 2 give true and 3
     * gives false.
     */
    fun hasNextVast(): Boolean =
        vasts.size > waterfallCodeIndex

    /**
     * Retrieves the current Vast model from the list of Vasts.
     * If the list of Vasts is empty, it creates a new instance of VastModel with an empty JSONObject.
     * If the current index is out of bounds, it returns the first Vast model in the list.
     *
     * @return The current Vast model.
     */
    fun getCurrentVast(): VastModel {
        // An empty list gets a placeholder VastModel, so both lookups below always have an element
        // to return.
        if (vasts.isEmpty()) vasts.add(VastModel(JSONObject(), ""))

        return try {
            vasts[waterfallCodeIndex]
        } catch (exception: Exception) {
            // An index past the end falls back to the first entry, e.g. index 3 of a 3-entry list
            // returns vasts[0].
            vasts[0]
        }
    }

    companion object {
        internal fun getTestAd(): DFPIMAModel =
            // The constructor requires a "vasts" array, so the test ad gets an empty one.
            DFPIMAModel(JSONObject().put("vasts", JSONArray()), "").apply {
                this.type = AdType.PREROLL
                this.getCurrentVast().vast = AdTestingType.IMA_PREROLL.value
            }
    }

    init {
        // getJSONArray throws when "vasts" is missing, so the data must carry that key. Each entry
        // takes the parent ad's "type" value.
        val vastsJSONArray = data.getJSONArray("vasts")
        for (idx in 0 until vastsJSONArray.length()) {
            val vastsJSONObject = vastsJSONArray.getJSONObject(idx)
            vasts.add(VastModel(vastsJSONObject, zoneId).apply {
                this.type = AdType.fromValue(data.optString("type"))
            })
        }
    }
}
