/*
 * Holds the activity, context and MAX adapter listener that an ad renderer shares with its
 * loaders; the secondary constructor sets only the listener.
 */
package net.lordevan.mobile.ads.mediation.applovin.renderers

import android.app.Activity
import android.content.Context
import com.applovin.mediation.adapter.listeners.MaxAdapterListener

open class EmpowerAdRenderer(
    var activity: Activity? = null,
    var context: Context? = null,
    var listener: MaxAdapterListener? = null
) {

    constructor (listener: MaxAdapterListener?) : this() {
        this.listener = listener
    }

}
