package net.lordevan.mobile.ads.mediation.applovin.models

import java.util.ArrayList

import org.json.JSONObject

internal class AdConstraints {
    var type: AdType = AdType.UNDEFINED
    var priority: ArrayList<String> = ArrayList()

    /**
     * Appends to priority without clearing it, so each call adds the array's entries again; a
     * missing type gives UNDEFINED.
     */
    fun setData(data: JSONObject) {
        type = AdType.fromValue(data.optString("type"))
        val priorityValues = data.optJSONArray("priority")
        // Cleared first, as a model may set the same data again after its superclass did.
        priority.clear()
        if (priorityValues != null) {
            for (i in 0 until priorityValues.length()) {
                priority.add(priorityValues.optString(i))
            }
        }
    }
}
