/*
 * Runs the camera flow with real pixels. openCamera launches AiCameraActivity for a result with
 * Dart's flags as extras, and frames are pushed straight into the screen's private frame handler
 * as proxy ImageProxy objects. The reviewed, watermarked JPEG then returns to Dart as bytes
 * together with the face count. Setup registers one back camera and starts ML Kit so face
 * detection can run, and teardown shuts CameraX down so no camera state carries into the next
 * test. Other tests call addWaterMark directly and check that a cancelled screen frees openCamera
 * again.
 */
package xiaomi.com.mifos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.util.Size
import android.view.View
import android.widget.ImageView
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import xiaomi.com.mifos.camera.AiCameraActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** ML Kit started as its init provider starts it with the app, one back camera on Robolectric's camera service, CameraX shut down after each test. */
    @Before
    fun addCamera() {
        MlKitContext.initializeIfNeeded(context)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // A back-facing lens matches useFrontCamera false in openCamera below.
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .apply { listOf(0x21, 0x22, 0x23) /* HAL blob (JPEG), private, YUV */.forEach { addOutputSize(it, Size(640, 480)); addOutputSize(it, Size(320, 240)) } }.build())
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    @After
    fun shutDownCamera() {
        val provider = ProcessCameraProvider.getInstance(context)
        // until returns at its deadline even when the provider never finished. The early return
        // then skips shutdown instead of blocking on get().
        Dart.until { provider.isDone }
        if (!provider.isDone) return
        val shutdown = provider.get().shutdownAsync()
        Dart.until { shutdown.isDone }
    }

    /**
     * Detection, watermark, switching and the face mask are all on by default; a test turns switch
     * and mask off to see the matching controls hidden.
     */
    private fun openCamera(activity: MainActivity, switch: Boolean = true, mask: Boolean = true) = Dart.call(activity, "openCamera",
        "useFrontCamera" to false, "showWatermark" to true, "detectFace" to true, "allowCameraSwitch" to switch,
        "instruction" to "Look at the camera", "showFaceMask" to mask,
        "waterMarkContent" to "Store 42\n10:30", "waterMarkContainerHeight" to 40)

    /**
     * Quality 100 keeps JPEG error small, so flat colours stay close to their set value in the
     * brightness checks.
     */
    private fun jpeg(bitmap: Bitmap) = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()

    private fun jpeg(width: Int, height: Int, color: Int) = jpeg(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) })

    /** A 160x300 light grey portrait with the test photo's face near its top, turned by -90 as the back sensor would hand it over. */
    private fun faceFrame(): ByteArray {
        // The 160x300 upright, turned by -90, becomes a 300x160 frame. The capture test expects
        // the saved photo back at 160x300.
        val upright = Bitmap.createBitmap(160, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }
        // The face is drawn at offset (20, 20), so it sits near the top of the portrait and clear
        // of the bottom band the watermark darkens.
        Canvas(upright).drawBitmap(BitmapFactory.decodeStream(javaClass.getResourceAsStream("/face.jpg")), 20f, 20f, null)
        return jpeg(Bitmap.createBitmap(upright, 0, 0, 160, 300, Matrix().apply { postRotate(-90f) }, true))
    }

    /**
     * Sum of the three channels, from 0 to 765. Color.LTGRAY has 204 per channel, a sum of 612,
     * and the tests read a drop of more than 60 as a darkened band.
     */
    private fun brightness(bitmap: Bitmap, x: Int, y: Int) = bitmap.getPixel(x, y).let { Color.red(it) + Color.green(it) + Color.blue(it) }

    /** A captured frame as CameraX hands it over: one plane holding the whole JPEG. */
    private fun frame(bytes: ByteArray): ImageProxy {
        // Only getBuffer on the plane and getPlanes on the image are answered, and every other
        // method returns null. A method with a primitive return type would fail on that null, so
        // the capture path must not call one.
        val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, method, _ ->
            if (method.name == "getBuffer") ByteBuffer.wrap(bytes) else null
        }
        // getPlanes must return an array typed as PlaneProxy[], so it is created through
        // java.lang.reflect.Array rather than as a generic Kotlin array.
        val planes = java.lang.reflect.Array.newInstance(ImageProxy.PlaneProxy::class.java, 1).also { java.lang.reflect.Array.set(it, 0, plane) }
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, method, _ ->
            if (method.name == "getPlanes") planes else null
        } as ImageProxy
    }

    @Test
    fun openCameraStartsTheScreenWithItsFlagsOnlyOnce() {
        val activity = Dart.start()
        openCamera(activity, switch = false, mask = false)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The request code the test expects for the camera screen.
        assertEquals(1001, started.requestCode)
        assertEquals(false, started.intent.getBooleanExtra("allowCameraSwitch", true))
        assertEquals("Store 42\n10:30", started.intent.getStringExtra("waterMarkContent"))
        assertEquals(40, started.intent.getIntExtra("waterMarkContainerHeight", 0))
        // A second open while the first screen's result is still pending is expected to be refused
        // with ALREADY_ACTIVE.
        assertEquals("ALREADY_ACTIVE", openCamera(activity).errorCode)

        // Built from the exact intent MainActivity started, so the screen reads the extras Dart
        // sent.
        val controller = Robolectric.buildActivity(AiCameraActivity::class.java, started.intent).create()
        // The capture button is clicked after create only, before start and resume; the lifecycle
        // steps that follow must still succeed.
        controller.get().findViewById<View>(R.id.captureButton).performClick()
        val screen = controller.start().postCreate(null).resume().visible().get()
        // The instruction message appears only after background work, so the looper is run until
        // it shows.
        Dart.until { screen.findViewById<View>(R.id.topMessageContainer).visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.switchCameraButton).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.face_layer).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.topMessageContainer).visibility)
        // Advancing the main looper's clock by three seconds is expected to hide the message
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.topMessageContainer).visibility)

        // An intent without extras shows the switch button and the face layer, so both default to
        // on.
        val allowing = Robolectric.buildActivity(AiCameraActivity::class.java, Intent(context, AiCameraActivity::class.java)).setup().get()
        assertEquals(View.VISIBLE, allowing.findViewById<View>(R.id.switchCameraButton).visibility)
        assertEquals(View.VISIBLE, allowing.findViewById<View>(R.id.face_layer).visibility)
        // With no image under review, back finishes the screen; the close button finishes the
        // other screen too.
        allowing.onBackPressedDispatcher.onBackPressed()
        assertTrue(allowing.isFinishing)
        screen.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(screen.isFinishing)
    }

    private fun capture(screen: AiCameraActivity, bytes: ByteArray) {
        // Invokes the private frame handler with rotation 90, bypassing the camera pipeline. The
        // enabled confirm button marks the point where the review is ready.
        AiCameraActivity::class.java.getDeclaredMethod("processImageProxyAndDetectFacesInTheImage", ImageProxy::class.java, Int::class.java)
            .apply { isAccessible = true }.invoke(screen, frame(bytes), 90)
        Dart.until { screen.findViewById<View>(R.id.confirmImageButton).isEnabled }
    }

    @Test
    fun captureIsRotatedWatermarkedReviewedAndConfirmedToDart() {
        val activity = Dart.start()
        val dart = openCamera(activity)
        val started = shadowOf(activity).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(AiCameraActivity::class.java, started.intent).setup().get()
        // The private imgTargetRotation is set by reflection before any capture.
        AiCameraActivity::class.java.getDeclaredField("imgTargetRotation").apply { isAccessible = true }.set(screen, 90)
        capture(screen, jpeg(200, 100, Color.LTGRAY))
        // A plain grey frame holds no face, so the toast reports zero.
        assertEquals("Number of faces detected: 0", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.rootImagePreviewView).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.captureImageConstraintLayout).visibility)

        screen.findViewById<View>(R.id.discardImageButton).performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rootImagePreviewView).visibility)
        capture(screen, jpeg(200, 100, Color.LTGRAY))
        // With an image under review, back is expected to return to the live preview instead of
        // finishing.
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals(false, screen.isFinishing)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rootImagePreviewView).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.previewView).visibility)

        capture(screen, faceFrame())
        screen.findViewById<View>(R.id.confirmImageButton).performClick()
        val result = shadowOf(screen)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // imageUri is a file URI whose path names the saved JPEG.
        val file = File(Uri.parse(result.resultIntent.getStringExtra("imageUri")).path!!)
        val photo = BitmapFactory.decodeFile(file.path)
        assertEquals(listOf(160, 300), listOf(photo.width, photo.height))
        // The bottom-left pixel must be more than 60 darker than the top-left one: the watermark
        // band darkens the bottom while the top stays light grey.
        assertTrue(brightness(photo, 5, 295) < brightness(photo, 5, 5) - 60)

        // Passing the screen's result to MainActivity completes the openCamera reply. Its
        // imageData must match the saved file byte for byte, and faceCount the one face in the
        // test photo.
        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        assertEquals(true, dart.map["success"])
        assertEquals(1, dart.map["faceCount"])
        assertArrayEquals(file.readBytes(), dart.map["imageData"] as ByteArray)
    }

    @Test
    fun reviewWithoutDetectionShowsTheWatermarkedPhoto() {
        // With showWatermark and no detectFace extra, the review image is expected to carry the
        // watermark already.
        val screen = Robolectric.buildActivity(AiCameraActivity::class.java, Intent(context, AiCameraActivity::class.java)
            .putExtra("showWatermark", true).putExtra("waterMarkContent", "Store 42").putExtra("waterMarkContainerHeight", 30)).setup().get()
        capture(screen, jpeg(200, 100, Color.LTGRAY))
        val shown = (screen.findViewById<ImageView>(R.id.cameraImagePreviewView).drawable as BitmapDrawable).bitmap
        assertTrue(brightness(shown, 5, shown.height - 5) < brightness(shown, 5, 5) - 60)
    }

    @Test
    fun cancelledScreenAnswersFailureAndAllowsAnotherOpen() {
        val activity = Dart.start()
        val dart = openCamera(activity)
        val started = shadowOf(activity).nextStartedActivityForResult
        // addWaterMark answers while the camera screen is still pending, so it does not wait on or
        // disturb the open call.
        assertEquals(true, Dart.call(activity, "addWaterMark", "image" to jpeg(30, 20, Color.GRAY),
            "waterMarkContent" to "Store 42", "waterMarkContainerHeight" to 10).map["success"])
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, dart.map["success"])
        // A cancelled screen returns no data, which the reply reports as this error.
        assertEquals("Failed to read image data", dart.map["error"])
        // No errorCode means this open was not refused, so the cancelled result cleared the
        // pending call.
        assertEquals(null, openCamera(activity).errorCode)
    }

    @Test
    fun addWaterMarkDarkensOnlyTheBottomBand() {
        // Each channel is 200, a sum of 600 before the band is applied.
        val input = jpeg(300, 200, Color.rgb(200, 200, 200))
        val reply = Dart.call(Dart.start(), "addWaterMark", "image" to input,
            "waterMarkContent" to "Store 42\n10:30", "waterMarkContainerHeight" to 60)
        assertEquals(true, reply.map["success"])
        val bytes = reply.map["imageData"] as ByteArray
        val out = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val original = BitmapFactory.decodeByteArray(input, 0, input.size)
        assertEquals(listOf(300, 200), listOf(out.width, out.height))
        // Pixel (295, 195) lies 5 px from the bottom-right corner, inside the 60 px band. Pixel
        // (150, 20) is far above it and may differ from the original by less than 15 only, which
        // leaves room for JPEG noise.
        assertTrue(brightness(out, 295, 195) < brightness(original, 295, 195) - 60)
        assertTrue(Math.abs(brightness(out, 150, 20) - brightness(original, 150, 20)) < 15)
    }
}
