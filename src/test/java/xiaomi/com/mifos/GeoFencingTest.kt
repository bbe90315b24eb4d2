/*
 * Checks the geofencing job. startGeofencingService stores the base URL and enqueues the unique
 * periodic work GeoFencingWork with Dart's arguments as input. LocationTrackingWorker posts one
 * geo tag per run to MockWebServer, with the account cookie and an inside-store flag. The device
 * location comes from the shadow LocationManager, set a given number of metres north of the store,
 * and WorkManager runs on a synchronous executor so driven work finishes before the next line.
 * Further tests cover retry on a server error, failure without an account, cancellation once
 * stop_time is 0, and stopGeofencingService.
 */
package xiaomi.com.mifos

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.xiaomi.passport.accountmanager.XiaomiAccountManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xiaomi.com.mifos.geoFencing.LocationTrackingWorker
import xiaomi.com.mifos.service.RetrofitClient

@RunWith(RobolectricTestRunner::class)
class GeoFencingTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private val storeLat = 12.9716
    private val storeLng = 77.5946
    /**
     * Turns metres north into degrees of latitude: 50 m becomes 50 / 110600, about 0.000452
     * degrees.
     */
    private val metresPerDegree = 110_600.0

    @Before
    fun setUp() {
        // SynchronousExecutor runs work on the calling thread, so the request is already sent once
        // the driver calls return.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Clears the private singleton so each test starts without a client left from an earlier
        // test, whose server had another port.
        RetrofitClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        server.start()
        // The worker reads the device location, which needs fine-location permission on the test
        // application.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun deviceAt(metresNorth: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = storeLat + metresNorth / metresPerDegree
            longitude = storeLng
            time = System.currentTimeMillis()
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(location)
    }

    /**
     * Runs the worker directly, outside WorkManager scheduling. With distance 100, a device 50 m
     * north is expected inside the store and one 500 m north outside.
     */
    private fun runWorker(stopTime: Int, distance: Int = 100): ListenableWorker.Result {
        val worker = TestListenableWorkerBuilder<LocationTrackingWorker>(context).setInputData(workDataOf(
            "latitude" to storeLat, "longitude" to storeLng, "base_url" to server.url("/").toString(),
            "stop_time" to stopTime, "distance" to distance)).build()
        return runBlocking { worker.doWork() }
    }

    /**
     * single() fails unless exactly one work entry exists under the unique name.
     */
    private fun geoWork(): WorkInfo = WorkManager.getInstance(context).getWorkInfosForUniqueWork("GeoFencingWork").get().single()

    @Test
    fun startEnqueuesTheWorkWhichPostsOneGeoTag() {
        // Signing in on the SDK screen with an empty intent puts an account in place before
        // MainActivity starts.
        Dart.typeOnSignInScreen(userId = "8800123")
        deviceAt(50.0)
        val activity = Dart.start()
        val baseUrl = server.url("/").toString()
        assertEquals("Done", Dart.call(activity, "startGeofencingService", "latitude" to storeLat, "longitude" to storeLng,
            "base_url" to baseUrl, "stop_time" to 24, "distance" to 100).value)
        assertEquals(baseUrl, SharedPrefUtil.getString(context, "base_url", ""))
        val work = geoWork()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        val input = WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.input
        assertEquals(listOf(storeLat, storeLng, baseUrl, 24, 100), listOf(input.getDouble("latitude", 0.0),
            input.getDouble("longitude", 0.0), input.getString("base_url"), input.getInt("stop_time", 0), input.getInt("distance", 0)))

        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Marking the period delay and the constraints as met makes the test driver run the
        // periodic work now.
        driver.setPeriodDelayMet(work.id)
        driver.setAllConstraintsMet(work.id)
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/path/to/endpoint?userId=8800123", request.path)
        val accounts = XiaomiAccountManager.get(context)
        val token = accounts.getServiceToken(accounts.xiaomiAccount, NiceMiAccountManager.PROD_SID, null).get()
        // The cookie is expected to carry the service token issued for PROD_SID to the signed-in
        // account.
        assertEquals("serviceToken=${token.serviceToken};cUserId=${token.cUserId};userId=8800123", request.getHeader("Cookie"))
        val event = JSONObject(request.body.readUtf8())
        assertEquals("8800123", event.getString("miId"))
        assertEquals(storeLat + 50.0 / metresPerDegree, event.getDouble("latitude"), 1e-9)
        assertTrue(event.getBoolean("isInsideStore"))
    }

    @Test
    fun farFromTheStoreIsOutsideAndAServerErrorRetries() {
        Dart.typeOnSignInScreen(userId = "8800123")
        deviceAt(500.0)
        // Before the base URL is stored in shared preferences, a run is expected to answer retry.
        assertEquals(ListenableWorker.Result.retry(), runWorker(stopTime = 24))
        SharedPrefUtil.putString(context, "base_url", server.url("/").toString())
        // Queued responses are used in order: the next run receives 200 and succeeds, the one
        // after receives 500 and retries.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(ListenableWorker.Result.success(), runWorker(stopTime = 24))
        assertEquals(false, JSONObject(server.takeRequest().body.readUtf8()).getBoolean("isInsideStore"))
        assertEquals(ListenableWorker.Result.retry(), runWorker(stopTime = 24))
    }

    @Test
    fun nothingIsSentWithoutAccountOrAfterTheStopTime() {
        deviceAt(50.0)
        SharedPrefUtil.putString(context, "base_url", server.url("/").toString())
        // With no account signed in the run fails, even though the base URL is stored.
        assertEquals(ListenableWorker.Result.failure(), runWorker(stopTime = 24))

        Dart.typeOnSignInScreen(userId = "8800123")
        val activity = Dart.start()
        Dart.call(activity, "startGeofencingService", "latitude" to storeLat, "longitude" to storeLng,
            "base_url" to server.url("/").toString(), "stop_time" to 0, "distance" to 100)
        // With stop_time 0 the run is expected to cancel the unique work; a request count of zero
        // shows nothing was posted.
        runWorker(stopTime = 0)
        assertEquals(WorkInfo.State.CANCELLED, geoWork().state)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun stopCancelsTheWork() {
        val activity = Dart.start()
        Dart.call(activity, "startGeofencingService", "latitude" to storeLat, "longitude" to storeLng,
            "base_url" to server.url("/").toString(), "stop_time" to 24, "distance" to 100)
        // stopGeofencingService answers true and leaves the unique work CANCELLED.
        assertEquals(true, Dart.call(activity, "stopGeofencingService").value)
        assertEquals(WorkInfo.State.CANCELLED, geoWork().state)
    }
}
