/*
 * Hosts a camera screen that shows a live preview, takes a still photo, and returns the saved JPEG
 * and a face count to the calling activity. Options come from intent extras: starting lens, lens
 * switching, watermark text and band height, face detection, an instruction message and a
 * face-mask overlay. A capture arrives as an in-memory frame. It is decoded to a bitmap, written
 * to the cache directory, mirrored and rotated in place, run through face detection if enabled,
 * optionally watermarked, and then shown for confirm or discard. The imageFile field is non-null
 * while the review screen is showing, and the back button and confirm action depend on that.
 */
package xiaomi.com.mifos.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import xiaomi.com.mifos.R

/**
 * Screen activity; the orientation listener keeps capture rotation in step with how the device is
 * held.
 */
class AiCameraActivity : AppCompatActivity() {

    /**
     * Views
     */
    private lateinit var captureImageConstraintLayout: ConstraintLayout
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var previewView: PreviewView
    private lateinit var captureButton: ImageButton
    private lateinit var closeButton: ImageButton
    private lateinit var switchCameraButton: ImageButton
    private lateinit var confirmButton: ImageButton
    private lateinit var discardButton: ImageButton
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var capturedImageView: ImageView
    private lateinit var faceMaskImage: ImageView
    private lateinit var imageAnalysis: ImageAnalysis
    private lateinit var imagePreviewRootView : ConstraintLayout
    private lateinit var messageContainer: View
    private lateinit var messageText: TextView
    /**
     * Assigned only inside the camera provider callback in startCamera, so code that can run
     * earlier must check isInitialized first.
     */
    lateinit var imageCapture : ImageCapture


    /**
     * Local States
     */
    private var imgTargetRotation = 0
    /**
     * Lens used when binding; the useFrontCamera extra and switchCamera change it, and flipImage
     * reads it to decide on mirroring.
     */
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    /**
     * Stays null unless the detectFace extra is true; setUpFaceDetection creates it before any
     * capture can happen.
     */
    private var faceDetector: FaceDetector? = null
    /**
     * Non-null only while a captured photo is being reviewed; set when the preview screen is shown
     * and cleared by discardPhoto.
     */
    private var imageFile: File? = null

    /**
     * Configs
     */
    private var showWatermark: Boolean = false
    /**
     * Read from intent extras in setUpFlutterConfigurations and left unchanged after that.
     */
    private var waterMarkContent: String? = null
    private var detectFace: Boolean = false
    private var instruction: String? = null
    private var showFaceMask: Boolean = true
    private var allowCameraLensSwitch: Boolean = true
    /**
     * Read with a default of 0, so it is never null after setup.
     */
    private var waterMarkContainerHeight: Int? = null

    /**
     * Face detection stats
     */
    private var totalNumberOfFaces = 0

    /**
     * Image rotation event listener
     */
    private val orientationEventListener by lazy {
        // Created lazily on first enable, which happens in onStart, after onCreate has run.
        object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                // Fires when the device is nearly flat and the angle can't be measured; the last
                // rotation is kept rather than reset.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return
                }

                // Each 90-degree quadrant is centred on a device angle. For example, a reading of
                // 90 (device turned clockwise) falls in 45..134 and becomes ROTATION_270, and a
                // reading of 350 or 20 becomes ROTATION_0.
                val rotation = when (orientation) {
                    in 45..134 -> Surface.ROTATION_270
                    in 135..224 -> Surface.ROTATION_180
                    in 225..314 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                // The listener can fire before the async camera setup has created imageCapture,
                // and reading an unset lateinit would throw.
                if (::imageCapture.isInitialized) {
                    imageCapture.targetRotation = rotation
                }
            }
        }
    }

    /**
     * Enabled here and again in onResume; enabling twice is harmless, and onStop, onPause and
     * onDestroy all disable it.
     */
    override fun onStart() {
        super.onStart()
        orientationEventListener.enable()
    }

    override fun onStop() {
        super.onStop()
        orientationEventListener.disable()
    }

    /**
     * The order matters: views must be looked up before the configuration step changes their
     * visibility, and the lens and detector must be set before startCamera binds the camera.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_camera)

        initCameraExecutor()
        initViews()
        setUpFlutterConfigurations()
        setUpFaceDetection()
        startCamera()

        // Registered with this activity as lifecycle owner, so the callback is dropped on its own
        // when the activity is destroyed.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // During photo review, back returns to the live camera instead of closing the
                // screen; otherwise it finishes with no result set.
                override fun handleOnBackPressed() {
                    // Custom logic for back press
                    if (imageFile != null) {
                        discardPhoto()
                    } else {
                        finish()
                    }
                }
            },
        )
    }

    /**
     * Finds every view and wires the button clicks; it must run before any method that touches
     * those views.
     */
    private fun initViews() {
        rootLayout = findViewById(R.id.rootCameraView)
        captureImageConstraintLayout = findViewById(R.id.captureImageConstraintLayout)

        previewView = findViewById(R.id.previewView)
        captureButton = findViewById(R.id.captureButton)
        closeButton = findViewById(R.id.closeButton)
        switchCameraButton = findViewById(R.id.switchCameraButton)
        faceMaskImage = findViewById(R.id.face_layer)

        imagePreviewRootView = findViewById(R.id.rootImagePreviewView)
        confirmButton = findViewById(R.id.confirmImageButton)
        discardButton = findViewById(R.id.discardImageButton)
        capturedImageView = findViewById(R.id.cameraImagePreviewView)

        messageContainer = findViewById(R.id.topMessageContainer)
        messageText = findViewById(R.id.topMessageText)

        captureButton.setOnClickListener { takePhoto() }
        confirmButton.setOnClickListener { sendImageToMainActivity() }
        discardButton.setOnClickListener { discardPhoto() }
        switchCameraButton.setOnClickListener { switchCamera() }
        closeButton.setOnClickListener { closeTheActivity() }
    }

    /**
     * Makes a single-thread executor that onDestroy shuts down.
     */
    private fun initCameraExecutor() {
        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    /**
     * Extras missing from the launching intent fall back to their defaults: back lens, no
     * watermark, no face detection, switching allowed, band height 0, and mask shown.
     */
    private fun setUpFlutterConfigurations() {
        val useFrontCamera = intent.getBooleanExtra("useFrontCamera", false)
        showWatermark = intent.getBooleanExtra("showWatermark", false)
        waterMarkContent = intent.getStringExtra("waterMarkContent")
        detectFace = intent.getBooleanExtra("detectFace", false)
        allowCameraLensSwitch = intent.getBooleanExtra("allowCameraSwitch", true)
        waterMarkContainerHeight = intent.getIntExtra("waterMarkContainerHeight", 0)
        instruction = intent.getStringExtra("instruction")
        showFaceMask = intent.getBooleanExtra("showFaceMask", true)

        // Hide image switch
        if (!allowCameraLensSwitch) {
            switchCameraButton.visibility = View.GONE
        }

        // Set up camera face style
        if (useFrontCamera) {
            lensFacing = CameraSelector.LENS_FACING_FRONT
        }

        // Hide the face mask
        if (!showFaceMask) {
            faceMaskImage.visibility = View.GONE
        }
    }

    /**
     * Shows the message bar for three seconds after the camera binds. An empty or null instruction
     * keeps the bar hidden.
     */
    private fun showInstructionToast() {
        if (!instruction.isNullOrEmpty()) {
            messageText.text = instruction
            messageContainer.visibility = View.VISIBLE

            // The delayed hide is posted to the main looper, so it runs on the UI thread even if
            // the activity state has changed.
            Handler(Looper.getMainLooper()).postDelayed({
                messageContainer.visibility = View.GONE
            }, 3_000)
        } else {
            messageContainer.visibility = View.GONE
        }
    }

    private fun closeTheActivity() {
        finish()
    }

    /**
     * Called from onCreate and again on every lens switch. The provider is obtained
     * asynchronously, and the listener runs on the main executor so it can touch views and the
     * lifecycle.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            // Define a 4:3 aspect ratio strategy
            val aspectRatioStrategy = AspectRatioStrategy(
                AspectRatio.RATIO_4_3,
                AspectRatioStrategy.FALLBACK_RULE_AUTO
            )

            // Preview and capture share one 4:3 selector, so the reviewed photo frames the same
            // area as the live preview. AUTO fallback picks the nearest ratio if the camera has no
            // 4:3 output.
            val resolutionSelector = ResolutionSelector.Builder()
                .setAspectRatioStrategy(aspectRatioStrategy)
                .build()

            // The preview view's display is null until the view is attached, in which case
            // ROTATION_0 is used until the orientation listener updates the capture.
            val rotation = previewView.display?.rotation ?: Surface.ROTATION_0

            val imageCaptureBuilder = ImageCapture.Builder()
                .setResolutionSelector(resolutionSelector)
                .setTargetRotation(rotation)

            imageCapture = imageCaptureBuilder.build()

            val previewBuilder = Preview.Builder()
                .setResolutionSelector(resolutionSelector)
                .setTargetRotation(rotation)

            val preview = previewBuilder.build().apply {
                setSurfaceProvider(previewView.surfaceProvider)
            }

            val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build()

            // Set up ImageAnalysis
            imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()

            // unbindAll first lets switchCamera rebind new use cases on the other lens. Binding
            // the same use case types twice without unbinding would fail.
            try {
                // Unbind any previous use cases before rebinding
                cameraProvider.unbindAll()

                cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageCapture,
                    imageAnalysis
                )
                // Shown only once binding succeeds, so a failed bind shows no instruction.
                showInstructionToast()
            } catch (exc: Exception) {
                Log.e("CameraX", "Error binding camera use cases: ${exc.message}", exc)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Captures into memory rather than to a file. The result is handled on the main thread, where
     * decoding, saving and detection all run.
     */
    private fun takePhoto() {
        // Until the async camera setup has created imageCapture there is nothing to capture with.
        if (!::imageCapture.isInitialized) return
        // Capture metadata for front camera
        val metadata = ImageCapture.Metadata().apply {
            // Marks front-lens captures as horizontally reversed.
            isReversedHorizontal = lensFacing == CameraSelector.LENS_FACING_FRONT
        }

        val photoFile = File(
            cacheDir,
            "mi-retail-ai-cam-${System.currentTimeMillis()}.jpg"
        )

        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile)
            .setMetadata(metadata)
            .build()

        imageCapture.takePicture(
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(imageProxy: ImageProxy) {
                    Log.d("CameraX", "Image captured successfully")

                    // Rotation CameraX reports as needed to make the frame upright. It is stored
                    // in imgTargetRotation, which flipImage later reads.
                    val rotationDegrees = imageProxy.imageInfo.rotationDegrees
                    imgTargetRotation = rotationDegrees

                    Log.i("ImageProxyRotation", "Captured image rotation: $rotationDegrees")

                    // Call the detection logic directly here:
                    processImageProxyAndDetectFacesInTheImage(imageProxy, rotationDegrees)

                    // The proxy is closed only after processing, because imageProxyToBitmap reads
                    // its plane buffer synchronously in that call.
                    imageProxy.close()
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.e("CameraX", "Photo capture failed: ${exception.message}", exception)
                }
            }
        )
    }

    /**
     * If watermarking is on, the file is decoded, drawn over, and rewritten as a JPEG at quality
     * 100 before the image view loads it, so the view and the returned URI show the watermarked
     * image.
     */
    private fun showImagePreview(photoFile: File) {
        if (showWatermark) {
            // Add watermark if enabled
            val originalBitmap: Bitmap = BitmapFactory.decodeFile(photoFile.absolutePath)
            val watermarkedBitmap: Bitmap =
                addWatermark(originalBitmap, waterMarkContent!!, waterMarkContainerHeight!!)

            // Save the watermarked bitmap back to the same file
            FileOutputStream(photoFile).use { out ->
                watermarkedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }
            // The view may already hold this URI from before the watermark, and skips an equal one.
            capturedImageView.setImageURI(null)
        }

        // Setting imageFile switches the back button to discard mode.
        imageFile = photoFile

        // Show captured image in the ImageView
        capturedImageView.setImageURI(Uri.fromFile(photoFile))

        // Hide camera preview and capture button, show image preview UI
        previewView.visibility = View.GONE
        imagePreviewRootView.visibility = View.VISIBLE
        captureImageConstraintLayout.visibility = View.GONE // hide the camera capture btn
    }

    /**
     * Returns to the live camera. The camera stays bound while reviewing, so no rebind is needed,
     * and the face count is reset so the next capture starts from zero.
     */
    private fun discardPhoto() {
        imagePreviewRootView.visibility = View.GONE
        previewView.visibility = View.VISIBLE
        captureImageConstraintLayout.visibility = View.VISIBLE // show camera capture btn
        imageFile = null // clear the previous image file
        totalNumberOfFaces = 0 // Reset number of face statics
        capturedImageView.setImageDrawable(null)
    }

    /**
     * Returns RESULT_OK with the face count (0 when detection is off) and the file URI as a
     * string.
     */
    private fun sendImageToMainActivity() {
        val resultIntent = Intent()

        // Pass any data you need using putExtra()
        resultIntent.putExtra("faceCount", totalNumberOfFaces)
        // When imageFile is null, the safe call yields null and toString() turns it into the text
        // "null", not a missing extra.
        resultIntent.putExtra("imageUri", imageFile?.let { Uri.fromFile(it) }.toString())

        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * The camera must be rebound, because the lens is fixed in the CameraSelector built inside
     * startCamera.
     */
    private fun switchCamera() {
        // Toggle lensFacing between front and back
        lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        // Restart the camera to apply the change
        startCamera()
    }

    /**
     * Rewrites the file in place and returns the same File object. The rotation comes from
     * imgTargetRotation, stored at capture time.
     */
    private fun flipImage(originalFile: File, targetRotation: Float): File {
        val originalBitmap: Bitmap = BitmapFactory.decodeFile(originalFile.absolutePath)

        val matrix = Matrix()

        // Mirrors around the bitmap centre before rotating, which undoes the front camera's selfie
        // mirror.
        if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
            matrix.postScale(-1f, 1f, originalBitmap.width / 2f, originalBitmap.height / 2f)
        }

        // Because the image was mirrored first, the front lens rotates the opposite way. For
        // example, a reported 270 becomes -270 (the same as +90), while the back lens uses +270.
        val rotationAngle = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
            -imgTargetRotation
        } else {
            imgTargetRotation
        }

        matrix.postRotate(rotationAngle.toFloat())

        // Passing the matrix makes createBitmap produce a bitmap sized to the transformed bounds.
        // A 4000x3000 frame rotated by 90 becomes 3000x4000, and filter=true smooths the
        // resampling.
        val flippedBitmap: Bitmap = Bitmap.createBitmap(
            originalBitmap, 0, 0, originalBitmap.width, originalBitmap.height, matrix, true
        )

        // The stream is closed only after compress returns, so an exception during compress would
        // leave it open.
        val out = FileOutputStream(originalFile)
        flippedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        out.close()

        return originalFile
    }

    /**
     * Copies the photo onto a new bitmap of the same size and config. A config of null, as with
     * some hardware bitmaps, falls back to ARGB_8888. It then draws a translucent black band of
     * waterMarkHeight pixels along the bottom and writes the text in white, one line per newline,
     * vertically centred in the band.
     */
    private fun addWatermark(originalBitmap: Bitmap, watermarkText: String, waterMarkHeight: Int): Bitmap {
        val width = originalBitmap.width
        val height = originalBitmap.height
        val watermarkedBitmap =
            Bitmap.createBitmap(width, height, originalBitmap.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(watermarkedBitmap)

        canvas.drawBitmap(originalBitmap, 0f, 0f, null)

        // Draw the watermark background at the bottom of the image
        val paint = Paint().apply {
            color = Color.BLACK // Black background
            alpha = 90 // Adjust opacity
        }
        // With height 1000 and band 200, the rectangle covers rows 800 to 1000. A band of 0 draws
        // nothing visible, and the text then starts at or below the bottom edge.
        canvas.drawRect(
            0f,
            (height - waterMarkHeight).toFloat(),
            width.toFloat(),
            height.toFloat(),
            paint
        )

        // Configure the paint for watermark text
        val textPaint = Paint().apply {
            color = Color.WHITE // White text color
            alpha = 255
            textSize = 64f // Adjust text size
            textAlign = Paint.Align.LEFT // Align text to the left
            isAntiAlias = true
        }

        // Split the text into lines (if multiple lines exist)
        val lines = watermarkText.split("\n")
        // Extra gap added between consecutive baselines on top of the font's own line height.
        val lineSpacing = 20f // Space between lines

        // Calculate the total height of the text block
        val totalTextHeight = lines.size * (textPaint.descent() - textPaint.ascent()) +
                (lines.size - 1) * lineSpacing

        // Calculate the vertical center of the container
        val containerCenterY = (height - waterMarkHeight).toFloat() +
                (waterMarkHeight - totalTextHeight) / 2f - textPaint.ascent()

        // Baseline of the first line. With ascent -60, descent 15, two lines, height 1000 and band
        // 200: text height is 2*75+20=170, so the baseline is 800+(200-170)/2+60=875. The text
        // then spans 815..985 inside the 800..1000 band.
        var startY = containerCenterY

        // Draw each line of text
        for (line in lines) {
            val x = 50f // Left margin for the text
            canvas.drawText(line, x, startY, textPaint)
            // Moves to the next baseline by one line height plus spacing, which is 95 in the
            // example above, giving 970 for the second line.
            startY += textPaint.descent() - textPaint.ascent() + lineSpacing
        }

        return watermarkedBitmap
    }

    /**
     * ACCURATE mode trades speed for detection quality. That suits a single still image checked
     * after capture, not a live stream.
     */
    private fun setUpFaceDetection() {
        if (detectFace) {
            val options = FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .build()
            faceDetector = FaceDetection.getClient(options)
        }
    }

    /**
     * Shows the review screen in all three paths: detection success, detection failure, and
     * detection off. Confirm is disabled while detection runs and re-enabled in both listeners, so
     * the result can't be sent before the count is known.
     */
    private fun processAndDetectFacesInTheImage(photoFile: File) {
        if (detectFace) {
            confirmButton.isEnabled = false
            val bitmapImage: Bitmap = BitmapFactory.decodeFile(photoFile.absolutePath)
            // Rotation 0 is passed because flipImage has already made the bitmap upright before
            // this call.
            val inputImage = InputImage.fromBitmap(bitmapImage, 0)

            // The detector exists whenever detectFace is true, since both come from the same extra
            // during onCreate. The listeners run on the main thread, after this method has
            // returned.
            faceDetector!!.process(inputImage)
                .addOnSuccessListener { faces ->
                    totalNumberOfFaces = faces.size
                    Toast.makeText(
                        this,
                        "Number of faces detected: ${faces.size}",
                        Toast.LENGTH_SHORT
                    ).show()

                    imageFile = photoFile

                    // Show captured image in the ImageView
                    capturedImageView.setImageURI(Uri.fromFile(photoFile))

                    // Hide camera preview and capture button, show image preview UI
                    previewView.visibility = View.GONE
                    imagePreviewRootView.visibility = View.VISIBLE
                    captureImageConstraintLayout.visibility = View.GONE // hide the camera capture btn
                    confirmButton.isEnabled = true
                }
                .addOnFailureListener { e ->
                    Log.d("FaceDetection", "Face detection failed", e)

                    imageFile = photoFile

                    // Show captured image in the ImageView
                    capturedImageView.setImageURI(Uri.fromFile(photoFile))

                    // Hide camera preview and capture button, show image preview UI
                    previewView.visibility = View.GONE
                    imagePreviewRootView.visibility = View.VISIBLE
                    captureImageConstraintLayout.visibility = View.GONE // hide the camera capture btn
                    confirmButton.isEnabled = true
                }
        } else {
            imageFile = photoFile

            // Show captured image in the ImageView
            capturedImageView.setImageURI(Uri.fromFile(photoFile))

            // Hide camera preview and capture button, show image preview UI
            previewView.visibility = View.GONE
            imagePreviewRootView.visibility = View.VISIBLE
            captureImageConstraintLayout.visibility = View.GONE // hide the camera capture btn

            // Enable Confirm Button
            confirmButton.isEnabled = true
        }
    }

    /**
     * Runs the whole post-capture chain in order: decode, save, mirror and rotate, face detection,
     * then the preview and watermark. Each step reads the file the previous step wrote.
     */
    private fun processImageProxyAndDetectFacesInTheImage(imageProxy: ImageProxy, rotationDegrees: Int) {
        // Convert ImageProxy to Bitmap
        val bitmap = imageProxyToBitmap(imageProxy)

        Log.d("CameraX", "Processing image with rotation: $rotationDegrees")

        // Save the bitmap to a File
        val photoFile = File(cacheDir, "captured_image_${System.currentTimeMillis()}.jpg")
        // Saved first so that flipImage, face detection and watermarking can all work from the
        // file path.
        saveBitmapToFile(bitmap, photoFile)

        // Flip and process the image
        flipImage(photoFile, imgTargetRotation.toFloat())

        // Detection is started here but finishes asynchronously, so the showImagePreview call
        // below runs before the face count is set.
        processAndDetectFacesInTheImage(photoFile)

        // Show the image preview
        showImagePreview(photoFile)
    }

    /**
     * Reads only the first plane, which for an in-memory ImageCapture frame holds the whole
     * encoded JPEG. Decoding those bytes gives a bitmap without the capture rotation applied.
     */
    private fun imageProxyToBitmap(imageProxy: ImageProxy): Bitmap {
        val buffer = imageProxy.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    private fun saveBitmapToFile(bitmap: Bitmap, file: File) {
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        }
    }

    override fun onResume() {
        super.onResume()
        orientationEventListener.enable()
    }

    override fun onPause() {
        super.onPause()
        orientationEventListener.disable()
    }

    /**
     * Stops the orientation listener and the executor and closes the face detector when the
     * activity is destroyed; the camera use cases are unbound through the lifecycle they were
     * bound to.
     */
    override fun onDestroy() {
        super.onDestroy()
        orientationEventListener.disable()
        cameraExecutor.shutdown()
        faceDetector?.close()
    }
}
