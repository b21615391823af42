/*
 * Holds app-wide mutable state for the ad SDK and builds the query string sent with ad requests.
 * getAdRequestParams combines the flags stored here with device data read through HelperUtil and
 * the stored noktaId. Because of this, application must be assigned and setInitialActivity called
 * before it runs. The noktaId is kept in AdLocalDataManager's shared preferences: setNoktaId
 * writes it from a server response, and getNoktaId reads it back as an empty string when nothing
 * is stored.
 */
package net.lordevan.mobile.ads.helpers

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import android.util.DisplayMetrics
import java.util.Date
import net.lordevan.mobile.ads.managers.AdLocalDataManager
import net.lordevan.mobile.ads.managers.DebugManager
import net.lordevan.mobile.ads.miscellaneous.AdTestingType
import net.lordevan.mobile.ads.miscellaneous.LogLevel
import org.json.JSONObject

/**
 * The SDK's settings, one set for the whole app.
 */
object EMASettings {

    /**
     * Lateinit, so reading it before assignment throws; getAdRequestParams, convertPxtoDip and
     * getDeviceInfoString all read it.
     */
    lateinit var application: Application
    var activity: Activity = Activity()
    var appIdentifier: String = ""
    var isUserLoggedInWithFB = false
    var isAdsDisabled = false
    var isAdsNonPersonalized = false
    var isAppInBackground = false
    var isDebugging = true
    var testingType: AdTestingType = AdTestingType.NONE
    var testMode = false
    var testDevices: ArrayList<String> = ArrayList()
    var adAppVersion = "25"
    var logLevel: LogLevel = LogLevel.NONE
    var isUserComingFromBackground = false
    var libraryVersion: String = "4.13.24"

    /**
     * Preferences key under which setNoktaId saves the value and getNoktaId reads it.
     */
    private val noktaIdKey = "lib.ads.noktaId"

    /**
     * Builds the query parameters sent with every ad request.
     */
    internal fun getAdRequestParams(): String {
        // Every parameter is appended with a leading ampersand, so the returned string also starts
        // with one.
        var request = if (isUserLoggedInWithFB) "&w=1" else "&w=0"
        val metrics: DisplayMetrics = HelperUtil.getDisplayMetrics(application)

        request += "&r=" + appIdentifier
        request += "&et=" + Uri.encode(getDeviceInfoString())
        request += "&userId=" + getNoktaId()
        // Current time in epoch milliseconds, so two calls never return quite the same string.
        request += "&mt=" + Date().time
        request += "&scm=https"
        request += "&ref=direct"
        request += "&l="

        // Example: 1080x2400 px at density 2.75 gives 392.7+0.5 and 872.7+0.5, truncated to
        // "393x873".
        request += "&dim=" + convertPxtoDip(metrics.widthPixels) + "x" + convertPxtoDip(metrics.heightPixels)
        // Reads through activity, so this depends on setInitialActivity having been called.
        request += "&d=" + Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        request += if (HelperUtil.isGMSAvailable()) "&jt=google" else "&jt=huawei"

        // App version falls back to -1 when the package info can't be read
        request += try {
            val packageName: String = activity.packageName
            val info: PackageInfo = activity.packageManager.getPackageInfo(packageName, 0)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                "&appVer=" + adAppVersion + "@" + libraryVersion + "@" + Uri.encode(info.versionName)
            } else {
                "&appVer=" + adAppVersion + "@" + libraryVersion + "@" + Uri.encode(info.versionName)
            }
        } catch (e: Exception) {
            "&appVer=" + adAppVersion + "@" + libraryVersion + "@" + "-1"
        }

        return request
    }

    fun convertPxtoDip(pixel: Int): Int {
        // Adding 0.5 before toInt, which truncates, rounds non-negative results to the nearest
        // whole dp.
        return (((pixel / application.resources.displayMetrics.density) + 0.5f).toInt())
    }

    fun setInitialActivity(activity: Activity) {
        this.activity = activity
    }

    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun getDeviceInfoString(): String {
        val array = arrayListOf<String>().apply {
            add(HelperUtil.getCarrierName(application))
            add(HelperUtil.getBatteryLevel(application).toString())
            if (HelperUtil.getDeviceCharging(application)) {
                add("1")
            } else {
                add("0")
            }
            add("${HelperUtil.getTotalInternalStorage()}:${HelperUtil.getAvailableInternalStorage()}")
            add(HelperUtil.getNetworkStatus(application))
        }

        // Produces carrier@battery@charging@total:available@network, with charging as 1 or 0; the
        // caller URI-encodes the whole string.
        return array.joinToString("@")
    }

    internal fun setNoktaId(response: JSONObject) {
        // Writes only when nothing is stored yet, so the first non-empty value kept is never
        // replaced by later responses.
        if (getNoktaId() == "") {
            // optString yields an empty string when the key is absent, and that case skips the
            // save.
            val noktaId: String = response.optString("noktaId")
            if (noktaId != "") {
                // When storage is null nothing is saved, yet the log line below is still printed.
                AdLocalDataManager.getInstance().sharedPreferencesStorage?.let {
                    it.save(noktaIdKey, noktaId)
                }
                DebugManager.printLog("NoktaId is set")
            }
        }
    }

    internal fun getNoktaId(): String {
        val noktaId = AdLocalDataManager.getInstance().sharedPreferencesStorage?.getString(
            noktaIdKey, ""
        )
        // Turns null, meaning no storage, into an empty string, so callers only need to check for
        // "".
        return if (noktaId == "" || noktaId == null) "" else noktaId
    }

}
