/*
 * Holds the SDK's on-device storage: a shared preferences file that EMAManager opens once it knows
 * the application.
 */
package net.lordevan.mobile.ads.managers

import android.content.Context

class AdLocalDataManager private constructor() {
    var sharedPreferencesStorage: SharedPreferencesStorage? = null

    class SharedPreferencesStorage(context: Context) {
        private val preferences = context.getSharedPreferences("ema_ads", Context.MODE_PRIVATE)

        fun save(key: String, value: String) = preferences.edit().putString(key, value).apply()

        fun getString(key: String, defaultValue: String): String? = preferences.getString(key, defaultValue)
    }

    companion object {
        private val instance = AdLocalDataManager()

        @JvmStatic
        fun getInstance(): AdLocalDataManager = instance
    }
}
