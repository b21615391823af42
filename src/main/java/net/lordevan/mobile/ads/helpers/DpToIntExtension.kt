package net.lordevan.mobile.ads.helpers

import android.content.Context
import android.util.TypedValue

/**
 * toPx is a member extension, so it can only be called where an instance of this class is in
 * scope.
 */
class DpToIntExtension {

    /**
     * Converts a dimension in dp (device independent pixels) to px (pixels)
     * using the display metrics of this context.
     *
     * @param dp The dimension value in (device independent) dp.
     * @return The dimension value in pixels as Float.
     */
    fun Context.toPx(dp: Int): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), this.resources.displayMetrics)
}
