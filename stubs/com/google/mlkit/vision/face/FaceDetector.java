// Stand-in for ML Kit's FaceDetector (not served; no model can be had here): finds frontal faces with
// OpenCV's Haar cascade classifier (org.openpnp:opencv) and the cascade that Debian's opencv-data
// installs; where either can't be loaded, the task fails.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.objdetect.CascadeClassifier;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    private static final String CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        try {
            nu.pattern.OpenCV.loadLocally();
            CascadeClassifier classifier = new CascadeClassifier(CASCADE);
            if (classifier.empty()) {
                throw new IllegalStateException("Face cascade not found: " + CASCADE);
            }
            Bitmap bitmap = image.getBitmapInternal();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            byte[] grey = new byte[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                grey[i] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
            }
            Mat mat = new Mat(height, width, CvType.CV_8UC1);
            mat.put(0, 0, grey);
            MatOfRect found = new MatOfRect();
            classifier.detectMultiScale(mat, found);
            List<Face> faces = new ArrayList<>();
            for (org.opencv.core.Rect r : found.toArray()) {
                faces.add(new Face(new Rect(r.x, r.y, r.x + r.width, r.y + r.height)));
            }
            return Tasks.forResult(faces);
        } catch (RuntimeException | LinkageError e) {
            return Tasks.forException(e instanceof Exception ? (Exception) e : new IllegalStateException(e));
        }
    }

    /** Nothing is held between calls: each process() loads the cascade it uses. */
    public void close() {
    }
}
