// Stand-in for ML Kit's FaceDetector (not served; no model can be had here): finds faces with the
// framework's android.media.FaceDetector where it runs; where it can't, the task fails.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    private static final int MAX_FACES = 10;

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        try {
            Bitmap source = image.getBitmapInternal();
            // the framework detector takes RGB_565 bitmaps of even width
            int width = source.getWidth() & ~1;
            Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, width, source.getHeight())
                    .copy(Bitmap.Config.RGB_565, false);
            android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
            int count = new android.media.FaceDetector(width, bitmap.getHeight(), MAX_FACES).findFaces(bitmap, found);
            List<Face> faces = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                PointF midPoint = new PointF();
                found[i].getMidPoint(midPoint);
                faces.add(new Face(midPoint));
            }
            return Tasks.forResult(faces);
        } catch (RuntimeException | LinkageError e) {
            return Tasks.forException(e instanceof Exception ? (Exception) e : new IllegalStateException(e));
        }
    }
}
