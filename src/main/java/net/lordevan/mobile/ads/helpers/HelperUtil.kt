/*
 * Collects device facts for ad requests: screen size, battery, carrier, connection type, storage
 * and Play services presence, plus a JSON helper. Every method reads system services or settings
 * on demand and keeps no state, so calls can come in any order. Most failures fall back to
 * sentinel results such as -1, "?", "-", "0" or an empty string instead of throwing.
 */
package net.lordevan.mobile.ads.helpers

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import com.google.android.gms.common.GoogleApiAvailability
import org.json.JSONObject

internal object HelperUtil {

    /**
     * Metrics come from a context bound to the first display rather than from the caller's own
     * resources, so the caller's window size does not change the result.
     */
    fun getDisplayMetrics(context: Context): DisplayMetrics {
        val displayManager =
            context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

        // displayId: 0 => Primary screen / Entire smartphone screen
        val actualDisplayContext = context.createDisplayContext(
            displayManager.getDisplay(0)
        )

        return actualDisplayContext.resources.displayMetrics
    }

    fun getDisplaySizeInDp(context: Context): Pair<Int, Int>? {
        val metrics = getDisplayMetrics(context) ?: return null

        val scale = metrics.density

        // Adding 0.5 before truncating rounds to nearest: 1080 px at density 2.625 is 411.43, plus
        // 0.5 gives 411.93, so 411 dp.
        val widthInDp = ((metrics.widthPixels / scale) + 0.5f).toInt()

        val heightInDp = ((metrics.heightPixels / scale) + 0.5f).toInt()

        return Pair(widthInDp, heightInDp)
    }

    fun getDeviceCharging(context: Context): Boolean {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Passing a null receiver only returns the last sticky battery broadcast, without
        // registering anything.
        val batteryStatus: Intent? = context.registerReceiver(null, intentFilter)

        // A missing intent or extra yields -1, which matches neither charging nor full, so the
        // result is false.
        val currentStatus: Int =
            batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1

        /*
            1 => Unknown,
            2 => Charging,
            3 => Discharging,
            4 => Not charging,
            5 => Full
        */

        return currentStatus == BatteryManager.BATTERY_STATUS_CHARGING
                ||
                currentStatus == BatteryManager.BATTERY_STATUS_FULL
    }

    fun getBatteryLevel(context: Context): Float {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus: Intent? = context.registerReceiver(null, intentFilter)
        val batteryPct: Float? = batteryStatus?.let { intent ->
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // level * 100 is integer math before the float division: level 150 with scale 200
            // gives 15000 / 200.0 = 75.0 percent.
            val batteryPct = level * 100 / scale.toFloat()
            batteryPct
        }
        return batteryPct ?: -1f
    }


    fun getCarrierName(context: Context): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val carrierName = telephonyManager?.networkOperatorName

        // A missing telephony service or operator name reaches the slug as null.
        return sluggingTurkish(carrierName)
    }

    private fun sluggingTurkish(text: String?): String {
        val turkishCharMap = mapOf(
            'ö' to 'o', 'ü' to 'u', 'ğ' to 'g', 'ş' to 's', 'ı' to 'i', 'ç' to 'c',
            'Ö' to 'O', 'Ü' to 'U', 'Ğ' to 'G', 'Ş' to 'S', 'İ' to 'I', 'Ç' to 'C'
        )

        // Only space characters are dropped; Turkish letters are mapped to ASCII before
        // lowercasing, so "Türk Telekom" becomes "turktelekom" and null becomes an empty string.
        return buildString {
            text
                ?.replace(" ", "")
                ?.forEach { char ->
                    append(turkishCharMap[char] ?: char)
                }
        }.lowercase()
    }

    /**
     * Returns a one-symbol code: "W" for Wi-Fi, "2" to "5" for the cellular generation, "-" when
     * there is no active network or no capabilities for it, and "?" when the kind cannot be told.
     */
    fun getNetworkStatus(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return "?"

        val activeNetwork = connectivityManager.activeNetwork ?: return "-"
        val capabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork) ?: return "-"

        return when {
            // Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular transports
            // reports "W".
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "W"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

                val networkType = try {
                    // İzin yoksa dataNetworkType SecurityException fırlatır; bu durumda tür bilinmiyor sayılır.
                    telephonyManager?.dataNetworkType
                } catch (_: SecurityException) {
                    null
                }

                // A null type from a missing service or denied permission, and any unlisted type,
                // fall to "?".
                when (networkType) {
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_1xRTT -> "2"

                    TelephonyManager.NETWORK_TYPE_UMTS,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_HSPAP,
                    TelephonyManager.NETWORK_TYPE_EHRPD -> "3"

                    TelephonyManager.NETWORK_TYPE_LTE -> "4"

                    TelephonyManager.NETWORK_TYPE_NR -> "5"

                    else -> "?"
                }
            }

            else -> "?"
        }
    }

    fun getAvailableInternalStorage(): String {
        return try {
            val stat = StatFs(Environment.getDataDirectory().path)
            // Free bytes become whole mebibytes by integer division by 1048576 (2^20): 5368709120
            // bytes gives "5120"; any failure gives "0".
            val availableBytes = stat.freeBlocksLong * stat.blockSizeLong
            val availableMB = availableBytes / 1048576
            availableMB.toString()
        } catch (e: Exception) {
            "0"
        }
    }

    fun getTotalInternalStorage(): String {
        return try {
            val stat = StatFs(Environment.getDataDirectory().path)
            // Same conversion as above, using the total block count instead of free blocks.
            val totalBytes = stat.blockCountLong * stat.blockSizeLong
            val totalMB = totalBytes / 1048576
            totalMB.toString()
        } catch (e: Exception) {
            "0"
        }
    }

    // ANDROID_ID of the device, or an empty string when it is unavailable.
    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    fun isGMSAvailable(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        // Uses the application from EMASettings rather than a passed context; every status other
        // than SUCCESS counts as unavailable.
        return googleAPI.isGooglePlayServicesAvailable(EMASettings.application) == com.google.android.gms.common.ConnectionResult.SUCCESS
    }

    /**
     * A missing key or a non-array value gives an empty list; each element is read with optString,
     * so non-string elements are turned into strings.
     */
    fun JSONObject.optStringList(key: String): List<String> =
        optJSONArray(key)?.let { arr ->
            buildList { repeat(arr.length()) { add(arr.optString(it)) } }
        } ?: emptyList()
}
