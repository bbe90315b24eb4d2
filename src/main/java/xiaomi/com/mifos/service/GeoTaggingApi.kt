package xiaomi.com.mifos.service

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Query
import xiaomi.com.mifos.model.GeoTagEvent

interface GeoTaggingApi {
    @POST("path/to/endpoint")
    suspend fun sendGeoTaggingEvent(
        @Body event: GeoTagEvent,
        @HeaderMap headers: Map<String, String>,
        @Query("userId") userId: String
    ): Response<Unit>
}
