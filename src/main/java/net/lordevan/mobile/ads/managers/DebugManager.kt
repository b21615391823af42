/*
 * Writes the SDK's log lines to logcat while EMASettings.isDebugging is on.
 */
package net.lordevan.mobile.ads.managers

import android.util.Log
import net.lordevan.mobile.ads.helpers.EMASettings
import net.lordevan.mobile.ads.miscellaneous.LogLevel

class DebugManager {
    companion object {
        @JvmStatic
        fun printLog(message: String, logLevel: LogLevel = LogLevel.DEFAULT, tag: String = "EMA") {
            // Returns before anything reaches logcat, so while debugging is off every level is
            // dropped, errors included.
            if (!EMASettings.isDebugging) return
            // ERROR and WARNING get their own logcat levels; DEFAULT and every other level log at
            // debug.
            when (logLevel) {
                LogLevel.ERROR -> Log.e(tag, message)
                LogLevel.WARNING -> Log.w(tag, message)
                else -> Log.d(tag, message)
            }
        }
    }
}
