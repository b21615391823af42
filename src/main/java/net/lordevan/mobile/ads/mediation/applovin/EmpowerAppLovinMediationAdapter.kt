/*
 * Loads ads for an ad-mediation SDK by first fetching an ad configuration from a remote bid
 * endpoint, then building a format-specific model and renderer from the JSON that comes back. Each
 * load call records the activity, turns the custom parameters into JSON and passes everything to
 * getAdConfiguration, which sends an asynchronous HTTP request that also carries device details.
 * The response's "type" field chooses the banner, interstitial or rewarded path. The renderer
 * built on that path is kept in a field, and the later show call uses it. Every failure is
 * reported through the listener that came with the load.
 */
package net.lordevan.mobile.ads.mediation.applovin

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

import net.lordevan.mobile.ads.mediation.applovin.managers.DebugManager
import net.lordevan.mobile.ads.mediation.applovin.managers.EmpowerAdManager
import net.lordevan.mobile.ads.mediation.applovin.models.AdType
import net.lordevan.mobile.ads.mediation.applovin.models.EmpowerBannerAdModel
import net.lordevan.mobile.ads.mediation.applovin.models.EmpowerInterstitialAdModel
import net.lordevan.mobile.ads.mediation.applovin.models.EmpowerRewardedAdModel
import net.lordevan.mobile.ads.mediation.applovin.renderers.EmpowerAdRenderer
import net.lordevan.mobile.ads.mediation.applovin.renderers.EmpowerBannerRenderer
import net.lordevan.mobile.ads.mediation.applovin.renderers.EmpowerInterstitialRenderer
import net.lordevan.mobile.ads.mediation.applovin.renderers.EmpowerRewardedRenderer

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * One adapter object serves the ad-view, interstitial and rewarded formats, but it keeps one
 * renderer field per format, so each load replaces that format's earlier renderer.
 */
class EmpowerAppLovinMediationAdapter(applovinSdk: AppLovinSdk) :
    MediationAdapterBase(applovinSdk),
    MaxAdViewAdapter,
    MaxInterstitialAdapter,
    MaxRewardedAdapter {
    private val TAG = EmpowerAppLovinMediationAdapter::class.java.name
    /**
     * Nothing in this class sets this to true, so onDestroy clears the shared flag only if outside
     * code sets it.
     */
    var localInit = false
    /**
     * Set by each load method before the request is built, because the URL, the device info and
     * the renderers all read it; reading it before any load throws.
     */
    private lateinit var activity: Activity
    /**
     * One client is reused for every configuration request this adapter sends.
     */
    private var okHttpClient = OkHttpClient()
    /**
     * Sent as the v query parameter of every configuration request and also returned by
     * getAdapterVersion.
     */
    private var adapterVersion = "1.0.0"
    private var sdkVersion = "1.0.0"
    /**
     * Holds the renderer from the most recent successful parse of its format; it stays null until
     * then, and the show methods do nothing while it is null.
     */
    private var empowerBannerRenderer: EmpowerBannerRenderer? = null
    private var empowerInterstitialRenderer: EmpowerInterstitialRenderer? = null
    private var empowerRewardedRenderer: EmpowerRewardedRenderer? = null
    /**
     * Logged in initialize, onDestroy and loadAdViewAd; this class never assigns it, so it keeps
     * its starting value unless outside code changes it.
     */
    var status: MaxAdapter.InitializationStatus =
        MaxAdapter.InitializationStatus.INITIALIZED_UNKNOWN

    /**
     * Reports INITIALIZED_SUCCESS with a null message on every call and never reports failure,
     * whether or not the ad manager was set up.
     */
    override fun initialize(
        initializationParameters: MaxAdapterInitializationParameters,
        activity: Activity,
        completionListener: MaxAdapter.OnCompletionListener
    ) {
        DebugManager.printLog(
            "initialize : status: $status "
                    + this.hashCode() + "  " + initializationParameters.customParameters + " " + initializationParameters.serverParameters
        )
        AppLovinSdk.getInstance(activity).sdkKey
        // The ad manager is set up only when there are no custom parameters; the completion
        // listener is called either way.
        if (initializationParameters.customParameters.isEmpty()) {
            EmpowerAdManager.getInstance().init(activity)
        }
        completionListener.onCompletion(
            MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS,
            null
        )
    }

    override fun getSdkVersion(): String {
        return sdkVersion
    }

    override fun getAdapterVersion(): String {
        return adapterVersion
    }

    /**
     * Destroys only the banner renderer; the interstitial and rewarded renderers are left as they
     * are.
     */
    override fun onDestroy() {
        DebugManager.printLog("onDestroy $status $localInit ${hashCode()}")
        if (localInit) {
            isInitialized.set(false)
        }
        empowerBannerRenderer?.destroy()
    }

    /**
     * The format sent to the server is the MAX format label in lower case, and the ad-view
     * listener passed along later picks the ad-view failure callback in sendAdFailedToLoadEvent.
     */
    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity,
        listener: MaxAdViewAdapterListener
    ) {
        setActivity(activity)
        DebugManager.printLog("Loading get ad configuration status $status ${hashCode()}")
        val customParameters = parameters.customParameters
        val customParametersJson = bundleToJSON(customParameters)
        val format = adFormat.label.lowercase()
        getAdConfiguration(
            customParametersJson,
            format,
            parameters.thirdPartyAdPlacementId,
            parameters.adUnitId,
            listener
        )
    }

    /**
     * Always sends the fixed format "interstitial", which sendAdFailedToLoadEvent matches to
     * choose the interstitial failure callback.
     */
    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxInterstitialAdapterListener
    ) {
        setActivity(activity)
        DebugManager.printLog("Loading get ad configuration for interstitial")
        val customParameters = parameters.customParameters
        val customParametersJson = bundleToJSON(customParameters)
        getAdConfiguration(
            customParametersJson,
            "interstitial",
            parameters.thirdPartyAdPlacementId,
            parameters.adUnitId,
            listener
        )
    }

    /**
     * Shows whatever interstitial was loaded last; the listener and parameters given here are not
     * used, so any show callbacks come from the renderer.
     */
    override fun showInterstitialAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener
    ) {
        DebugManager.printLog("Empower Interstitial show")
        empowerInterstitialRenderer?.showEmpowerInterstitial()
    }

    /**
     * Works like loadInterstitialAd, but sends "rewarded"; the activity is stored after the log
     * line, which is still before the request needs it.
     */
    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxRewardedAdapterListener
    ) {
        DebugManager.printLog("Loading get ad configuration for rewarded")
        setActivity(activity)

        val customParameters = parameters.customParameters
        val customParametersJson = bundleToJSON(customParameters)
        getAdConfiguration(
            customParametersJson,
            "rewarded",
            parameters.thirdPartyAdPlacementId,
            parameters.adUnitId,
            listener
        )
    }

    /**
     * Shows the rewarded renderer from the last successful load; all three arguments are ignored.
     */
    override fun showRewardedAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxRewardedAdapterListener?
    ) {
        empowerRewardedRenderer?.showEmpowerRewarded()
    }

    private fun setActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * Builds the request URL, sends it asynchronously and hands a JSON reply to
     * parseAdConfigurationResponse. The call returns before any response arrives, so the listener
     * is told the outcome later on OkHttp's callback thread, not on the caller's thread.
     */
    private fun getAdConfiguration(
        params: String,
        adFormat: String,
        placementId: String,
        adUnitId: String,
        listener: MaxAdapterListener
    ) {
        try {
            DebugManager.printLog("Empower ad format $adFormat ${this.activity}")
            // Placement id, custom parameters and ad unit id are URL-encoded. The version, format,
            // package name, user id and device string are appended as they are.
            var url =
                "https://bid.adexchange.example/appbid?y=applovin&p=android&v=$adapterVersion"
            url += "&w=$adFormat"
            url += "&a=" + this.activity.applicationContext.packageName
            url += "&r=" + URLEncoder.encode(placementId, "UTF-8")
            // The custom parameters go in as the JSON text produced by bundleToJSON, encoded.
            url += "&c=" + URLEncoder.encode(params, "UTF-8")
            url += "&s=" + URLEncoder.encode(adUnitId, "UTF-8")
            url += "&userId=" + EmpowerAdManager.getInstance().noktaId
            url += "&et=" + getDeviceInfoString()

            val adConfigRequest = Request.Builder()
                .url(url)
                .build()
            DebugManager.printLog("Request URL: $url")
            // onResponse also runs for non-2xx replies, so an HTTP error status is judged only by
            // its body.
            okHttpClient.newCall(adConfigRequest).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    try {
                        val responseString = response.body?.string()
                            ?: "{\"error\": \"Response is not valid.\"}"
                        // A body with an "error" key counts as a failure, and one that isn't JSON
                        // fails in the catch. A missing body is replaced with an error JSON so it
                        // takes this same path.
                        val responseJSON = JSONObject(responseString)
                        if (responseJSON.has("error")) {
                            sendAdFailedToLoadEvent(adFormat, listener)
                            return
                        }
                        parseAdConfigurationResponse(responseJSON, adFormat, listener)
                    } catch (e: Exception) {
                        sendAdFailedToLoadEvent(adFormat, listener)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    DebugManager.printLog("Response onFailure : " + e.message)
                    sendAdFailedToLoadEvent(adFormat, listener)
                }
            })
        } catch (e: Exception) {
            sendAdFailedToLoadEvent(adFormat, listener)
        }
    }

    /**
     * Picks the failure callback by listener type, and by the format string for interstitials.
     * Ad-view failures carry code 100, and interstitial and rewarded failures here carry code 10.
     * If none of the three branches matches, nothing is reported.
     */
    private fun sendAdFailedToLoadEvent(
        adFormat: String,
        listener: MaxAdapterListener
    ) {
        // Every ad-view format (banner, mrec, leader) comes with an ad-view listener; the
        // interstitial and rewarded formats come with their own listener types.
        if (listener is MaxAdViewAdapterListener) {
            listener.onAdViewAdLoadFailed(
                MaxAdapterError(
                    100,
                    "Empower adapter parse failed for banner."
                )
            )
        } else if (adFormat == "interstitial") {
            (listener as MaxInterstitialAdapterListener).onInterstitialAdLoadFailed(
                MaxAdapterError(
                    10,
                    "Empower adapter parse failed for interstitial."
                )
            )
        } else if (listener is MaxRewardedAdapterListener) {
            listener.onRewardedAdLoadFailed(
                MaxAdapterError(
                    10,
                    "Empower adapter parse failed for rewarded."
                )
            )
        }
    }

    /**
     * The JSON type decides which model to build, whatever format was requested. A model
     * constructor or load call that throws is reported with code 100, after casting the listener
     * to the listener type of the branch taken.
     */
    private fun parseAdConfigurationResponse(
        response: JSONObject?,
        adFormat: String,
        listener: MaxAdapterListener
    ) {
        // A null response returns without calling the listener.
        if (response == null)
            return

        // An unrecognised or absent "type" is logged and reported as a load failure.
        val adType = AdType.fromValue(response.optString("type"))
        // Built once per response and shared with whichever renderer is created, giving it the
        // activity, the application context and the caller's listener.
        val empowerAdRenderer = EmpowerAdRenderer(activity, applicationContext, listener)

        when (adType) {
            AdType.EMPOWER_BANNER -> {
                try {
                    // The model parses the response; if it throws, no renderer is stored and the
                    // previous banner renderer stays in the field.
                    val bannerAd = EmpowerBannerAdModel(response)
                    empowerBannerRenderer = EmpowerBannerRenderer(bannerAd, empowerAdRenderer)
                    empowerBannerRenderer?.load()
                } catch (e: Exception) {
                    (listener as MaxAdViewAdapterListener).onAdViewAdLoadFailed(
                        MaxAdapterError(
                            100,
                            "Empower adapter parse failed for banner."
                        )
                    )
                }
            }

            AdType.EMPOWER_INTERSTIAL -> {
                try {
                    val interstitialAd = EmpowerInterstitialAdModel(response)
                    empowerInterstitialRenderer =
                        EmpowerInterstitialRenderer(interstitialAd, empowerAdRenderer)
                    empowerInterstitialRenderer?.loadInterstitial()
                } catch (e: Exception) {
                    (listener as MaxInterstitialAdapterListener).onInterstitialAdLoadFailed(
                        MaxAdapterError(
                            100,
                            "Empower adapter parse failed for interstitial."
                        )
                    )
                }
            }

            AdType.REWARDED -> {
                try {
                    val rewardedAd =
                        EmpowerRewardedAdModel(response)
                    empowerRewardedRenderer = EmpowerRewardedRenderer(rewardedAd, empowerAdRenderer)
                    empowerRewardedRenderer?.loadRewarded()
                } catch (e: Exception) {
                    (listener as MaxRewardedAdapterListener).onRewardedAdLoadFailed(
                        MaxAdapterError(
                            100,
                            "Empower adapter parse failed for rewarded."
                        )
                    )
                }
            }

            else -> {
                DebugManager.printLog("Invalid ad type.")
                sendAdFailedToLoadEvent(adFormat, listener)
            }
        }
    }

    // Operator, battery level, total:free storage in MB and network class, joined by '@'
    private fun getDeviceInfoString(): String {
        // For example, operator "Ab Çd", battery 80%, 62500 MB total and 20000 MB free on Wi-Fi
        // give "abcd@80@62500:20000@W".
        val deviceInfoList = arrayListOf<String>()
        val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        deviceInfoList.add(slugifyTurkish(telephonyManager.networkOperatorName))
        val bm = activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // The capacity property is the remaining charge as a percentage.
        val batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        deviceInfoList.add(batLevel.toString())
        deviceInfoList.add(getTotalInternalStorage() + ':' + getAvailableInternalStorage())
        deviceInfoList.add(getNetworkClass().toString())
        return deviceInfoList.joinToString(separator = "@")
    }

    // "C" for cellular, "W" for any other transport, "-" when unknown
    private fun getNetworkClass(): String {
        // activeNetwork and getNetworkCapabilities need API 23, so older devices always get "-".
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val nw = cm.activeNetwork ?: return "-"
            val actNw = cm.getNetworkCapabilities(nw) ?: return "-"
            return when {
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "C"
                else -> "W"
            }
        }
        return "-"
    }

    /**
     * Counts free blocks of the data partition and divides by 1048576 using integer division, so
     * the fraction is dropped.
     */
    private fun getAvailableInternalStorage(): String {
        val stat = StatFs(Environment.getDataDirectory().path)
        val bytesAvailable = stat.blockSizeLong * stat.freeBlocksLong
        return (bytesAvailable / (1024 * 1024)).toString()
    }


    /**
     * For example, a 4096-byte block size times 16000000 blocks is 65536000000 bytes, which gives
     * "62500".
     */
    private fun getTotalInternalStorage(): String {
        val stat = StatFs(Environment.getDataDirectory().path)
        val bytesMemory = stat.blockSizeLong * stat.blockCountLong
        return (bytesMemory / (1024 * 1024)).toString()
    }

    /**
     * Removes spaces, maps the listed accented letters to plain ASCII and then lower-cases the
     * result. For example, "Ab Çd" becomes "abcd".
     */
    private fun slugifyTurkish(input: String): String {
        return input.replace(" ", "")
            .replace("ö", "o")
            .replace("ü", "u")
            .replace("Ö", "O")
            .replace("Ü", "U")
            .replace("ğ", "g")
            .replace("Ğ", "G")
            .replace("ş", "s")
            .replace("Ş", "S")
            .replace("İ", "I")
            .replace("ı", "i")
            .replace("Ç", "C")
            .replace("ç", "c")
            .lowercase()
    }

    /**
     * Serialises a Bundle to JSON text by trying typed reads in a fixed order for each key.
     */
    private fun bundleToJSON(bundle: Bundle): String {
        var json = JSONObject()
        bundle.keySet().iterator().forEach {
            json.put(
                it, when {
                    // The first read that gives a non-null or non-zero value wins. A value that is
                    // 0, 0.0, false or otherwise unmatched falls to null, and JSONObject.put
                    // removes the key for null, so such keys are missing from the output.
                    bundle.containsKey(it) && bundle.getString(it) != null -> {
                        bundle.getString(it)
                    }

                    bundle.containsKey(it) && bundle.getInt(it) != 0 -> {
                        bundle.getInt(it)
                    }

                    bundle.containsKey(it) && bundle.getBoolean(it) -> {
                        bundle.getBoolean(it)
                    }

                    bundle.containsKey(it) && bundle.getDouble(it) != 0.0 -> {
                        bundle.getDouble(it)
                    }

                    bundle.containsKey(it) && bundle.getFloat(it) != 0.0f -> {
                        bundle.getFloat(it)
                    }

                    bundle.containsKey(it) && bundle.getLong(it) != 0L -> {
                        bundle.getLong(it)
                    }

                    bundle.containsKey(it) && bundle.getBundle(it) != null -> {
                        // The recursive call returns a string, so a nested Bundle is stored as a
                        // JSON-text string value rather than as a nested object.
                        bundleToJSON(bundle.getBundle(it)!!)
                    }

                    else -> null
                }
            )
        }
        return json.toString()
    }

    companion object {
        /**
         * Shared by every adapter instance; it starts false and is only cleared in onDestroy,
         * never set in this class.
         */
        val isInitialized = AtomicBoolean()
    }
}
