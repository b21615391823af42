/*
 * Performs the ad SDK's plain HTTP GET calls through one shared OkHttpClient, always switching to
 * Dispatchers.IO so callers may invoke them from any coroutine. fetchAppView hands back the parsed
 * JSON or the error inside a Result, while fireAdEvent only logs failures and never throws to its
 * caller.
 */
package net.lordevan.mobile.ads.helpers

import java.io.IOException
import net.lordevan.mobile.ads.managers.DebugManager
import net.lordevan.mobile.ads.miscellaneous.LogLevel
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object AdNetworkClient {
    private val okHttpClient = OkHttpClient()

    suspend fun fetchAppView(url: String): Result<JSONObject> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).build()
        DebugManager.printLog("AdNetworkClient: Fetching AppView from $url")
        try {
            val response = okHttpClient.newCall(request).execute()
            // Non-2xx codes, a missing or empty body and JSON parse errors all end up as
            // Result.failure through the catch below.
            if (!response.isSuccessful) {
                response.close()
                throw IOException("AdNetworkClient: Unexpected code ${response.code}")
            }
            val bodyString = response.body?.string()
            if (bodyString.isNullOrEmpty()) throw IOException("AdNetworkClient: Empty response body")
            Result.success(JSONObject(bodyString))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fireAdEvent(eventUrl: String, eventName: String) = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(eventUrl).build()
            // The status code is not inspected; use only closes the response so its connection is
            // released.
            okHttpClient.newCall(request).execute().use { }
        } catch (e: IOException) {
            DebugManager.printLog("AdNetworkClient: $eventName ad event failed: ${e.message}", LogLevel.ERROR)
        } catch (e: Exception) {
            DebugManager.printLog("AdNetworkClient: $eventName ad event failed unexpectedly: ${e.message}", LogLevel.ERROR)
        }
    }
}
