/*
 * Holds one location report for a device and user at a given time.
 */
package xiaomi.com.mifos.model

data class GeoTagEvent(
    val deviceId: String,
    val miId: String,
    val timestamp: String,
    val latitude: Double,
    val longitude: Double,
    val isInsideStore: Boolean
)
