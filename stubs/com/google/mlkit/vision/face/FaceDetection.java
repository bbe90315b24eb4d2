// Stand-in for ML Kit's face detection (not served; no model can be had here): hands each image on to
// OpenCV (see FaceDetector).
package com.google.mlkit.vision.face;

public final class FaceDetection {
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
