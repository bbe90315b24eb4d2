/*
 * Sends geo-tag events through Retrofit to a base URL read from shared preferences, authenticating
 * with a cookie header built from the caller's ids and token. The Retrofit instance and the API
 * proxy are created lazily on the first send, so the base URL must be stored before then. The
 * result is reported as a Boolean rather than thrown.
 */
package xiaomi.com.mifos.service

import android.content.Context
import xiaomi.com.mifos.SharedPrefUtil
import xiaomi.com.mifos.Essentials
import xiaomi.com.mifos.model.GeoTagEvent
import retrofit2.Retrofit

class GeoTaggingApiServiceImpl(private val context: Context) {

    companion object {
        const val TAG = "GeoTaggingApiService"
    }

    private val baseUrl : String
        get() = SharedPrefUtil.getString(context, "base_url", "")


    private val retrofit: Retrofit by lazy {
        RetrofitClient.getInstance(baseUrl)
    }

    private val api: GeoTaggingApi by lazy {
        retrofit.create(GeoTaggingApi::class.java)
    }

    suspend fun sendGeoTaggingEvent(event: GeoTagEvent, miId: String, token: String, cUserID: String): Boolean {
        val headers = manageCookie(miId, token, cUserID)

        Essentials.printIfDebug(TAG, "Request URL: ${baseUrl}path/to/endpoint?userId=$miId")
        Essentials.printIfDebug(TAG, "Request Body: $event")

        return try {
            val response = api.sendGeoTaggingEvent(event, headers, miId)
            Essentials.printIfDebug(TAG, "Response Status Code: ${response.code()}")
            Essentials.printIfDebug(TAG, "Response Body: ${response.body()}")
            response.isSuccessful
        } catch (e: Exception) {
            false
        }
    }

    private fun manageCookie(miId: String, token: String, cUserID: String): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        headers["User-Agent"] = "Mobile"
        headers["Content-type"] = "application/json"
        // The token and both ids are joined, separated by semicolons, into one Cookie header.
        headers["Cookie"] = "serviceToken=$token;cUserId=$cUserID;userId=$miId"
        return headers
    }
}
